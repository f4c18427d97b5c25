/*
 * On receiving a broadcast, re-schedules the app's two stored alarms, an event alarm and a label
 * alarm, with the system AlarmManager. Nothing is scheduled if the pro trial flag is off or the
 * master alarm switch is off. The stored times and texts are copied from the "alarms" preferences
 * into the AlarmHolder. Each time above 1 then becomes a pending broadcast to AlarmReceiver
 * carrying its text extras. A stored 1, the default when nothing was saved, means no alarm.
 */
package com.jaldalor.shiftcaldev;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import com.jaldalor.shiftcaldev.data.AlarmHolder;

public class BootReceiver extends BroadcastReceiver {

    AlarmHolder alarmHolder;

    public BootReceiver(){
        // The holder from getHolder is where loadAlarms puts the stored values before onReceive
        // schedules them.
        alarmHolder = AlarmHolder.getHolder();
    }

    /**
     * TargetApi(21) covers AlarmClockInfo and setAlarmClock, which are only reached behind the
     * Lollipop check below.
     */
    @Override
    @TargetApi(21)
    public void onReceive(Context context, Intent receivedIntent) {


        if (!alarmNotRequired(context)) {


            Toast.makeText(context, "ShiftCal Checking Alarms", Toast.LENGTH_LONG).show();
            // Must run before the checks below, which read the times and texts from the holder.
            loadAlarms(context);

            PendingIntent pendingIntent = null;
            AlarmManager alarmManager = null;

            // Greater than 1 skips the default 1 returned when no event alarm was saved.
            if (alarmHolder.getEventAlarm() > 1) {
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
                intent.putExtra("title", alarmHolder.getEventText());
                intent.putExtra("description", alarmHolder.getEventDescription());

                // Both alarms use request code 0, but their actions differ, so the system keeps
                // them as separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an
                // existing one with the fresh title and description.
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // cancel any pending alarms
                alarmManager.cancel(pendingIntent);


                // On API 21 and later, setAlarmClock sets an exact wake-up alarm with no show
                // intent. Older versions use set with RTC_WAKEUP, which takes the same absolute
                // wall-clock time in milliseconds.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(alarmHolder.getEventAlarm(), null);

                    alarmManager.setAlarmClock(info, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmHolder.getEventAlarm(), pendingIntent);
                }
            }

            // Same scheduling for the label alarm, which carries only its text.
            if (alarmHolder.getLabelAlarm() > 1) {
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
                intent.putExtra("text", alarmHolder.getLabelText());

                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // cancel any pending alarms
                alarmManager.cancel(pendingIntent);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(alarmHolder.getLabelAlarm(), null);

                    alarmManager.setAlarmClock(info, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmHolder.getLabelAlarm(), pendingIntent);
                }

            }

        }
    }


    private void loadAlarms(Context context){

        SharedPreferences prefs = context.getSharedPreferences("alarms", Context.MODE_PRIVATE);

        alarmHolder.setEventAlarm(prefs.getLong("eventAlarm", 1));
        alarmHolder.setEventText(prefs.getString("eventText", ""));
        alarmHolder.setEventDescription(prefs.getString("eventDescription", ""));
        alarmHolder.setLabelAlarm(prefs.getLong("labelAlarm",1));
        alarmHolder.setLabelText(prefs.getString("labelText",""));

    }

    private boolean alarmNotRequired(Context context) {
        SharedPreferences settingsPrefs = context.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
        // Example: trial flag true and master switch unset gives !true || !true = false, so the
        // alarms are scheduled. An unset trial flag defaults to false, which skips them.
        return (!settingsPrefs.getBoolean("proFeaturesTrial", false) || !settingsPrefs.getBoolean("masterAlarmActive", true));
    }

}
