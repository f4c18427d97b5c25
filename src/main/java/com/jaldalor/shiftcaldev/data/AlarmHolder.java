/*
 * Keeps one shared set of alarm values for the app: two alarm times held as longs, plus the event
 * text, event description and label text that go with them. The single instance is created when
 * the class loads and returned by getHolder, so every caller reads and writes the same fields.
 * Nothing here saves them, so they last only as long as the process.
 */
package com.jaldalor.shiftcaldev.data;

/**
 * The Class AlarmHolder.
 */
public class AlarmHolder {

	/**
	 * Created eagerly at class load and never reassigned here, so getHolder never returns null.
	 */
	private static AlarmHolder holder = new AlarmHolder();

	boolean running = false;

	/** The event alarm. */
	long eventAlarm = 0;
	
	/** The label alarm. */
	long labelAlarm = 0;

	/** The event text. */
	String eventText = "";

	/** The event description. */
	String eventDescription = "";

	/** The label text. */
	String labelText = "";

	/**
	 * Gets the event text.
	 *
	 * @return the event text
	 */
	public String getEventText() {
		return eventText;
	}

	/**
	 * Sets the event text.
	 *
	 * @param eventText
	 *            the new event text
	 */
	public void setEventText(String eventText) {
		this.eventText = eventText;
	}

	/**
	 * Gets the event description.
	 *
	 * @return the event description
	 */
	public String getEventDescription() {
		return eventDescription;
	}

	/**
	 * Sets the event description.
	 *
	 * @param eventDescription
	 *            the new event description
	 */
	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	/**
	 * Gets the label text.
	 *
	 * @return the label text
	 */
	public String getLabelText() {
		return labelText;
	}

	/**
	 * Sets the label text.
	 *
	 * @param labelText
	 *            the new label text
	 */
	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	/**
	 * Gets the holder.
	 *
	 * @return the holder
	 */
	public static AlarmHolder getHolder() {
		return holder;
	}
	
	public boolean isRunning(){
		return running;
	}

	public void setEventAlarm(long alarm){
		eventAlarm = alarm;
	}
	
	public long getEventAlarm(){
		return eventAlarm;
	}
	
	public void setLabelAlarm(long alarm){
		labelAlarm = alarm;
	}

	public long getLabelAlarm(){
		return labelAlarm;
	}
}
