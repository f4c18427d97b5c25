/*
 * Shares one map from repeat id to RepeatingEvent through the static holder. addRepeatingEvent
 * builds each stored entry by copying fields from an Event, and the other methods query or drop
 * entries by the same id.
 */
package com.jaldalor.shiftcaldev.data;

import java.util.HashMap;

public class RepeatingEventHolder {
    static RepeatingEventHolder holder = new RepeatingEventHolder();

    public static RepeatingEventHolder getHolder() {
        return holder;
    }

    HashMap<Integer, RepeatingEvent> map = new HashMap<Integer, RepeatingEvent>();
    RepeatingEvent repeatingEvent;

    public void clear() {
        map.clear();
    }


    public void remove(int repeatId) {
        map.remove(repeatId);
    }

    public boolean hasRepeatingevent(int repeatId){

        return  map.containsKey(repeatId);
    }
    /**
     * Returns null when the id has no entry.
     */
    public RepeatingEvent getRepeatingEvent(int repeatId) {

        if (map.containsKey(repeatId)){
            return  map.get(repeatId);
        } else {
            return null;
        }
    }
    /**
     * Only the first event for a repeat id is stored; a later call with the same id returns false
     * and leaves the existing entry unchanged.
     */
    public boolean addRepeatingEvent(int repeat, Event event) {

        if (!map.containsKey(repeat)){
            RepeatingEvent ev = new RepeatingEvent();
            ev.setTitle(event.getTitle());
            ev.setDescription(event.getDescription());
            ev.setColour(event.getColour());
            ev.setImageRef(event.getImageRef());
            ev.setNumberBefore(event.getNumberBefore());
            ev.setPeriodOfTime(event.getPeriodOfTime());
            ev.setAllDay(event.isAllDay());
            ev.setAlarmSet(event.isAlarmSet());
            map.put(repeat, ev);

            return true;
        } else {
            return false;
        }
    }


}
