/*
 * A receiver that both schedules the app's alarms and fires them. For an event or label alarm, it
 * first schedules the next alarm of that kind, then opens AlarmActivity. With notifyEvent on, an
 * event posts a plain notification instead. A snooze broadcast only reopens the alarm screen, and
 * SCHEDULE_ALARMS only reschedules. Scheduling reloads settings, and reloads the current calendar
 * file into the holders unless OverWatch.running is set. It then finds the next alarm time and
 * registers it with AlarmManager. Times and texts are kept in AlarmHolder and saved to the
 * "alarms" preferences, with 1 meaning no upcoming alarm.
 */
package com.jaldalor.shiftcaldev;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.NotificationCompat;
import android.text.format.DateFormat;

import com.jaldalor.shiftcaldev.data.AlarmHolder;
import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.data.EventHolder;
import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;
import com.jaldalor.shiftcaldev.data.ShiftHolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;

public class AlarmReceiver extends BroadcastReceiver
{

	final String			TAG	= "MainActivity";
	static final String		SCHEDULE_ALARMS				= "com.jaldalor.shiftcal.SCHEDULE_ALARMS";
	String					problem						= "";
	/**
	 * The calendar file must begin with version byte 0 and a sub-version of 0 or 1.
	 */
	final int				versionRequired			= 0;
	final int				subVersionRequired		= 0;
	/**
	 * loadData sets this from the current slot, and getDir uses it to pick the storage location.
	 */
	boolean					external					= true;
	boolean					notifyEvent					= false;
	int 					snoozesRemaining			= 0;
	boolean					is24hour					= true;
	boolean					masterAlarmActive			= true;
	LabelHolder				labelHolder;
	EventHolder				eventHolder;
	ShiftHolder				shiftHolder;
	DateInfoHolder			dateHolder;
	AlarmHolder				alarmHolder;

	/**
	 * The holders kept here are the ones loadCalendar clears and refills.
	 */
	public AlarmReceiver()
	{
		labelHolder = LabelHolder.getHolder();
		eventHolder = EventHolder.getHolder();
		shiftHolder = ShiftHolder.getHolder();
		dateHolder = DateInfoHolder.getHolder();
		alarmHolder = AlarmHolder.getHolder();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{

		// The next alarm of the same kind is registered before the current one is shown.
		if (intent.getAction().equals("com.jaldalor.shiftcal.EVENT_ALARM"))
		{
			getNextEventAlarm(context);
			eventAlarm(context, intent);
		}
		if (intent.getAction().equals("com.jaldalor.shiftcal.LABEL_ALARM"))
		{
			getNextLabelAlarm(context);
			labelAlarm(context, intent);
		}
		if (intent.getAction().equals("com.jaldalor.shiftcal.ALARM_SNOOZE"))
		{
			labelAlarm(context, intent);
		}
		// Only schedules the next alarms, after a calendar or the alarm settings change.
		if (intent.getAction().equals(SCHEDULE_ALARMS))
		{
			getNextEventAlarm(context);
			getNextLabelAlarm(context);
		}
	}

	/** Asks the receiver to schedule the next label and event alarms without ringing. */
	public static void scheduleAlarms(Context context)
	{
		Intent i = new Intent(context, AlarmReceiver.class);
		i.setAction(SCHEDULE_ALARMS);
		context.sendBroadcast(i);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void getNextLabelAlarm(Context context)
	{
		loadData(context);

		boolean alarmFound = false;
		long now = System.currentTimeMillis();
		Calendar alarmCal = Calendar.getInstance();
		alarmCal.set(Calendar.SECOND, 0);
		alarmCal.set(Calendar.MILLISECOND, 0);
		String text = "";

		// look ahead up to 100 days for the next label with an alarm
		for (int i=0;i<100;i++)
		{
			DateInfo di = dateHolder.get(alarmCal.get(Calendar.YEAR), alarmCal.get(Calendar.MONTH), alarmCal.get(Calendar.DATE));
			LabelData ld = null;
			if (di !=  null)
				ld = labelHolder.findLabelById(di.getLabelId());

			// A day with no date info, or with a label id that does not resolve, is skipped.
			if (ld != null && ld.alarmSet())
			{
				alarmCal.set(Calendar.HOUR_OF_DAY, ld.getAlarmHour());
				alarmCal.set(Calendar.MINUTE, ld.getAlarmMinute());
				if (alarmCal.getTimeInMillis() > now)
				{
					alarmFound = true;
					text = ld.getDescription();
					break;
				}
			}
			alarmCal.add(Calendar.DATE, 1);
		}

		if (alarmFound)
		{
			// The alarm is re-registered only when the found time differs from the stored one.
			if (alarmCal.getTimeInMillis() != alarmHolder.getLabelAlarm())
			{
				alarmHolder.setLabelAlarm(alarmCal.getTimeInMillis());
				alarmHolder.setLabelText(text);


				Intent i = new Intent(context, AlarmReceiver.class);
				i.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
				i.putExtra("text", text);
				// Request code 0 is shared with event alarms, but the action differs, so the two
				// PendingIntents stay separate. cancel clears the earlier alarm before the new one
				// is set.
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pi);

				if (android.os.Build.VERSION.SDK_INT < 21)
				{
					alarmManager.set(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), pi);
				}
				else
				{
					// From API 21 the alarm is set as an alarm clock with no show intent. Older
					// versions use a plain RTC_WAKEUP alarm.
					AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmCal.getTimeInMillis(), null);
					alarmManager.setAlarmClock(alarmClockInfo, pi);
				}

				saveAlarms(context);
			}
		}
		else
		{
			// 1 is stored as the "none found" value, and it is written only when it changes.
			if (alarmHolder.getLabelAlarm() != 1)
			{
				alarmHolder.setLabelAlarm(1);
				saveAlarms(context);
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void getNextEventAlarm(Context context)
	{
		loadData(context);

		StringBuilder name = new StringBuilder();
		StringBuilder description = new StringBuilder();

		long alarmTime = eventHolder.getNextEventAlarm(name, description, is24hour);

		if (alarmTime == 0)
		{
			if (alarmHolder.getEventAlarm() != 1)
			{
				alarmHolder.setEventAlarm(1);
				saveAlarms(context);
			}
			return;
		}

		// This time is already registered, so nothing changes.
		if (alarmTime == alarmHolder.getEventAlarm())
		{
			return;
		}

		alarmHolder.setEventAlarm(alarmTime);
		alarmHolder.setEventText(name.toString());
		alarmHolder.setEventDescription(description.toString());

		Calendar alarmCal = Calendar.getInstance();
		alarmCal.setTimeInMillis(alarmTime);

		// Sent as the "time" extra, which eventAlarm reads.
		long time = eventHolder.getEventStartTime();

		Intent i = new Intent(context, AlarmReceiver.class);
		i.setAction("com.jaldalor.shiftcal.EVENT_ALARM");
		i.putExtra("title", name.toString());
		i.putExtra("description", description.toString());
		i.putExtra("time", time);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pi);
		if (android.os.Build.VERSION.SDK_INT < 21)
		{
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), pi);
		}
		else
		{
			AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmCal.getTimeInMillis(), null);
			alarmManager.setAlarmClock(alarmClockInfo, pi);
		}

		saveAlarms(context);
	}

	/**
	 * Nothing shows when the master alarm switch is off. A first ring has no "snoozes" extra, so 0
	 * - 1 gives -1, which AlarmActivity reads as "use the configured count".
	 */
	private void labelAlarm(Context context, Intent intent)
	{
		if (!masterAlarmActive) return;

		String text = intent.getStringExtra("text");
		snoozesRemaining = intent.getIntExtra("snoozes", 0);
		snoozesRemaining--;

		Intent i = new Intent(context, AlarmActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("snoozes", snoozesRemaining);
		// A snoozed event carries its title and description; a label alarm has none.
		i.putExtra("title", intent.getStringExtra("title"));
		i.putExtra("description", intent.getStringExtra("description"));
		context.startActivity(i);
	}


	private void eventAlarm(Context context, Intent intent)
	{
		// getNextEventAlarm puts no "id" extra, so alarms it schedules use 0 here as the
		// notification id.
		int id = intent.getIntExtra("id", 0);
		String title = intent.getStringExtra("title");
		String description = intent.getStringExtra("description");
		long time = intent.getLongExtra("time", System.currentTimeMillis());
		snoozesRemaining = intent.getIntExtra("snoozes", 0);
		snoozesRemaining--;

		// With notifyEvent on, the event gets an auto-cancelling notification with default sound,
		// vibration and lights that opens MainActivity, and no alarm screen opens.
		if (notifyEvent)
		{
			Intent i = new Intent(context, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

			if (title == null) title = "No data";

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.Builder not = new NotificationCompat.Builder(context);
			not.setSmallIcon(R.drawable.event_notification);
			not.setContentIntent(pi);
			not.setContentText(description);
			not.setAutoCancel(true);
			not.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
			not.setContentTitle(title);

			Notification note = not.build();

			nm.notify(id, note);
		}
		else
		{
			Intent i = new Intent(context, AlarmActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("title", title);
			i.putExtra("description", description);
			i.putExtra("snoozes", snoozesRemaining);
			context.startActivity(i);

		}
	}

	/**
	 * Settings are refreshed on every call. While OverWatch.running is set, the calendar is not
	 * reloaded and the holders are left as they are.
	 */
	private void loadData(Context context)
	{
		is24hour = DateFormat.is24HourFormat(context);
		SharedPreferences settings = context.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
		notifyEvent = settings.getBoolean("notifyEvent", false);
		masterAlarmActive = settings.getBoolean("masterAlarmActive", true);

		if (OverWatch.running) return;

		String currentFile = settings.getString("currentFile", "default.shft");
		// A cloud slot is read from internal storage, as the widget reads it.
		int currentSlot = settings.getInt("currentSlot", 0);
		// A slot of 0 or less reads the named file from external storage. Slot n reads "cloud" + n
		// + ".shft" from internal files, so slot 2 gives cloud2.shft.
		external = currentSlot <= 0;
		if (!external) currentFile = "cloud" + currentSlot + ".shft";

		loadCalendar(context, currentFile);

	}

	/**
	 * Holders are cleared first, so a failed read leaves them empty or partly filled. The gzip
	 * stream holds a two-byte header, then labels, date info, events and shifts in that order.
	 * problem names the stage being read.
	 */
	private boolean loadCalendar(Context context, String fileName)
	{
		File dir = null;
		dir = getDir(context);
		problem = "";
		FileInputStream fin = null;
		DataInputStream din = null;

		try
		{
			labelHolder.clear();
			eventHolder.clear();
			shiftHolder.clear();
			dateHolder.clear();

			dir = new File(dir, fileName);
			fin = new FileInputStream(dir);
			GZIPInputStream gzin = new GZIPInputStream(fin, 65536);
			problem = "Labels";
			din = new DataInputStream(gzin);

			// read returns -1 at end of stream, so an empty stream fails the version check.
			int version = din.read();
			int subVersion = din.read();
			if (version != versionRequired || subVersion < 0 || subVersion > 1)
			{
				return false;
			}

			labelHolder.loadData(din);

			problem = "dateInfo";
			dateHolder.loadData(din);

			problem = "events";
			// Only the events section depends on the sub-version.
			eventHolder.loadData(din, subVersion);

			problem = "shifts";
			shiftHolder.loadData(din);

			din.close();
			return true;

		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		catch (IOException e1)
		{
			return false;
		}
		finally
		{
			// Closing din also closes the streams it wraps. fin is closed directly only when din
			// was never created.
			try
			{
				if (din != null) din.close();
				else if (fin != null) fin.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Saves the AlarmHolder times and texts to the "alarms" preferences. commit writes them before
	 * returning.
	 */
	private void saveAlarms(Context context)
	{

		SharedPreferences settings = context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();

		edit.putLong("eventAlarm", alarmHolder.getEventAlarm());
		edit.putString("eventText", alarmHolder.getEventText());
		edit.putString("eventDescription", alarmHolder.getEventDescription());
		edit.putLong("labelAlarm", alarmHolder.getLabelAlarm());
		edit.putString("labelText", alarmHolder.getLabelText());

		edit.commit();

	}

	/**
	 * Returns null when external storage is needed but not mounted. The ShiftWorkCalendars folder
	 * is created if it is missing.
	 */
	private File getDir(Context context)
	{
		File dir;
		File mainDir;

		if ((external) && (!isExternalStorageWritable())) return null;

		if (external)
			mainDir = Environment.getExternalStorageDirectory();
		else
			mainDir = context.getFilesDir();

		if (external)
		{
			dir = new File(mainDir, "ShiftWorkCalendars");
			dir.mkdir();
		}
		else
		{
			dir = mainDir;
		}

		return dir;
	}

	public boolean isExternalStorageWritable()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		return false;
	}
}
