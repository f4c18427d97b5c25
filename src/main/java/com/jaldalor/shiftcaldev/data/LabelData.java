/*
 * Describes one shift label: its name, description, start and finish times of day, worked
 * duration, alarm time, colour and three further ints (overTime1, overTime2, bonus).
 * calculateHours derives the duration from the start and finish times. saveData and loadData store
 * the fields in a byte-oriented binary form and must keep the same field order.
 */
package com.jaldalor.shiftcaldev.data;

import android.graphics.Color;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LabelData {
	
	String TAG = "LabelData";
	
	private int id;
	private String label = "";
	private String description = "";
	/**
	 * Times of day as hour and minute; hours and minutes hold the duration set by calculateHours
	 * or by the setters.
	 */
	private int startHour, startMinute, finishHour, finishMinute, hours, minutes, alarmHour, alarmMinute;
	public void setId(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public void setLabel(String label)
	{
		// A null argument throws NullPointerException at toString, so this setter never stores
		// null.
		this.label = label.toString();
	}

	public String getLabel()
	{
		return (label!=null)?label.toString():null;
	}

	public void setDescription(String description)
	{
		this.description = description.toString();
	}
	
	public String getDescription()
	{
		return (description!=null)?description.toString():null;
	}
	
	public void setStartTime(int hour, int minute)
	{
		startHour = hour;
		startMinute = minute;
	}
	
	public void setFinishTime(int hour, int minute)
	{
		finishHour = hour;
		finishMinute = minute;
	}
	public int getStartHour()
	{
		return startHour;
	}

	public int getStartMinute()
	{
		return startMinute;
	}
	
	public int getFinishHour()
	{
		return finishHour;
	}
	
	public int getFinishMinute()
	{
		return finishMinute;
	}
	
	public int getHour()
	{
		return hours;
	}
	
	public int getMinute()
	{
		return minutes;
	}
	
	public int getAlarmHour()
	{
		return alarmHour;
	}

	public int getAlarmMinute()
	{
		return alarmMinute;
	}

	void setHours(int hours)
	{
		this.hours = hours;
	}
	
	void setMinutes(int minutes)
	{
		this.minutes = minutes;
	}

	public void setHours(int hours, int minutes)
	{
		this.hours = hours;
		this.minutes = minutes;
	}
	
	/**
	 * Derives the duration from start to finish, adding a day when the finish is earlier so that
	 * overnight shifts wrap past midnight. Example: 22:00 to 06:30 gives start 1320 and end 390;
	 * end becomes 1830 and diff 510, which is 8 hours 30 minutes. Equal times give zero, not 24
	 * hours.
	 */
	public void calculateHours()
	{
		int end = finishHour *60;
		end += finishMinute;
		int start = startHour * 60;
		start += startMinute;
		if (start > end)
			end = end + 24*60;
		int diff = end-start;
		int outHours = 0;
		while (diff >= 60)
		{
			diff = diff - 60;
			outHours++;
		}
		hours = outHours;
		minutes = diff;
	}
	
	public int getTotalMinutes()
	{
		return hours*60+minutes;
	}

	private boolean alarmSet;
	/**
	 * Stored as separate 0-255 components. getColour always reports full opacity, so any alpha in
	 * a colour passed to setColour is lost.
	 */
	private int red,green,blue;


	/** Sets the Alarm time
	 * @param hour
	 * @param minute
	 */
	public void setAlarmTime(int hour, int minute)
	{
		alarmHour = hour;
		alarmMinute = minute;
	}
	
	/** Sets the Alarm on / off
	 * @param onOff
	 */
	public void setAlarm(boolean onOff)
	{
		alarmSet = onOff;
	}
	
	/** Checks to see if Alarm is on 
	 * 
	 * @return  The current Alarm state
	 */
	public boolean alarmSet()
	{
		return alarmSet;
	}
	
	/** Sets the assosiated colour
	 * @param red
	 * @param green
	 * @param blue
	 */
	public void setColour(int red, int green, int blue)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	
	public void setColour(int colour)
	{
		red = Color.red(colour);
		green = Color.green(colour);
		blue = Color.blue(colour);
	}
	
	public int getColour()
	{
		return Color.argb(255, red, green, blue);
	}
	
	/**
	 * Builds a separate LabelData carrying the same id, texts, times, duration, alarm and colour
	 * components.
	 */
	public LabelData copy()
	{
		LabelData copy = new LabelData();
		copy.alarmHour = this.alarmHour;
		copy.alarmMinute = this.alarmMinute;
		copy.alarmSet = this.alarmSet;
		copy.red = this.red;
		copy.green = this.green;
		copy.blue = this.blue;
		copy.description = this.description;
		copy.finishHour = this.finishHour;
		copy.finishMinute = this.finishMinute;
		copy.hours = this.hours;
		copy.id = this.id;
		copy.label = this.label;
		copy.minutes = this.minutes;
		copy.startHour = this.startHour;
		copy.startMinute = this.startMinute;
		return copy;
	}

	/**
	 * write stores only the low byte of each int, so id, times, duration, alarm time and colour
	 * components must lie in 0 to 255 to round-trip. loadData reads the fields back in this same
	 * order.
	 */
	public void saveData(DataOutputStream dos) throws IOException
	{
		dos.write(id);
		dos.write(startHour);
		dos.write(startMinute);
		dos.write(finishHour);
		dos.write(finishMinute);
		dos.write(hours);
		dos.write(minutes);
		dos.write(alarmHour);
		dos.write(alarmMinute);
		dos.write(red);
		dos.write(green);
		dos.write(blue);
		dos.writeBoolean(alarmSet);
		dos.writeInt(overTime1);
		dos.writeInt(overTime2);
		dos.writeInt(bonus);
		if (label == null) dos.writeUTF(""); else dos.writeUTF(label);
		if (description == null) dos.writeUTF(""); else dos.writeUTF(description);
	}
	
	public boolean loadData(DataInputStream din) throws IOException
	{
		boolean okay = true; 
		// read returns -1 only at end of stream, since a stored byte comes back as 0 to 255, so -1
		// means no more labels.
		id = din.read();
		if (id == -1)
			okay = false;
		else
		{
			startHour = din.read();
			startMinute = din.read();
			finishHour = din.read();
			finishMinute = din.read();
			hours = din.read();
			minutes = din.read();
			alarmHour = din.read();
			alarmMinute = din.read();
			red = din.read();
			green = din.read();
			blue = din.read();
			alarmSet = din.readBoolean();
			overTime1 = din.readInt();
			overTime2 = din.readInt();
			bonus = din.readInt();
			label = din.readUTF();
			description = din.readUTF();
		}
		return okay;
	}
	
	private int overTime1;
	private int overTime2;
	private int bonus;

	
}
