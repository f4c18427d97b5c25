/*
 * Holds one calendar entry and reads and writes it in a compact binary form. It also shares its
 * detail fields with the other events that have the same repeat id. A positive repeatId marks an
 * event as repeating. In the stream only the event flagged firstRepeater carries the title,
 * description, colour, alarm settings and image; the others take them from the
 * RepeatingEventHolder entry for their id when they load. Times are kept as epoch milliseconds.
 * The start, end and compCal calendars are scratch objects that several methods overwrite, so none
 * of them holds state between calls.
 */
package com.jaldalor.shiftcaldev.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;

public class Event implements Comparable<Event> {
	/**
	 * Values for periodOfTime. Each picks the unit that calculateAlarm subtracts numberBefore
	 * times from the start.
	 */
	static final int MINUTES = 0;
	static final int HOURS = 1;
	static final int DAYS = 2;
	static final int WEEKS = 3;
	
	/**
	 * Scratch calendars. saveData, loadData, findSameDays, calculateAlarm and copy each reset them
	 * before use, so their contents mean nothing between calls.
	 */
	private GregorianCalendar start = new GregorianCalendar();
	private GregorianCalendar end = new GregorianCalendar();
	private GregorianCalendar compCal = new GregorianCalendar();
	
	/**
	 * repeating is true only for positive ids, and setRepeatId and loadData keep the two in step.
	 */
	private int repeatId = 0;
	/**
	 * With these defaults the alarm falls 5 minutes before the start (5 × MINUTES).
	 */
	private int numberBefore = 5;
	private int periodOfTime = 0;
	/**
	 * Decides the stream layout in saveData, so it must match repeatId before saving.
	 */
	boolean repeating;
	/**
	 * Only the first repeater of an id writes the shared detail fields. EventHolder.ensure moves
	 * this flag to the first remaining event of the id.
	 */
	boolean firstRepeater = false;
	boolean isGoogleEvent = false;
	private boolean sameDay;

	public boolean isSameDay() {
		return sameDay;
	}

	public int getRepeatId() {
		return repeatId;
	}

	public void setSameDay(boolean sameDay) {
		this.sameDay = sameDay;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getColour() {
		return colour;
	}

	public void setColour(int colour) {
		this.colour = colour;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isAlarmSet() {
		return alarmSet;
	}

	public void setAlarmSet(boolean alarmSet) {
		this.alarmSet = alarmSet;
	}

	public int getImageRef() {
		return imageRef;
	}

	public boolean isFirstRepeater() {
		return firstRepeater;
	}

	public void setFirstRepeater(boolean firstRepeater) {
		this.firstRepeater = firstRepeater;
	}

	public void setImageRef(int imageRef) {
		this.imageRef = imageRef;
	}

	public long getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(long alarmTime) {
		this.alarmTime = alarmTime;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	private long startTime;
	private long finishTime;
	private boolean allDay;
	private String title;
	private int colour;
	private String description;
	private boolean alarmSet;
	private int imageRef = 0;
	/**
	 * Not written to the stream; EventHolder.loadData rebuilds it through calculateAlarm.
	 */
	private long alarmTime;
	
	/**
	 * Writes repeatId, then a firstRepeater flag only when repeating. Start and finish follow as
	 * year, zero-based month, date, hour and minute ints, which is the subVersion 1 layout that
	 * loadData reads, so seconds and milliseconds are dropped.
	 */
	public void saveData(DataOutputStream dos) throws IOException
	{
		dos.writeInt(repeatId);
		if (repeating) dos.writeBoolean(firstRepeater);
		start.setTimeInMillis(startTime);
		end.setTimeInMillis(finishTime);
		dos.writeInt(start.get(GregorianCalendar.YEAR));
		dos.writeInt(start.get(GregorianCalendar.MONTH));
		dos.writeInt(start.get(GregorianCalendar.DATE));
		dos.writeInt(start.get(GregorianCalendar.HOUR_OF_DAY));
		dos.writeInt(start.get(GregorianCalendar.MINUTE));
		
		dos.writeInt(end.get(GregorianCalendar.YEAR));
		dos.writeInt(end.get(GregorianCalendar.MONTH));
		dos.writeInt(end.get(GregorianCalendar.DATE));
		dos.writeInt(end.get(GregorianCalendar.HOUR_OF_DAY));
		dos.writeInt(end.get(GregorianCalendar.MINUTE));

		if ((repeating==false) ||(firstRepeater))
		{
			// write keeps only the low byte, so imageRef, numberBefore and periodOfTime round-trip
			// only within 0 to 255.
			dos.write(imageRef);
			dos.writeInt(colour);
			dos.write(numberBefore);
			dos.write(periodOfTime);
			dos.writeBoolean(alarmSet);
			dos.writeBoolean(allDay);
			// writeUTF cannot take null, so missing text is stored as an empty string and loads
			// back as empty, not null.
			if (title != null)
				dos.writeUTF(title);
			else dos.writeUTF("");
			if (description != null)
				dos.writeUTF(description);
			else dos.writeUTF("");
		}
	}
	
	/**
	 * Reads what saveData wrote; subVersion 0 streams hold raw millisecond longs instead of
	 * calendar fields. Returns false when the repeat id is -1 or when a follower's repeating event
	 * is not registered, and EventHolder.loadData turns that into an IOException.
	 */
	public boolean loadData(DataInputStream din, int subVersion) throws IOException
	{
		boolean okay = true; 
		repeatId = din.readInt();
		if ((repeatId == -1))
			okay = false;
		else
		{
			repeating = repeatId > 0;
			if (repeating) firstRepeater = din.readBoolean();
			if (subVersion == 0)
			{
				startTime = din.readLong();
				finishTime = din.readLong();
			}
			if (subVersion == 1)
			{
				int startYear = din.readInt();
				int startMonth = din.readInt();
				int startDate = din.readInt();
				int startHour = din.readInt();
				int startMinute = din.readInt();
				// Seconds and milliseconds are zeroed so the rebuilt time equals the saved minute
				// exactly. Without the MILLISECOND reset, the scratch calendar's leftover
				// milliseconds would leak into startTime.
				start.set(startYear, startMonth, startDate, startHour, startMinute, 0);
				start.set(GregorianCalendar.MILLISECOND, 0);
				startTime = start.getTimeInMillis();
				
				int finishYear = din.readInt();
				int finishMonth = din.readInt();
				int finishDate = din.readInt();
				int finishHour = din.readInt();
				int finishMinute = din.readInt();
				end.set(finishYear, finishMonth, finishDate, finishHour, finishMinute, 0);
				end.set(GregorianCalendar.MILLISECOND, 0);
				finishTime = end.getTimeInMillis();
			}
			// sameDay is derived and never stored, so it is rebuilt here from the loaded times.
			findSameDays(startTime, finishTime);
			// Followers carry no detail bytes in the stream, so reading them here would misalign
			// every field that follows.
			if ((repeating) && (!firstRepeater))
				okay = getRestFromRepeater(repeatId);
			else
			{
				imageRef = din.read();
				colour = din.readInt();
				numberBefore = din.read();
				periodOfTime = din.read();
				alarmSet = din.readBoolean();
				allDay = din.readBoolean();
				title = din.readUTF();
				description = din.readUTF();
			}
		}
		return okay;
	}
	
	/**
	 * Static, so every Event shares one holder and one lookup slot.
	 */
	private static RepeatingEventHolder repeatHolder = RepeatingEventHolder.getHolder();
	private static RepeatingEvent repeatEvent;
	
	/**
	 * Fills the shared detail fields from the repeating event registered under id.
	 * EventHolder.loadData adds that entry for each first repeater as it loads it, so a follower
	 * read before its first repeater finds null and fails the load.
	 */
	private boolean getRestFromRepeater(int id) 
	{
		boolean okay = true; 
		repeatEvent = repeatHolder.getRepeatingEvent(id);
		if (repeatEvent == null)
			okay = false;
		else
		{
			imageRef = repeatEvent.getImageRef();
			colour = repeatEvent.getColour();
			numberBefore = repeatEvent.getNumberBefore();
			periodOfTime = repeatEvent.getPeriodOfTime();
			alarmSet = repeatEvent.isAlarmSet();
			allDay = repeatEvent .isAllDay();
			title = repeatEvent.getTitle();
			description = repeatEvent.getDescription();			
		}
		return okay;
	}

	public int getNumberBefore() {
		return numberBefore;
	}

	public void setNumberBefore(int numberBefore) {
		this.numberBefore = numberBefore;
	}

	public int getPeriodOfTime() {
		return periodOfTime;
	}

	public void setPeriodOfTime(int periodOfTime) {
		this.periodOfTime = periodOfTime;
	}

	/**
	 * Keeps repeating in step with the id so that saveData picks the right layout.
	 */
	public void setRepeatId(int repeatId) {
		this.repeating = repeatId > 0;
		this.repeatId = repeatId;
	}

	public Event() 
	{
	}
	
	/**
	 * Sets sameDay from whether start and finish fall on the same calendar day in the default time
	 * zone.
	 */
	private void findSameDays(long startTime, long finishTime) {
		start.setTimeInMillis(startTime);
		end.setTimeInMillis(finishTime);
		if (same())
			sameDay = true;
		else
			sameDay = false;
	}

	/**
	 * Compares the date, then the month, then the year, and all three must match. Example: 31 Jan
	 * 23:00 to 1 Feb 01:00 differ at the date and give false.
	 */
	private boolean same() {
		boolean sameDay = false;
		int sd = start.get(GregorianCalendar.DAY_OF_MONTH);
		int ed = end.get(GregorianCalendar.DAY_OF_MONTH);
		if (sd == ed)
		{
			int sm = start.get(GregorianCalendar.MONTH);
			int em = end.get(GregorianCalendar.MONTH);
			if (sm == em)
			{
				int sy = start.get(GregorianCalendar.YEAR);
				int ey = end.get(GregorianCalendar.YEAR);
				if (sy == ey)
					sameDay = true;			
			}
		}
		return sameDay;
	}

	/**
	 * Orders by start time only, ascending. EventHolder.sort relies on this for its year map and
	 * for the early exit in getEvents.
	 */
	public int compareTo(Event comp) {
		return (startTime < comp.startTime ? -1 : (startTime > comp.startTime ? 1 : 0));
	}

	/**
	 * Sets alarmTime to startTime minus numberBefore units of periodOfTime, using the end calendar
	 * as scratch. Example: start 09:00, numberBefore 2 and periodOfTime HOURS give 07:00. A
	 * periodOfTime outside 0 to 3 leaves the alarm at the start time.
	 */
	public void calculateAlarm() 
	{
		int modNumBefore = numberBefore*-1;
		end.setTimeInMillis(startTime);
		if (periodOfTime == MINUTES) end.add(GregorianCalendar.MINUTE,modNumBefore);
		if (periodOfTime == HOURS) end.add(GregorianCalendar.HOUR_OF_DAY,modNumBefore);
		if (periodOfTime == DAYS) end.add(GregorianCalendar.DATE,modNumBefore);
		if (periodOfTime == WEEKS) end.add(GregorianCalendar.WEEK_OF_YEAR,modNumBefore);
		alarmTime = end.getTimeInMillis();
	}
	
	/**
	 * Takes every detail field from copyEvent but keeps this event's own dates, replacing only the
	 * hour and minute of start and finish. Example: this event starts 3 Mar 09:00 and copyEvent
	 * starts 1 Mar 14:30, so the result starts 3 Mar 14:30. The alarm is recomputed last because
	 * it depends on the new start.
	 */
	public void copy(Event copyEvent) {
		this.title = copyEvent.getTitle();
		this.description = copyEvent.getDescription();
		this.colour = copyEvent.getColour();
		this.imageRef = copyEvent.getImageRef();
		this.numberBefore = copyEvent.getNumberBefore();
		this.periodOfTime = copyEvent.getPeriodOfTime();
		this.allDay = copyEvent.isAllDay();
		this.alarmSet = copyEvent.isAlarmSet();
		start.setTimeInMillis(this.startTime);
		compCal.setTimeInMillis(copyEvent.getStartTime());
		start.set(GregorianCalendar.HOUR_OF_DAY, compCal.get(GregorianCalendar.HOUR_OF_DAY));
		start.set(GregorianCalendar.MINUTE, compCal.get(GregorianCalendar.MINUTE));
		end.setTimeInMillis(this.finishTime);
		compCal.setTimeInMillis(copyEvent.getFinishTime());
		end.set(GregorianCalendar.HOUR_OF_DAY, compCal.get(GregorianCalendar.HOUR_OF_DAY));
		end.set(GregorianCalendar.MINUTE, compCal.get(GregorianCalendar.MINUTE));
		this.startTime = start.getTimeInMillis();
		this.finishTime = end.getTimeInMillis();
		calculateAlarm();
	};
}
