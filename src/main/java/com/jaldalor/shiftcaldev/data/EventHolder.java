/*
 * Keeps the app's single list of events and answers calendar queries over it: events on a given
 * day, upcoming events and the next alarm to fire. Callers reach it through getHolder. sort orders
 * the list by start time and rebuilds a year-to-first-index map, and the day query relies on that
 * order to stop early. Repeating events are tied together by repeat id. ensure keeps the
 * first-repeater flag on the first event of each id, so saveData writes the shared details ahead
 * of the events that borrow them on load. Query results come back in one reused list that each
 * query clears.
 */
package com.jaldalor.shiftcaldev.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class EventHolder {

	/**
	 * Created eagerly. releaseResources drops it, and the next getHolder call builds a fresh,
	 * empty holder.
	 */
	private static EventHolder holder = new EventHolder();
	RepeatingEventHolder repeatHolder = RepeatingEventHolder.getHolder();
	GregorianCalendar startCal = new GregorianCalendar();
	GregorianCalendar endCal = new GregorianCalendar();
	GregorianCalendar compCal = new GregorianCalendar();
	GregorianCalendar textCal = new GregorianCalendar();
	/**
	 * Results of the last getNextEventAlarm call, read back through getEventAlarmPos and
	 * getEventStartTime.
	 */
	int eventAlarmPos = 0;
	long lowestAlarm;
	long eventStart;
	
	/**
	 * Returned by getEvents and getAllFutureEvents and cleared at the start of each, so a caller's
	 * earlier result changes when another query runs.
	 */
	ArrayList<Event> returnList = new ArrayList<Event>();
	/**
	 * Maps a year to the index of the first event starting in it; createMap fills it after
	 * sorting.
	 */
	HashMap<Integer, Integer> eventStartPos = new HashMap<Integer, Integer>();
	
	public static EventHolder getHolder()
	{
		if (holder == null)
			holder = new EventHolder();
			
		return holder;
	}
	
	public EventHolder() 
	{
	}

	public void add(Event event) {		
		list.add(event);
	}
	
	public int getCount() {
		return list.size();
	}

	/**
	 * A position past the end gives null instead of throwing, but a negative position still
	 * reaches ArrayList.get and throws there.
	 */
	public Event get(int pos) {
		if (list.size() <= pos)
			return null;
		else
			return list.get(pos);
	}

	public void removeLast() {
		list.remove(list.size()-1);
	}
	
	/**
	 * Returns the smallest positive id that no event uses. It rescans whenever a match bumps the
	 * candidate, because an earlier event may hold the new value. Example: ids in order 2, 1 give
	 * a candidate of 2 after the first pass and 3 after the second, and a clean third pass returns
	 * 3.
	 */
	public int getNextRepeatId() {
		int lowestId = 1;
		boolean done;
		do
		{
			done = true;
			for (int x=0; x< list.size(); x++)
			{
				testEvent = list.get(x);
				if (testEvent.getRepeatId() == lowestId)
				{
					done=false;
					lowestId++;
				}
			}
		} while (done==false);
		return lowestId;
	}

	Event testEvent = new Event();
	
	/**
	 * Finds the enabled alarm with the earliest time still in the future and writes its text into
	 * the two builders, which are cleared only when a candidate is found. When a description
	 * exists, eventText gets the title with the time range in brackets and descriptionText gets
	 * the description. Otherwise eventText gets the title and descriptionText gets the range.
	 */
	public long getNextEventAlarm(StringBuilder eventText, StringBuilder descriptionText, boolean is24hour) 
	{
		long now = System.currentTimeMillis();
		lowestAlarm = Long.MAX_VALUE;
		eventAlarmPos = 0;

		for (int x=0; x< list.size(); x++)
		{
			testEvent = list.get(x);
			if ((testEvent.isAlarmSet()) && (testEvent.getAlarmTime() < lowestAlarm) && (testEvent.getAlarmTime() > now))
			{
				eventAlarmPos = x;
				lowestAlarm = testEvent.getAlarmTime();
				eventText.setLength(0);
				descriptionText.setLength(0);
				eventStart = testEvent.getStartTime();
				
				if ((testEvent.getDescription() == null) || (testEvent.getDescription().equalsIgnoreCase("")))
				{
					eventText.append(testEvent.getTitle());
					descriptionText.append(getTextFromLong(eventStart,testEvent.getFinishTime(),testEvent.isAllDay(), is24hour));
				}
				else
				{
					eventText.append(testEvent.getTitle() + " (" + getTextFromLong(eventStart,testEvent.getFinishTime(),testEvent.isAllDay(), is24hour) + ")");
					descriptionText.append(testEvent.getDescription());
				}
			}
		}
		// Long.MAX_VALUE was only the search sentinel, and 0 tells the caller nothing is pending.
		// eventAlarmPos is then 0 as well, so the return value, not the position, shows whether an
		// alarm was found.
		if (lowestAlarm == Long.MAX_VALUE)
		{
			lowestAlarm = 0;
			eventStart = 0;
		}
		return lowestAlarm;
	}

	
	/**
	 * Gives "All Day" or a start-to-finish range. Example: 13:05 to 17:30 reads "1:05 PM - 5:30
	 * PM" in 12-hour mode and "13:05 - 17:30" in 24-hour mode. Hours are never zero-padded.
	 */
	private String getTextFromLong(long start, long finish, boolean allDay, boolean is24hour) {
		String str;
		if (allDay)
			str = "All Day";
		else
		{
			textCal.setTimeInMillis(start);
			str = sortHour(textCal.get(GregorianCalendar.HOUR_OF_DAY), is24hour) + ":" + tidyNumber(textCal.get(GregorianCalendar.MINUTE)) + suffix(textCal.get(GregorianCalendar.HOUR_OF_DAY), is24hour);
			textCal.setTimeInMillis(finish);
			str += " - " + sortHour(textCal.get(GregorianCalendar.HOUR_OF_DAY), is24hour) + ":" + tidyNumber(textCal.get(GregorianCalendar.MINUTE)) + suffix(textCal.get(GregorianCalendar.HOUR_OF_DAY), is24hour);
		}
		return str;
	}

	private String suffix(int hour, boolean is24hour) {
		if (is24hour)
			return "";
		else if (hour >= 12)
			return " PM"; 
		else
			return " AM";
	}

	/**
	 * In 12-hour mode maps 0 to 12 and 13-23 to 1-11, leaving 12 as noon; suffix picks AM or PM
	 * from the unchanged hour.
	 */
	private String sortHour(int hour, boolean is24hour) {
		if (is24hour)
			return "" + hour;
		else
		{
			if (hour > 12)
				hour = hour - 12;
			if (hour == 0)
				hour = 12;
			return "" +hour;
		}
	}

	/**
	 * Pads minutes to two digits, so 5 becomes "05".
	 */
	private String tidyNumber(int i) {
		if (i < 10)
			return "0" + (i);
		else
		return "" + i;
	}

	public int getEventAlarmPos() {
		return eventAlarmPos;
	}

	public long getEventStartTime() {
		return eventStart;
	}

	/**
	 * With the list sorted by start, the first index seen for a year is the earliest event in that
	 * year; addToMap ignores the later indexes.
	 */
	public void createMap()
	{
		eventStartPos.clear();
		for (int x=0; x<list.size(); x++)
		{
			testEvent = list.get(x);
			startCal.setTimeInMillis(testEvent.getStartTime());
			addToMap(startCal.get(GregorianCalendar.YEAR), x);
		}
	}
	private void addToMap(int year, int pos) 
	{
		if (!eventStartPos.containsKey(year))
			eventStartPos.put(year, pos);
	}
	
	/**
	 * Collects the events that overlap the given day, with a zero-based month as in
	 * GregorianCalendar, and fills eventListPos with their list indexes in the same order. An
	 * event matches when midnight of the day is after its start minus one day and before its
	 * finish. Example: an event on 10 Mar from 09:00 to 17:00 matches 10 Mar, whose midnight is
	 * after 9 Mar 09:00 and before 10 Mar 17:00. It does not match 11 Mar, whose midnight is past
	 * the finish.
	 */
	public ArrayList<Event> getEvents(int year, int month, int date, ArrayList<Integer> eventListPos) 
	{
		returnList.clear();
		eventListPos.clear();
		for (int x=getEventStartPos(year); x<list.size(); x++)
		{
			if (x == -1)
				return returnList;
			else
			{
				testEvent = list.get(x);
				compCal.set(year, month, date, 0,0,0);
				compCal.set(GregorianCalendar.MILLISECOND, 0);
				startCal.setTimeInMillis(testEvent.getStartTime());
				startCal.add(GregorianCalendar.DATE, -1);
				endCal.setTimeInMillis(testEvent.getFinishTime());
				if ((compCal.after(startCal)) && (compCal.before(endCal)))
				{
					returnList.add(testEvent);
					eventListPos.add(x);
				}
				// Once midnight falls before the start minus a day, every later event in the
				// sorted list starts later still, so the scan stops. This holds only if sort has
				// run after the last change to the list.
				if (compCal.before(startCal))
					return returnList;
			}
		}
		return returnList;
	}
	
	// The search always starts from the first event
	private int getEventStartPos(int year)
	{
		Integer returnPos = eventStartPos.get(year);
		if (returnPos == null)
			Integer.valueOf(-1);
		return 0;
	}

	/**
	 * Returns up to amount events, in list order, whose finish is after midnight of the given day,
	 * with their indexes in eventListPos. The limit is tested after each event is considered.
	 */
	public ArrayList<Event> getAllFutureEvents(int amount, int year, int month, int date, ArrayList<Integer> eventListPos)
	{
		returnList.clear();
		eventListPos.clear();
		int noAdded = 0;
		for (int x=0; x<list.size(); x++)
		{
			testEvent = list.get(x);
			compCal.set(year, month, date, 0,0,0);
			compCal.set(GregorianCalendar.MILLISECOND, 0);
			endCal.setTimeInMillis(testEvent.getFinishTime());
			if (compCal.before(endCal))
			{
				returnList.add(testEvent);
				eventListPos.add(x);
				noAdded++;
			}
			if (noAdded >= amount)
				return returnList;
		}
		return returnList;
	}

	ArrayList<Event> list = new ArrayList<Event>();
	
	public void remove(int position) {
		list.remove(position);
	}
	
	/**
	 * Writes the count, then each event through Event.saveData in list order. ensure must have set
	 * firstRepeater, so that each id's shared details come before the events that borrow them.
	 */
	public void saveData(DataOutputStream dos) throws IOException
	{
		dos.writeInt(list.size());
		for (int x=0; x< list.size(); x++)
		{
			Event event = list.get(x);
			if (event!=null) event.saveData(dos);
		}
	}

	public void clearData() 
	{
		list.clear();
	}

	/**
	 * Rebuilds the list and the repeat registry from the stream. Each event's alarm is recomputed
	 * because alarm times are not stored. Each first repeater is registered before the next event
	 * is read, so its followers can load their details. A failed event throws IOException and
	 * leaves the events read so far in the list.
	 */
	public void loadData(DataInputStream din, int subVersion) throws IOException 
	{
		boolean okay = true;
		list.clear();
		repeatHolder.clear();
		int size = din.readInt();
		for (int x=0; x<size; x++)
		{
			Event event = new Event();
			okay = event.loadData(din, subVersion);
			if (okay)
			{
				event.calculateAlarm();
				if ((event.repeating) && (event.firstRepeater))
					repeatHolder.addRepeatingEvent(event.getRepeatId(), event);
				list.add(event);
			}
			else throw new IOException();
		}			
	}

	public void clear() {
		list.clear();
	}

	public void releaseResources() {
		holder = null;
	}

	public void sort() {
		Collections.sort(list);
		createMap();
	}

	/**
	 * For a repeating event, removes it and every later event with the same repeat id, leaving
	 * earlier occurrences in place. The index advances only when nothing was removed, because a
	 * removal shifts the next event into the current slot. A non-repeating event (id 0) is removed
	 * alone.
	 */
	public void removeAllFuture(int eventListPos) {
		int id = list.get(eventListPos).getRepeatId();
		if (id!=0)
		{
			for (int x=eventListPos; x<list.size(); )
			{
				boolean removed = false;
				if (list.get(x).getRepeatId() == id)
				{
					list.remove(x);
					removed = true;
				}
				if (!removed) x++;
			}
		}
		else
			list.remove(eventListPos);
	}

	/**
	 * Moves the firstRepeater flag to the first event in list order with this id and clears it on
	 * the rest. If no event is left for the id, its repeating entry is removed from the holder.
	 */
	public void ensure(int repeatId) 
	{
		if (repeatId != 0)
		{
			boolean found = false;
			for (int x=0; x<list.size(); x++)
			{
				testEvent = list.get(x);
				if ((testEvent != null) && (testEvent.getRepeatId() == repeatId))
				{
					if (!found)
					{
						found = true;
						testEvent.firstRepeater = true;
					}
					else testEvent.firstRepeater = false;
				}
			}
			if (!found)
				repeatHolder.remove(repeatId);
		}		
	}

	/**
	 * Applies Event.copy to every event with this id, so each keeps its own date but takes
	 * inEvent's times of day and details.
	 */
	public void copyAll(int repeatId, Event inEvent) 
	{
		if (repeatId != 0)
		{
			for (int x=0; x<list.size(); x++)
			{
				testEvent = list.get(x);
				if ((testEvent != null) && (testEvent.getRepeatId() == repeatId))
				{
					testEvent.copy(inEvent);
				}
			}
		}	
	}
}
