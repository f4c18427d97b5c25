/*
 * Robolectric tests that drive alarms end to end: a calendar is saved as the current file,
 * AlarmReceiver.scheduleAlarms arms the next alarm on the shadow AlarmManager, firing that alarm
 * starts AlarmActivity, and its stop and snooze buttons are then checked. setUp resets the
 * AlarmHolder, OverWatch's static fields and all four holders, and points the settings at
 * "Work.shft" in slot 0, so no test sees another's state. The helpers fill the holders, write them
 * with MainActivityTest.writeCalendar and then clear them, so any data the alarm code uses must
 * come from the saved file. Tests idle the main looper after each schedule, click or broadcast so
 * that queued work has run before the asserts.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldalor.shiftcaldev.data.AlarmHolder;
import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.data.Event;
import com.jaldalor.shiftcaldev.data.EventHolder;
import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;
import com.jaldalor.shiftcaldev.data.ShiftHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    Application app;
    ShadowAlarmManager alarms;
    /**
     * Tomorrow at this time with seconds and milliseconds set to zero, so a test that later sets
     * the hour and minute gets an exact trigger time to compare.
     */
    Calendar tomorrow;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // These values are reached through getHolder and static fields, so an alarm or ringtone
        // left by an earlier test would otherwise carry over.
        AlarmHolder.getHolder().setLabelAlarm(0);
        AlarmHolder.getHolder().setEventAlarm(0);
        OverWatch.running = false;
        OverWatch.ringtone = null;
        // The device has its alarm sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo());
        clearHolders();
        tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // The tests save their calendars under this same file name. commit writes synchronously,
        // so the value is stored before scheduling reads the settings.
        app.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE).edit()
                .putString("currentFile", "Work.shft").putInt("currentSlot", 0).commit();
    }

    @After
    public void tearDown() {
        clearHolders();
    }

    static void clearHolders() {
        LabelHolder.getHolder().clear();
        DateInfoHolder.getHolder().clear();
        EventHolder.getHolder().clear();
        ShiftHolder.getHolder().clear();
    }

    /** Writes the holders as the app saves a calendar, then empties them. */
    static void saveCalendar(File file) throws IOException {
        // The calendars folder may not exist yet in a fresh test file system. The holders are
        // cleared afterwards, so the alarm code has to read the file.
        file.getParentFile().mkdirs();
        MainActivityTest.writeCalendar(file, LabelHolder.getHolder(), DateInfoHolder.getHolder(),
                EventHolder.getHolder());
        clearHolders();
    }

    /** A shift labelled "E" with a 06:30 alarm on tomorrow, saved as the current calendar. */
    void earlyShiftTomorrow() throws IOException {
        LabelData early = new LabelData();
        early.setId(1);
        early.setLabel("E");
        early.setDescription("Early");
        // Together with setAlarm(true) this gives the 06:30 alarm that
        // labelAlarmIsScheduledAndRingsWithSnooze expects on tomorrow's date.
        early.setAlarmTime(6, 30);
        early.setAlarm(true);
        LabelHolder.getHolder().addLabel(early);
        DateInfo day = new DateInfo();
        // The trailing 1 matches the label id 1 set above.
        day.setDateInfo(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DATE), 1);
        DateInfoHolder.getHolder().add(day);
        saveCalendar(MainActivityTest.calendarFile("Work.shft"));
    }

    static void idle() {
        // Runs everything queued on the main looper, such as broadcasts and posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the app started last, built and shown. */
    AlarmActivity ringing() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one start. The activity is built from that same intent so that its extras reach it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
    }

    @Test
    public void labelAlarmIsScheduledAndRingsWithSnooze() throws Exception {
        earlyShiftTomorrow();
        AlarmReceiver.scheduleAlarms(app);
        idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        tomorrow.set(Calendar.HOUR_OF_DAY, 6);
        tomorrow.set(Calendar.MINUTE, 30);
        assertEquals(tomorrow.getTimeInMillis(), alarm.getTriggerAtMs());
        // Scheduling alone must not start the ringing screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        alarms.fireAlarm(alarm);
        idle();
        AlarmActivity activity = ringing();
        assertEquals("Wake Up!", ((TextView) activity.findViewById(R.id.alarmText)).getText().toString());
        View snooze = activity.findViewById(R.id.snooze);
        assertEquals(View.VISIBLE, snooze.getVisibility());
        // After snooze, the next scheduled alarm must carry the ALARM_SNOOZE action, and the
        // ringing screen must finish.
        snooze.performClick();
        assertEquals("com.jaldalor.shiftcal.ALARM_SNOOZE", shadowOf(
                alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eventReminderRingsOrNotifies() throws Exception {
        Event dentist = new Event();
        dentist.setTitle("Dentist");
        Calendar start = (Calendar) tomorrow.clone();
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        dentist.setStartTime(start.getTimeInMillis());
        dentist.setFinishTime(start.getTimeInMillis() + 3600000);
        // With a period of 0, the assert below treats 30 as minutes: a 10:00 start gives a 09:30
        // trigger.
        dentist.setNumberBefore(30);
        dentist.setPeriodOfTime(0);
        dentist.setAlarmSet(true);
        EventHolder.getHolder().add(dentist);
        saveCalendar(MainActivityTest.calendarFile("Work.shft"));

        AlarmReceiver.scheduleAlarms(app);
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Both sides are divided by 1000, so the trigger time is compared only to the second.
        assertEquals((start.getTimeInMillis() - 30 * 60000) / 1000, alarm.getTriggerAtMs() / 1000);

        alarms.fireAlarm(alarm);
        idle();
        ActivityController<AlarmActivity> shown = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(((TextView) shown.get().findViewById(R.id.alarmText)).getText().toString()
                .startsWith("Dentist\n"));
        shown.get().findViewById(R.id.stop).performClick();

        // With notifyEvent on, resending the same PendingIntent must post a notification titled
        // with the event instead of starting AlarmActivity.
        app.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("notifyEvent", true).commit();
        alarm.operation.send();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.title" is the key of the notification's title extra.
        assertEquals("Dentist", shadowOf(nm).getAllNotifications().get(0).extras
                .getCharSequence("android.title").toString());
    }

    @Test
    public void testButtonRingsWithTheMessageOnScreen() {
        // The Test button in AlarmSettings must ring with the message typed on that screen.
        AlarmSettings settings = Robolectric.buildActivity(AlarmSettings.class).setup().get();
        ((EditText) settings.findViewById(R.id.alarmMessage)).setText("Get up");
        settings.findViewById(R.id.alarmTrigger).performClick();
        idle();
        AlarmActivity activity = ringing();
        assertEquals("Get up", ((TextView) activity.findViewById(R.id.alarmText)).getText().toString());
        activity.findViewById(R.id.stop).performClick();
    }

    @Test
    public void bootReArmsTheStoredAlarm() throws Exception {
        app.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("proFeaturesTrial", true).commit();
        earlyShiftTomorrow();
        AlarmReceiver.scheduleAlarms(app);
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        assertNull(alarms.peekNextScheduledAlarm());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ShadowAlarmManager.ScheduledAlarm rearmed = alarms.peekNextScheduledAlarm();
        // The re-armed alarm must have the same trigger time and the label alarm action.
        assertEquals(alarm.getTriggerAtMs(), rearmed.getTriggerAtMs());
        assertEquals("com.jaldalor.shiftcal.LABEL_ALARM",
                shadowOf(rearmed.operation).getSavedIntent().getAction());
    }

    @Test
    public void cancelledAlarmClosesWithoutRinging() {
        // An intent with the "cancel" extra must finish the screen at once, leave
        // OverWatch.ringtone null and post no notification.
        ActivityController<AlarmActivity> shown = Robolectric.buildActivity(AlarmActivity.class,
                new Intent().putExtra("cancel", true)).setup();
        assertTrue(shown.get().isFinishing());
        assertNull(OverWatch.ringtone);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        shown.destroy();
    }

    @Test
    public void dismissedAlarmNoLongerHearsTheNotificationButtons() {
        ActivityController<AlarmActivity> shown = Robolectric.buildActivity(AlarmActivity.class).setup();
        shown.get().findViewById(R.id.stop).performClick();
        shown.pause().stop().destroy();
        // Once the screen is stopped and destroyed, this broadcast must produce no toast, showing
        // that nothing still reacts to it.
        app.sendBroadcast(new Intent("com.jaldalor.shiftcal.DISMISS_ALARM"));
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void snoozedEventRingsAgainAsTheEvent() {
        // Snoozing from an event intent and firing the snooze alarm must ring again with the title
        // and description joined by a newline.
        Intent event = new Intent().putExtra("title", "Dentist").putExtra("description", "Check-up");
        Robolectric.buildActivity(AlarmActivity.class, event).setup().get()
                .findViewById(R.id.snooze).performClick();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        AlarmActivity again = ringing();
        assertEquals("Dentist\nCheck-up", ((TextView) again.findViewById(R.id.alarmText)).getText().toString());
        again.findViewById(R.id.stop).performClick();
    }
}
