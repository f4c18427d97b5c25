/*
 * Holds what the calendar view needs to draw one day cell: the date and its packed numeric keys,
 * two label ids, holiday and payday flags, an image resource, text scales, a colour, a formatted
 * minutes adjustment and a list of event ids. A cell is filled through the setters. reset clears
 * the per-day flags, image, minutes adjustment and events so one object can be reused for another day.
 * setYearMonthDate is the setter that keeps the packed keys in step with the separate fields.
 */
package com.jaldalor.shiftcaldev.data;

import java.util.ArrayList;

/**
 * Class used by view to retrieve data for a calendar month
 */
public class CalendarData {

	// The date
	private int date;
	// The month
	private int month;
	// The year
	private int year;
	// Is it a holiday
	private boolean holiday;
	// Flag to say there is an event
	private boolean hasEvent;
	// An id to an image resource
	private int image;
	// The specific year*100 + month. - Unique indentifier for the month
	private int yearMonth;
	// The specific year*10000 + month*100 + date. - Unique identifier for date
	private int yearMonthDate;
	// The text x scale for label 1
	private float textScaleX;
	// The text x scale for label 2
	private float textScaleX2;
	// Is it payday
	private boolean payday;
	// Calendar entry text color
	private int colour;
	// Minutes adjustment for the day, formatted as +h:mm or -h:mm
	private String minutesAdjust;
	// The label
	private int labelId;
	private int label2Id;

	/**
	 * Event ids for the day. setList replaces this with a copy, so later changes to the caller's
	 * list do not show here.
	 */
	ArrayList<Integer> idList = new ArrayList<Integer>();

	/**
	 * Constructor
	 */
	public CalendarData() {
		super();
		// Scales start at 1.0, so label text is drawn unstretched until a caller changes them.
		textScaleX = 1.0f;
		textScaleX2 = 1.0f;
		image = 0;
		minutesAdjust = null;
		hasEvent = false;
	}

	public void setColour(int col) {
		colour = col;
	}

	public int getColour() {
		return colour;
	}

	public void reset() {
		// reset uses -1 for no image, where the constructor uses 0. Labels, colour, dates and scales
		// keep their old values and must be set again for the next day.
		image = -1;
		minutesAdjust = null;
		holiday = false;
		payday = false;
		idList.clear();
		hasEvent = false;
	}

	public void setMinutesAdjust(int minutes) {

		// Zero gives null rather than "+0:00", so a caller can skip drawing the adjustment.
		if (minutes == 0) {
			minutesAdjust = null;
		} else {
			StringBuilder sb = new StringBuilder();

			int hours = 0;
			// The sign is taken first and the rest works on the absolute value, so -135 becomes
			// "-2:15" and 65 becomes "+1:05".
			if (minutes < 0) {
				sb.append("-");
				minutes = minutes * -1;
			} else {
				sb.append("+");
			}

			// Repeated subtraction splits off whole hours, leaving minutes in the range 0 to 59.
			while (minutes >= 60) {
				hours++;
				minutes = minutes - 60;
			}

			if (hours < 0) {
				hours = 0;
			}
			if (minutes < 0) {
				minutes = 0;
			}

			sb.append(hours);
			sb.append(":");

			// Pads single-digit minutes, so 5 becomes "+0:05".
			if (minutes < 10) {
				sb.append("0");
			}
			sb.append(minutes);
			minutesAdjust = sb.toString();
		}
	}

	public String getMinutesAdjust() {
		return minutesAdjust;
	}

	/**
	 * Get label id 1
	 * 
	 * @return The label id
	 */
	public int getLabelId() {
		return labelId;
	}

	/**
	 * Set the label id
	 * 
	 * @param labelId
	 *            The label id
	 */
	public void setLabelId(int labelId) {
		this.labelId = labelId;
	}

	/**
	 * Get the label 2 id
	 * 
	 * @return The comparison label id
	 */
	public int getLabel2Id() {
		return label2Id;
	}

	/**
	 * Set the label id 2
	 *
	 * @param labelId
	 *            The comparison label id
	 */
	public void setLabel2Id(int labelId) {
		this.label2Id = labelId;
	}

	/**
	 * Get the year
	 * 
	 * @return The year
	 */
	public int getYear() {
		return year;
	}

	/**
	 * Set the month,year, yearMonth, yearMonthDate
	 * 
	 * @param year
	 *            The year
	 * @param month
	 *            The month
	 * @param date
	 *            The date
	 */
	public void setYearMonthDate(int year, int month, int date) {
		this.year = year;
		this.month = month;
		this.date = date;
		// The packed keys stay unique and sort in date order while month and date are below 100.
		// For example, month 4 and date 7 add 407 to year times 10000.
		this.yearMonth = year * 100 + month;
		this.yearMonthDate = year * 10000 + month * 100 + date;
	}

	/**
	 * Get the year, month, date id
	 * 
	 * @return The year month date id
	 */
	public int getYearMonthDate() {
		return yearMonthDate;
	}

	/**
	 * Get the year month id
	 * 
	 * @return The year month id
	 */
	public int getYearMonth() {
		return yearMonth;
	}

	/**
	 * Set the year
	 * 
	 * @param year
	 *            The year
	 */

	public void setYear(int year) {
		// setYear, setMonth and setDate change only their own field and leave yearMonth and
		// yearMonthDate as they were, so use setYearMonthDate when the keys matter.
		this.year = year;
	}

	/**
	 * Get the month
	 * 
	 * @return The month
	 */
	public int getMonth() {
		return month;
	}

	/**
	 * Set the month
	 * 
	 * @param month
	 *            The month
	 */

	public void setMonth(int month) {
		this.month = month;
	}

	/**
	 * Get the date
	 * 
	 * @return The date
	 */
	public int getDate() {
		return date;
	}

	/**
	 * Set the date
	 * 
	 * @param date
	 *            The date
	 */
	public void setDate(int date) {
		this.date = date;
	}

	/**
	 * Get the holiday flag
	 * 
	 * @return Is this a holiday
	 */
	public boolean isHoliday() {
		return holiday;
	}

	/**
	 * Set if this is a holiday
	 * 
	 * @param holiday
	 *            Is this a holiday
	 */
	public void setHoliday(boolean holiday) {
		this.holiday = holiday;
	}

	/**
	 * Get the payday flag
	 * 
	 * @return Is it payday
	 */
	public boolean isPayday() {
		return payday;
	}

	/**
	 * Set the payday flag
	 * 
	 * @param payday
	 *            Is it payday
	 */
	public void setPayday(boolean payday) {
		this.payday = payday;
	}

	/**
	 * Get the image resource id
	 * 
	 * @return The resource id for the image to show
	 */
	public int getImage() {
		return this.image;
	}

	/**
	 * Set the image resource id
	 * 
	 * @param image
	 *            The resource id for the image to show
	 */
	public void setImage(int image) {
		this.image = image;
	}

	/**
	 * Set the label text x scale
	 * 
	 * @param scale
	 *            The scale for the label text
	 */
	public void setTextScaleX(float scale) {
		this.textScaleX = scale;
	}

	/**
	 * Get the label text x scale for label 1
	 * 
	 * @return The scale for label 1 text
	 */
	public float getTextScaleX() {
		return textScaleX;
	}

	/**
	 * Set the label text x scale for label 2
	 * 
	 * @param scale
	 *            The scale for the label text
	 */
	public void setTextScaleX2(float scale) {
		this.textScaleX2 = scale;
	}

	/**
	 * Get the label text x scale for label 2
	 * 
	 * @return The scale for label two
	 */
	public float getTextScaleX2() {
		return textScaleX2;
	}

	/**
	 * Get the has event flag
	 * 
	 */
	public boolean hasEvent() {
		return hasEvent;
	}

	public void setList(ArrayList<Integer> list) {
		// The list is cloned, and hasEvent becomes true even when the list is empty. Only reset
		// sets it back to false.
		idList = (ArrayList<Integer>) list.clone();
		hasEvent = true;
	}

	public ArrayList<Integer> getList() {
		return idList;
	}

}
