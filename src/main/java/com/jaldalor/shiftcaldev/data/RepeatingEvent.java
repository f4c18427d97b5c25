/*
 * Plain record of the settings kept for a repeating event: title, description, colour, image
 * reference, all-day and alarm flags, an amount and unit pair, and two status flags.
 */
package com.jaldalor.shiftcaldev.data;

public class RepeatingEvent {

    /**
     * Values that periodOfTime can take.
     */
    static final int MINUTES = 0;
    static final int HOURS = 1;
    static final int DAYS = 2;
    static final int WEEKS = 3;

    private String title;
    private String description;
    private int colour;

    /**
     * Defaults to 5 with a periodOfTime of 0, which equals MINUTES.
     */
    private int numberBefore = 5;
    private int periodOfTime = 0;

    private int imageRef = 0;
    private boolean alarmSet;
    private boolean allDay;

    /**
     * RepeatingEventHolder.addRepeatingEvent copies eight fields from an Event but not this one or
     * transferred, so both stay false unless set through their setters.
     */
    private boolean isGoogleEvent = false;

    private boolean transferred = false;
    public RepeatingEvent(){

    }

    public boolean isTransferred() {
        return transferred;
    }

    public void setTransferred(boolean transferred) {
        this.transferred = transferred;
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

    public int getImageRef() {
        return imageRef;
    }

    public void setImageRef(int imageRef) {
        this.imageRef = imageRef;
    }

    public int getColour() {
        return colour;
    }

    public void setColour(int colour) {
        this.colour = colour;
    }

    public boolean isAlarmSet() {
        return alarmSet;
    }

    public void setAlarmSet(boolean alarmSet) {
        this.alarmSet = alarmSet;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isGoogleEvent() {
        return isGoogleEvent;
    }

    public void setGoogleEvent(boolean googleEvent) {
        isGoogleEvent = googleEvent;
    }
}
