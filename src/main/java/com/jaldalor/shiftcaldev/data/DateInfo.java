/*
 * Records what the user set for one calendar day: a main label id, a second label id used for
 * comparison, holiday and payday flags, a minutes adjustment, overtime and bonus amounts, and a
 * public holiday name. The day is identified by yearMonthDate, which equals compares and list
 * lookups therefore rely on. setDateInfo keeps that key in step with the separate fields. saveData
 * and loadData write and read one record in a fixed field order.
 */
package com.jaldalor.shiftcaldev.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class for storing data for a specific date
 */
public class DateInfo {

	String TAG = "DateInfo";
	private int yearMonthDate;
	private int labelId;
	private int label2Id;
	private int date;
	private int month;
	private int year;
	private boolean holiday;
	private boolean payday;
	private int minutesAdjust;

	private int overTime1, overTime2, bonus;
	private String publicHolidayString;

	public DateInfo() {
		labelId = 0;
		label2Id = 0;
		minutesAdjust = 0;

		overTime1 = 0;
		overTime2 = 0;
		bonus = 0;
		publicHolidayString = "";
	}

	public void setDateInfo(int year, int month, int date, int labelId) {
		this.year = year;
		this.month = month;
		this.date = date;
		this.labelId = labelId;
		// Packs the key as year*10000 + month*100 + date, so month 4 and date 7 give year*10000 +
		// 407, the same key CalendarData builds.
		this.yearMonthDate = year * 10000 + month * 100 + date;
	}

	public void setDateInfo(int year, int month, int date) {
		this.year = year;
		this.month = month;
		this.date = date;

		this.yearMonthDate = year * 10000 + month * 100 + date;
	}

	public String getPublicHolidayString() {
		// A blank or all-space name comes back as null, so callers test for null rather than for
		// empty text.
		if (publicHolidayString.trim().equals("")) {
			return null;
		} else {
			return publicHolidayString;
		}
	}

	public void setPublicHolidayString(String publicHolidayString) {
		this.publicHolidayString = publicHolidayString;
	}

	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		this.date = date;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getYearMonthDate() {
		return yearMonthDate;
	}

	public void setYearMonthDate(int yearMonthDate) {
		this.yearMonthDate = yearMonthDate;
	}

	public int getLabelId() {
		return labelId;
	}

	public void setLabelId(int labelId) {
		this.labelId = labelId;
	}

	/**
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

	public boolean isHoliday() {
		return holiday;
	}

	public void setHoliday(boolean holiday) {
		this.holiday = holiday;
	}

	public boolean isPayday() {
		return payday;
	}

	public void setPayday(boolean payday) {
		this.payday = payday;
	}

	@Override
	public boolean equals(Object o) {
		// Only the packed date is compared, so two records for the same day are equal whatever
		// their labels. This is what lets DateInfoHolder find a day with indexOf and a probe
		// object.
		DateInfo otherDateInfo = (DateInfo) o;
		return (this.yearMonthDate == otherDateInfo.yearMonthDate);
	}

	public void setMinutesAdjust(int minutesAdjust) {
		this.minutesAdjust = minutesAdjust;
	}

	public int getMinutesAdjust() {
		return minutesAdjust;
	}

	/**
	 * Returns true if the day carries any stored value. label2Id is not checked, so an entry
	 * holding only a comparison label counts as invalid.
	 */
	public boolean isValid() {

		boolean validFile = false;

		if (minutesAdjust != 0) {
			validFile = true;
		}

		if (payday) {
			validFile = true;
		}

		if (holiday) {
			validFile = true;
		}

		if (labelId > 0) {
			validFile = true;
		}

		if (bonus != 0) {
			validFile = true;
		}

		if (overTime1 != 0) {
			validFile = true;
		}

		if (overTime2 != 0) {
			validFile = true;
		}

		return validFile;
	}

	public void saveData(DataOutputStream dos) throws IOException {
		// Record layout: date, month and labelId as one byte each, year as a four-byte int, the
		// two flags as booleans, then the minutes, overtime and bonus values as four-byte ints,
		// and finally the name in modified UTF-8. label2Id is not written, and loadData must read
		// the same fields in the same order.
		dos.write(date);
		dos.write(month);
		dos.writeInt(year);
		dos.write(labelId);
		dos.writeBoolean(holiday);
		dos.writeBoolean(payday);
		dos.writeInt(minutesAdjust);

		dos.writeInt(overTime1);
		dos.writeInt(overTime2);
		dos.writeInt(bonus);

		// A null name is stored as empty text, which getPublicHolidayString turns back into null.
		if (publicHolidayString == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(publicHolidayString);
		}
	}

	/**
	 * Load data from the input stream. Returns true if there has been a read from
	 * din, false if there is no more to read
	 */
	public boolean loadData(DataInputStream din) throws IOException {

		boolean ret = false;

		// read returns -1 only at end of stream, which marks a clean end before a record. Once a
		// record has started, the later reads throw EOFException if the stream is cut short.
		// label2Id is left at whatever it already held.
		date = din.read();

		// if there is no more. Exit with false
		if (date == -1) {
			ret = false;
		} else {
			month = din.read();
			year = din.readInt();

			// Call this to set yearMonthDate
			setDateInfo(year, month, date);

			labelId = din.read();
			holiday = din.readBoolean();
			payday = din.readBoolean();
			minutesAdjust = din.readInt();

			overTime1 = din.readInt();
			overTime2 = din.readInt();
			bonus = din.readInt();

			publicHolidayString = din.readUTF();

			ret = true;
		}
		return ret;
	}
}
