/*
 * Keeps the list of DateInfo records for the calendar, with a shared instance for the app, and
 * moves them to and from a data stream. Besides each day's own data, it carries a comparison
 * layer: label2Id values that compareData takes from another saved calendar. Because saveData
 * never writes label2Id, loadData and clearCurrent first set aside the entries holding a
 * comparison label, replace the main data, then merge those labels back onto the matching days.
 * Lookups are linear searches by packed date.
 */
package com.jaldalor.shiftcaldev.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class for holding DateInfo for saving, loading and data searches
 */
public class DateInfoHolder {
    // Static instance for app use
    static DateInfoHolder staticHolder = new DateInfoHolder();

    String TAG = "DateInfoHolder";

    // This is the array of data for this class.
    private ArrayList<DateInfo> holder;

    // This temporary array is used when comparing so as to hold the compare data
    private ArrayList<DateInfo> tempHolder = new ArrayList<DateInfo>();
    // Holds data for searching
    DateInfo dateInfo = new DateInfo();

    /**
     * Constructor
     */
    public DateInfoHolder() {
        holder = new ArrayList<DateInfo>();
    }

    /**
     * Get the static instance of this class
     *
     * @return The DateInfoHolder
     */
    public static DateInfoHolder getHolder() {
        // After releaseResources drops the shared instance, the next call builds a fresh, empty
        // holder. Data held before is not reloaded.
        if (staticHolder == null) {
            staticHolder = new DateInfoHolder();
        }
        return staticHolder;
    }

    /**
     * Get a date at a specific index
     *
     * @param index The index required
     * @return The DateInfo instance
     */
    public DateInfo get(int index) {
        return holder.get(index);
    }

    /**
     * Get the length of this holder
     *
     * @return The holder size
     */
    public int size() {
        return holder.size();
    }

    /**
     * Get a DateInfo for a specific date
     *
     * @param year  The year required
     * @param month The month required
     * @param date  The date requred
     * @return The DateInfo, null if none exists
     */
    public DateInfo get(int year, int month, int date) {
        // The shared probe object is overwritten on each call. Because equals compares only the
        // packed date, indexOf finds the first entry for that day, or -1 if there is none. For
        // example, get(y, 4, 7) matches any entry with key y*10000 + 407.
        dateInfo.setDateInfo(year, month, date);
        int index = holder.indexOf(dateInfo);
        return (index == -1 ? null : holder.get(index));
    }

    /**
     * Add a DateInfo to the holder
     *
     * @param dateInfo The DateInfo object
     */
    public void add(DateInfo dateInfo) {
        // There is no check for an existing entry on the same date, so a second add for that day
        // creates an entry that get never returns.
        holder.add(dateInfo);
    }

    /**
     * Write the data in this holder to the data stream
     *
     * @param dos The output stream
     * @throws IOException
     */
    public void saveData(DataOutputStream dos) throws IOException {
        int size = holder.size();

        // This count is what loadData and compareData read back to know how many records follow.
        dos.writeInt(size);

        for (int i = 0; i < holder.size(); i++) {

            DateInfo dateInfo = holder.get(i);
            if (dateInfo != null) {
                dateInfo.saveData(dos);
            }
        }

    }

    /**
     * Remove all the data currently held
     */
    public void clearData() {
        holder.clear();
    }


    /**
     * Clear the current data from this class
     */
    public void clearCurrent() {
        // Keeps only the comparison layer. With the list emptied, restoreCompareData re-creates
        // each saved comparison day as a new entry holding just its date and label2Id.
        extractCompareData();
        holder.clear();
        restoreCompareData();
    }

    public void clearCompare() {

        int i = 0;
        int count = 0;
        int removed = 0;

        // Only advance when nothing was removed, as removal shifts the next item to i
        while (i < holder.size()) {

            boolean removedSomething = false;
            DateInfo dateInfo = holder.get(i);
            if (dateInfo != null) {
                // Entries without a comparison label are left alone. An entry with one either
                // loses it or, if it holds nothing else, is removed. For example, a day with only
                // label2Id 3 is removed, while a day with labelId 2 and label2Id 4 keeps labelId 2
                // and gets label2Id 0.
                if (dateInfo.getLabel2Id() > 0) {
                    if (!dateInfo.isValid()) {
                        holder.remove(i);
                        removedSomething = true;
                        count++;
                        removed++;
                    } else {
                        dateInfo.setLabel2Id(0);
                        count++;
                    }
                }
            }
            if (!removedSomething) {
                i++;
            }
        }
    }

    public void loadData(DataInputStream din) throws IOException {

        // Comparison labels exist only in memory, so they are set aside before the list is
        // replaced and reapplied once the whole file has been read.
        extractCompareData();
        holder.clear();


        int length = din.readInt();

        for (int i = 0; i < length; i++) {
            boolean okay;

            DateInfo dateInfo = new DateInfo();
            okay = dateInfo.loadData(din);
            // A false from DateInfo.loadData means the stream ended before the promised count was
            // read, which is reported as an IOException. The list then keeps the records read so
            // far, and the comparison entries are not restored.
            if (okay) {
                holder.add(dateInfo);
            } else {
                throw new IOException();
            }
        }
        restoreCompareData();
    }

    /** Before reading in the data we need to extract data from the compare holder.
     *  The data will then be restored to the merged data. During the merge these reference
     *  will be reset.
     */
    private void extractCompareData() {

        // Cleared first so entries from an earlier extraction are not merged again.
        tempHolder.clear();

        // Extract all data where label2 is set
        // Loop through all data
        for (int i = 0; i < holder.size(); i++) {
            // Extract info for data
            DateInfo dateInfo = holder.get(i);

            // If label 2 is set. Extract out of holder
            if (dateInfo != null) {
                if (dateInfo.getLabel2Id() > 0) {
                    // The same objects are kept, not copies, so they still carry their label2Id
                    // after the list is cleared.
                    tempHolder.add(dateInfo);
                }
            }
        }
    }

    private void restoreCompareData() {
        int length = tempHolder.size();
        int count = 0;
        int countNew = 0;

        if (length == 0) {
        } else {

            for (int i = 0; i < tempHolder.size(); i++) {

                // Extract info for data
                DateInfo compDateInfo = tempHolder.get(i);

                if (compDateInfo != null) {

                    // If label 2 is set. Extract out of holder
                    if (compDateInfo.getLabel2Id() > 0) {
                        // Find existing related date in merged data
                        DateInfo dateInfo = get(compDateInfo.getYear(), compDateInfo.getMonth(), compDateInfo.getDate());

                        // If dateinfo exists in merged data, update compare label
                        if (dateInfo != null) {
                            // merged data already exists, update it
                            dateInfo.setLabel2Id(compDateInfo.getLabel2Id());
                            count++;
                        }
                        // merged data does not exist, add it and update it
                        else {
                            // When the loaded data has no entry for that day, a new one is made
                            // with only the date and the comparison label, so the label is not
                            // lost.
                            DateInfo newDateInfo = new DateInfo();
                            newDateInfo.setDateInfo(compDateInfo.getYear(), compDateInfo.getMonth(), compDateInfo.getDate());
                            newDateInfo.setLabel2Id(compDateInfo.getLabel2Id());

                            holder.add(newDateInfo);

                            count++;
                            countNew++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads another calendar saved in the saveData format and lays its main labels over this one
     * as label2Id, creating date-only entries for days this calendar lacks. This calendar's own
     * labels and flags are not changed. Days absent from the other file keep any label2Id they
     * already had.
     */
    public void compareData(DataInputStream din) throws IOException {

        // Read all compare data and set label2
        int count = 0;
        int countNew = 0;

        // First read all data from file. Set it to label2
        int length = din.readInt();

        for (int i = 0; i < length; i++) {

            boolean okay;

            DateInfo compDateInfo = new DateInfo();
            okay = compDateInfo.loadData(din);
            if (okay) {
                int y = compDateInfo.getYear();
                int m = compDateInfo.getMonth();
                int d = compDateInfo.getDate();

                DateInfo dateInfo = get(y, m, d);
                if (dateInfo == null) {
                    dateInfo = new DateInfo();
                    dateInfo.setDateInfo(y, m, d);
                    holder.add(dateInfo);
                    countNew++;
                }
                // The other file's labelId becomes this day's label2Id. A day stored there with
                // labelId 0 sets an existing comparison label back to 0.
                dateInfo.setLabel2Id(compDateInfo.getLabelId());

                count++;
            } else {
                throw new IOException();
            }
        }
    }


    /**
     * Remove any date info which has no other info attached to it
     */
    public void tidy() {

        int i = 0;

        while (i < holder.size()) {

            DateInfo dateInfo;
            boolean valid = true;

            dateInfo = holder.get(i);

            // Removes every entry that isValid rejects. That includes entries carrying only a
            // comparison label, so calling this while a comparison is loaded drops those days.
            if (!dateInfo.isValid()) {
                holder.remove(i);
                valid = false;
            }

            if (valid) {
                i++;
            }
        }
    }

    public void clear() {
        holder.clear();
    }

    public void releaseResources() {
        // Only the static reference is dropped. An instance already handed out keeps its data but
        // is no longer the one getHolder returns.
        staticHolder = null;
    }
}
