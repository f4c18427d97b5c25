/*
 * Saves a single event to bytes, releases the shared EventHolder, reloads the bytes into the
 * holder getHolder then returns, and asks which days the event falls on. Both tests cover events
 * touching midnight between 10 and 11 March 2021, local time. waitFor pins the creation of the
 * holder and the load to chosen 100 ms windows of the wall-clock second.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;

import com.jaldalor.shiftcaldev.data.Event;
import com.jaldalor.shiftcaldev.data.EventHolder;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class EventHolderTest {

    ArrayList<Integer> ids = new ArrayList<Integer>();

    private static long time(int date, int hour) {
        // Month 2 is March, since GregorianCalendar months start at 0.
        GregorianCalendar cal = new GregorianCalendar(2021, 2, date, hour, 0);
        return cal.getTimeInMillis();
    }

    // The holder's and each loaded event's calendars are made at the current time, so each waits
    // for a known part of the second: holderFrom and loadFrom start a 100 ms window.
    private static EventHolder saveAndReload(long start, long finish, int holderFrom, int loadFrom)
            throws IOException {
        Event event = new Event();
        event.setStartTime(start);
        event.setFinishTime(finish);
        EventHolder.getHolder().clear();
        EventHolder.getHolder().add(event);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        EventHolder.getHolder().saveData(new DataOutputStream(bytes));
        EventHolder.getHolder().releaseResources();
        waitFor(holderFrom);
        EventHolder holder = EventHolder.getHolder();
        waitFor(loadFrom);
        holder.loadData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 1);
        return holder;
    }

    /**
     * Busy-waits on the wall clock: with from 900 it returns only once the millisecond part is
     * between 900 and 999.
     */
    private static void waitFor(int from) {
        long ms;
        do {
            ms = System.currentTimeMillis() % 1000;
        } while (ms < from || ms >= from + 100);
    }

    @Test
    public void eventStartingAtMidnightIsNotOnTheDayBefore() throws IOException {
        // The holder is made late in one second and the load runs early in a later one.
        EventHolder holder = saveAndReload(time(10, 0), time(10, 1), 900, 0);
        assertEquals(0, holder.getEvents(2021, 2, 9, ids).size());
        assertEquals(1, holder.getEvents(2021, 2, 10, ids).size());
    }

    @Test
    public void eventEndingAtMidnightIsNotOnTheDayAfter() throws IOException {
        // An event ending exactly at 00:00 on the 11th must not appear on that day nor among the
        // future events from it.
        EventHolder holder = saveAndReload(time(10, 22), time(11, 0), 0, 500);
        assertEquals(0, holder.getEvents(2021, 2, 11, ids).size());
        assertEquals(0, holder.getAllFutureEvents(5, 2021, 2, 11, ids).size());
    }
}
