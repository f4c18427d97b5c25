/*
 * Drives MainActivity through its menu and touch gestures, answering each screen it starts with a
 * faked result and checking the shared holders, preferences, toasts and the saved calendar file.
 * Before each test the activity starts, asks ChooseCalendarActivity for a calendar at once, and is
 * answered with Work.shft in slot 0, so every test works on that file. open clicks a menu item and
 * returns the intent it started, and answer feeds RESULT_OK back under that intent. writeCalendar
 * and readCalendar reach the file format directly, while touch, drag, unlock, pick and tapDay act
 * on views by coordinates.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.data.Event;
import com.jaldalor.shiftcaldev.data.EventHolder;
import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;
import com.jaldalor.shiftcaldev.data.Shift;
import com.jaldalor.shiftcaldev.data.ShiftHolder;
import com.jaldalor.shiftcaldev.views.EventDataBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;

    @Before
    public void startWithNewCalendar() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts the chooser on its own; the test catches that intent and checks its
        // extras before answering.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseCalendarActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(3, chooser.getIntExtra("loadStatus", 0));
        assertTrue(chooser.getBooleanExtra("external", false));
        Intent result = new Intent().putExtra("currentFile", "Work.shft").putExtra("compareFile", "").putExtra("newCal", true)
                .putExtra("currentSlot", 0);
        // The answer names Work.shft with an empty compare file, which is why later checks read
        // calendarFile("Work.shft").
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
    }

    /** Opens a screen through MainActivity's menu and returns the intent that started it. */
    Intent open(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        return shadowOf(activity).getNextStartedActivity();
    }

    void answer(Intent sent, Intent result) {
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, result);
    }

    static File calendarFile(String name) {
        // Calendar files live in ShiftWorkCalendars under external storage, which the setup marks
        // as mounted.
        return new File(Environment.getExternalStorageDirectory(), "ShiftWorkCalendars/" + name);
    }

    /** Writes a calendar holding the given labels, days and events, in the app's file format. */
    static void writeCalendar(File file, LabelHolder labels, DateInfoHolder dates, EventHolder events)
            throws java.io.IOException {
        DataOutputStream dos = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)));
        // Two leading bytes, 0 and 1, come before the holders; readCalendar requires the first to
        // be 0 and skips the second.
        dos.write(0);
        dos.write(1);
        labels.saveData(dos);
        dates.saveData(dos);
        events.saveData(dos);
        // An empty ShiftHolder closes the file, so a calendar written here has no shifts.
        new ShiftHolder().saveData(dos);
        dos.close();
    }

    /** Reads the labels and days of a saved calendar into the shared holders. */
    static void readCalendar(File file) throws Exception {
        // Clears the shared holders first, so what is read replaces the activity's live labels and
        // days.
        LabelHolder.getHolder().clear();
        DateInfoHolder.getHolder().clear();
        DataInputStream din = new DataInputStream(new GZIPInputStream(new FileInputStream(file)));
        assertEquals(0, din.read());
        din.read();
        // Reading stops after labels and days; events and shifts are left unread.
        LabelHolder.getHolder().loadData(din);
        DateInfoHolder.getHolder().loadData(din);
        din.close();
    }

    static LabelData label(int id, String text) {
        LabelData label = new LabelData();
        label.setId(id);
        label.setLabel(text);
        return label;
    }

    static void touch(View view, float x, float y, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, fromX, fromY, MotionEvent.ACTION_DOWN);
        touch(view, toX, toY, MotionEvent.ACTION_MOVE);
        touch(view, toX, toY, MotionEvent.ACTION_UP);
        // Idling the main looper lets work posted by the gesture run before the caller checks its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void unlock() {
        View unlock = activity.findViewById(R.id.unlock);
        // Slides across the unlock view at mid height from x 5 to its right edge; the label
        // scroller showing afterwards shows it unlocked.
        drag(unlock, 5, unlock.getHeight() / 2f, unlock.getWidth(), unlock.getHeight() / 2f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labelScroller).getVisibility());
    }

    /** Picks the label in the given cell of the label picker; cell 0 clears a day. */
    void pick(int cell) {
        View picker = activity.findViewById(R.id.labelPicker);
        // Cells are square, as wide as the picker is tall, so cell 1 in an 80 px picker is centred
        // at x 120.
        float labelX = picker.getHeight() * (cell + 0.5f);
        drag(picker, labelX, 5, labelX, 5);
    }

    /** Taps the first cell of the calendar's second row. */
    void tapDay() {
        View calendar = activity.findViewById(R.id.calendarView);
        // A seventh of the width per column puts width/14 in the middle of the first column; 3/12
        // of the height is the middle of the second row when the view holds six equal rows.
        float cellX = calendar.getWidth() / 14f, cellY = calendar.getHeight() * 3 / 12f;
        drag(calendar, cellX, cellY, cellX, cellY);
    }

    @Test
    public void paintsPickedLabelOntoTappedDayAndSavesIt() throws Exception {
        LabelHolder.getHolder().addLabel(label(1, "E"));
        unlock();
        pick(1);
        // Dropping earlier services means the next started service must come from the tap.
        shadowOf(activity).clearStartedServices();
        tapDay();
        assertEquals("com.jaldalor.shiftcal.UPDATE_WIDGET", shadowOf(activity).getNextStartedService().getAction());

        // Reading the file back shows the tap already saved it: one day, with label id 1.
        readCalendar(calendarFile("Work.shft"));
        assertEquals("E", LabelHolder.getHolder().getLabel(0).getLabel());
        assertEquals(1, DateInfoHolder.getHolder().size());
        assertEquals(1, DateInfoHolder.getHolder().get(0).getLabelId());
    }

    @Test
    public void tapsOnTheChosenDayPaintItToo() throws Exception {
        LabelHolder.getHolder().addLabel(label(1, "E"));
        LabelHolder.getHolder().addLabel(label(2, "L"));
        unlock();
        pick(1);
        tapDay();
        pick(2);
        tapDay();
        // The first day entry now carries label 2, so the tap replaced the label on the same day.
        assertEquals(2, DateInfoHolder.getHolder().get(0).getLabelId());
        pick(1);
        tapDay();
        readCalendar(calendarFile("Work.shft"));
        assertEquals(1, DateInfoHolder.getHolder().get(0).getLabelId());
    }

    @Test
    public void restartShowsTheFirstUnderItsWeekday() {
        // A second MainActivity is built and its chooser left unanswered.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DATE, 1);
        // Column of the 1st counted from the first weekday shown: if the 1st is a Wednesday (4)
        // and firstDay is 1, the column is (4 - 1 + 7) % 7 = 3; adding 7 keeps the value from
        // going negative.
        int column = (first.get(Calendar.DAY_OF_WEEK) - activity.firstDay + 7) % 7;
        View calendar = activity.findViewById(R.id.calendarView);
        float x = (column + 0.5f) * calendar.getWidth() / 7f;
        drag(calendar, x, 5, x, 5);
        assertEquals(1, activity.chosenDate);
        assertEquals(first.get(Calendar.MONTH), activity.chosenMonth);
    }

    @Test
    public void swipeMovesToNextMonth() {
        View calendar = activity.findViewById(R.id.calendarView);
        drag(calendar, calendar.getWidth() - 5, 100, 5, 100);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DATE, 1);
        // Calendar.add rolls December into January of the next year, so the expected year follows
        // too.
        next.add(Calendar.MONTH, 1);
        String expected = next.getDisplayName(Calendar.MONTH, Calendar.LONG, java.util.Locale.getDefault())
                + " " + next.get(Calendar.YEAR);
        assertEquals(expected, ((TextView) activity.findViewById(R.id.monthText)).getText().toString());
    }

    @Test
    public void shiftPatternIsLaidOverTheRangeFromItsOffset() throws Exception {
        Shift shift = new Shift();
        shift.setShift(new ArrayList<Integer>(Arrays.asList(1, 0, 2)));
        ShiftHolder.getHolder().addShift(shift);
        // Selects 30 January to 2 February 2027; months are zero-based.
        activity.startSelection(2027, 0, 30);
        activity.endSelection(2027, 1, 2);
        Intent sent = open(R.id.menuSelectShift);
        assertEquals(SelectShiftActivity.class.getName(), sent.getComponent().getClassName());
        assertFalse(sent.getBooleanExtra("showEnd", true));
        assertEquals(30, sent.getIntExtra("date", 0));
        assertEquals(1, sent.getIntExtra("endMonth", 0));
        // Offset 1 starts the range at index 1 of the pattern 1, 0, 2: 30 January gets 0, 31
        // January 2, 1 February 1 and 2 February 0 again, and a 0 leaves no day entry, hence the
        // two nulls.
        answer(sent, new Intent().putExtra("shift", 0).putExtra("offset", 1)
                .putExtra("startYear", 2027).putExtra("startMonth", 0).putExtra("startDate", 30)
                .putExtra("endYear", 2027).putExtra("endMonth", 1).putExtra("endDate", 2));

        readCalendar(calendarFile("Work.shft"));
        DateInfoHolder days = DateInfoHolder.getHolder();
        assertNull(days.get(2027, 0, 30));
        assertEquals(2, days.get(2027, 0, 31).getLabelId());
        assertEquals(1, days.get(2027, 1, 1).getLabelId());
        assertNull(days.get(2027, 1, 2));
    }

    @Test
    public void eventsScreenDateIsShown() {
        Intent sent = open(R.id.menuEvents);
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DATE), sent.getIntExtra("date", 0));
        answer(sent, new Intent().putExtra("year", 2027).putExtra("month", 2).putExtra("date", 9));
        assertEquals("March 2027", ((TextView) activity.findViewById(R.id.monthText)).getText().toString());
    }

    @Test
    public void settingsAreStoredAndPaydayPathSaves() throws Exception {
        Intent sent = open(R.id.menuSettings);
        assertFalse(sent.getBooleanExtra("hasEnd", true));
        answer(sent, new Intent().putExtra("firstDay", 1).putExtra("payDaySymbol", '#')
                .putExtra("notifyEvent", true).putExtra("is24hour", false));
        android.content.SharedPreferences prefs = activity.getSharedPreferences("shiftCalSettings", 0);
        assertEquals(1, prefs.getInt("firstDay", 0));
        // The char '#' is widened to int for the comparison, since the symbol is stored as an int
        // preference.
        assertEquals('#', prefs.getInt("payDaySymbol", 0));
        assertTrue(prefs.getBoolean("notifyEvent", false));
        assertEquals('#', open(R.id.menuEmail).getCharExtra("payDaySymbol", ' '));

        DateInfo payday = new DateInfo();
        payday.setDateInfo(2027, 4, 20);
        payday.setPayday(true);
        DateInfoHolder.getHolder().add(payday);
        // Answering settings, even with an empty result, saves the calendar, which carries the
        // payday added to the holder into the file.
        answer(open(R.id.menuSettings), new Intent());
        readCalendar(calendarFile("Work.shft"));
        assertTrue(DateInfoHolder.getHolder().get(2027, 4, 20).isPayday());
    }

    @Test
    public void compareCalendarIsLoadedMatchedAndCleared() throws Exception {
        LabelHolder labels = new LabelHolder();
        labels.addLabel(label(3, "N"));
        DateInfoHolder dates = new DateInfoHolder();
        // Other.shft marks 9, 5 and 6 January 2027 with label 3 "N"; the current calendar gets 9
        // and 5 with label 1.
        for (int date : new int[]{9, 5, 6}) {
            DateInfo day = new DateInfo();
            day.setDateInfo(2027, 0, date, 3);
            dates.add(day);
        }
        writeCalendar(calendarFile("Other.shft"), labels, dates, new EventHolder());
        for (int date : new int[]{9, 5}) {
            DateInfo day = new DateInfo();
            day.setDateInfo(2027, 0, date, 1);
            DateInfoHolder.getHolder().add(day);
        }

        Intent sent = open(R.id.menuCalendars);
        assertEquals("Work.shft", sent.getStringExtra("currentFile"));
        Intent chosen = new Intent().putExtra("currentFile", "Work.shft").putExtra("compareFile", "Other.shft");
        answer(sent, chosen);
        // Loading the compare file fills the second label holder and sets label2Id even on 6
        // January, a day the current calendar lacked.
        assertEquals("N", LabelHolder.getHolder2().getLabel(0).getLabel());
        assertEquals(3, DateInfoHolder.getHolder().get(2027, 0, 6).getLabel2Id());

        sent = open(R.id.menuMatch);
        assertEquals(MatchActivity.class.getName(), sent.getComponent().getClassName());
        answer(sent, new Intent().putIntegerArrayListExtra("currentLabels", new ArrayList<Integer>(Arrays.asList(1)))
                .putIntegerArrayListExtra("compareLabels", new ArrayList<Integer>(Arrays.asList(3))));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // One line per day both calendars match, 5 and 9, in date order although the days were
        // added as 9 then 5.
        assertEquals(2, message.split("\n").length);
        assertTrue(message.indexOf("5") < message.indexOf("9"));

        // An empty compare file name unloads the comparison: the second holder empties and the day
        // that existed only through it is gone.
        answer(open(R.id.menuCalendars), chosen.putExtra("compareFile", ""));
        assertEquals(0, LabelHolder.getHolder2().getCount());
        assertNull(DateInfoHolder.getHolder().get(2027, 0, 6));
    }

    @Test
    public void twelveHourSettingReachesTheEventBarAtOnce() throws Exception {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 14);
        start.set(Calendar.MINUTE, 30);
        Event event = new Event();
        event.setSameDay(true);
        event.setStartTime(start.getTimeInMillis());
        event.setFinishTime(start.getTimeInMillis() + 3600000);
        EventHolder.getHolder().add(event);
        answer(open(R.id.menuLabels), new Intent());
        // The bar's text is read from its private sb field by reflection.
        Field text = EventDataBar.class.getDeclaredField("sb");
        text.setAccessible(true);
        assertEquals("14:30 to 15:30", text.get(activity.findViewById(R.id.eventDataBar)).toString());
        answer(open(R.id.menuSettings), new Intent().putExtra("firstDay", 2).putExtra("is24hour", false));
        // Answering settings with is24hour false changes the bar's text with no further step.
        assertEquals("2:30 PM to 3:30 PM", text.get(activity.findViewById(R.id.eventDataBar)).toString());
    }

    @Test
    public void proIsStoredAndSent() {
        answer(open(R.id.menuPro), new Intent().putExtra("proFeatures", true));
        assertTrue(activity.getSharedPreferences("shiftCalSettings", 0).getBoolean("proFeaturesTrial", false));
        assertTrue(open(R.id.menuLabels).getBooleanExtra("pro", false));
    }

    @Test
    public void devLoadFailureIsReported() {
        answer(open(R.id.menuDev), new Intent().putExtra("devLocalLoadFail", true));
        // After the dev screen sets devLocalLoadFail, reloading the current calendar must report
        // the failure as a toast.
        answer(open(R.id.menuCalendars), new Intent().putExtra("currentFile", "Work.shft")
                .putExtra("compareFile", "").putExtra("reloadCurrent", true));
        assertTrue(ShadowToast.showedToast("Load failed"));
    }

    @Test
    public void tapsOnAnEmptyEventBarShowNoEvent() throws Exception {
        View bar = activity.findViewById(R.id.eventDataBar);
        // before any list was set
        touch(bar, 5, 5, MotionEvent.ACTION_DOWN);
        Event event = new Event();
        event.setSameDay(true);
        event.setStartTime(System.currentTimeMillis());
        event.setFinishTime(System.currentTimeMillis());
        EventHolder.getHolder().add(event);
        // Shows the chosen day, which holds the event, so the bar is given a list.
        activity.newDate(activity.chosenYear, activity.chosenMonth, activity.chosenDate);
        // then on a day without events
        activity.newDate(2000, 0, 1);
        // On 1 January 2000 there are no events, so a tap must leave the bar's private event field
        // null rather than keep the earlier event.
        touch(bar, 5, 5, MotionEvent.ACTION_DOWN);
        Field shown = EventDataBar.class.getDeclaredField("event");
        shown.setAccessible(true);
        assertNull(shown.get(bar));
    }
}
