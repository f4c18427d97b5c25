/*
 * A full-screen alarm screen that wakes the device and plays the chosen alarm tone on the alarm
 * stream at a stored volume. It offers snooze and dismiss as on-screen buttons and also as actions
 * on an ongoing notification. onCreate reads the launching intent's extras and the "alarms"
 * preferences, forces the volume and posts the notification. It then starts the tone and a
 * watchdog thread, unless OverWatch already holds a playing tone. The notification actions arrive
 * as broadcasts to the inner receiver. Buttons and actions both lead to snooze or cancelSnooze and
 * then to end. end stops the tone, clears OverWatch, restores the earlier volume, removes the
 * notification and finishes.
 */
package com.jaldalor.shiftcaldev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldalor.shiftcaldev.utils.Utils;

import java.util.Calendar;

@SuppressLint("NewApi")
public class AlarmActivity extends Activity implements View.OnClickListener
{
	Button				stop, snooze;
	TextView			snoozeText, textView;
	MediaPlayer			mp;
	/**
	 * snoozesRemaining comes from the "snoozes" extra, where -1 means none was set.
	 * numberOfSnoozes and snoozeInterval, in minutes, come from preferences.
	 */
	int					numberOfSnoozes, snoozeInterval, initialVolume, snoozesRemaining = 0;
	AudioManager		audioManager;
	Uri					alert, currentAlert;
	String				message = "";
	Intent				original;
	int					volumePercent = 100;
	/**
	 * The same id is used to post the notification and to cancel it in end.
	 */
	int					notificationId = 0xFF;
	/**
	 * Each request code is different, so the notification's PendingIntents stay apart and
	 * FLAG_UPDATE_CURRENT does not merge them.
	 */
	int					REQUEST_CODE_SNOOZE = 0xFE;
	int					REQUEST_CODE_DISMISS = 0xFF;
	int					REQUEST_CODE_OPEN = 0x100;
	Ringtone			ringTone;
	/**
	 * In milliseconds, 1000 * 60 * 15 = 900000. CountThread ends the alarm once the elapsed time
	 * goes past this.
	 */
	long				MAX_ALARM_TIME = 1000 * 60 * 15;  // 15 minutes
	private MyReceiver	myReceiver;
	CountThread			thread;
	NotificationManager	nm;

	/** Called when the activity is first created. */
	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Utils.setOrientation(this);

		Intent intent = getIntent();

		// finish() only schedules the close, so onCreate returns at once rather than start the
		// ringtone.
		boolean cancel = intent.getBooleanExtra("cancel", false);
		if (cancel)
		{
			// just close this..
			finish();
			return;
		}

		String title = intent.getStringExtra("title");  // only present for an event alarm
		String description = intent.getStringExtra("description");  // only present for an event alarm

		// These are the actions of the notification's Snooze and Dismiss buttons. MyReceiver hears
		// them only while this activity has it registered.
		IntentFilter filter = new IntentFilter("com.jaldalor.shiftcal.DISMISS_ALARM");
		filter.addAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");

		myReceiver = new MyReceiver();
		// Registered here, and unregistered in onDestroy.
		registerReceiver(myReceiver, filter);

		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// turn on screen
		getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.alarmlayout);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// This is the alarm volume before setVolume changes it. restoreOriginalVolume puts it
		// back.
		initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

		original = getIntent();
		// -1 marks a ring that arrived without a usable count, and it is replaced by the
		// configured count after loadSettings.
		snoozesRemaining = original.getIntExtra("snoozes", -1);

		textView = (TextView) findViewById(R.id.alarmText);
		snoozeText = (TextView) findViewById(R.id.snoozeLeftText);
		setFinishOnTouchOutside(false);

		stop = (Button) findViewById(R.id.stop);
		stop.setOnClickListener(this);

		snooze = (Button) findViewById(R.id.snooze);
		snooze.setOnClickListener(this);

		// alert must be set before loadSettings, which uses it as the default when no "alarmAlert"
		// tone is stored.
		alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (alert == null)
		{
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		if (alert == null)
		{
			// all failed, use ringtone
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}

		// Settings must be loaded before the volume and the snooze count are used, because both
		// are read from them.
		loadSettings();
		setVolume(volumePercent);

		if (snoozesRemaining == -1)
			snoozesRemaining = numberOfSnoozes;

		// For example, a snooze that carried 1 comes back as 0 after AlarmReceiver decrements it,
		// which hides the button.
		if (snoozesRemaining == 0) snooze.setVisibility(View.GONE);
		boolean isEvent = (title != null);

		// A label alarm shows the "message" preference, or "Wake Up!" if none is stored.
		if (!isEvent) title = message;

		if (isEvent)
			textView.setText(title + "\n" + description);
		else
			textView.setText(title);
		snoozeText.setText("Snoozes Remaining : " + snoozesRemaining);

		// The tone plays from the stored URI, not from alert. Before API 21 it is routed to the
		// alarm stream by stream type, and after that by audio attributes.
		ringTone = RingtoneManager.getRingtone(this, currentAlert);

		if (Build.VERSION.SDK_INT < 21)
		{
			ringTone.setStreamType(AudioManager.STREAM_ALARM);
		}
		else
		{
			AudioAttributes.Builder builder = new AudioAttributes.Builder();
			ringTone.setAudioAttributes(builder.setUsage(AudioAttributes.USAGE_ALARM).build());
		}

		boolean showSnooze = snoozesRemaining > 0;

		createNotification(isEvent, title, description, showSnooze);


		// OverWatch.ringtone holds the one playing tone, so a second instance (e.g. reopened from
		// the notification) reuses it instead of starting another, and restores the volume from
		// before it rang rather than the forced one.
		if (OverWatch.ringtone == null)
		{
			ringTone.play();
			startTiming();
			OverWatch.ringtone = ringTone;
			OverWatch.alarmVolume = initialVolume;
		}
		else
		{
			ringTone = OverWatch.ringtone;
			initialVolume = OverWatch.alarmVolume;
		}
	}

	/**
	 * Builds the ongoing notification with an open intent and a Dismiss action. A Snooze action is
	 * added only when showSnooze is true. Its broadcasts reach MyReceiver.
	 */
	private void createNotification(boolean event, String title, String description, boolean showSnooze)
	{
		Intent dismissButtonIntent = new Intent();
		dismissButtonIntent.setAction("com.jaldalor.shiftcal.DISMISS_ALARM");
		PendingIntent stopAlarmPending = PendingIntent.getBroadcast(this, REQUEST_CODE_DISMISS, dismissButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent snoozeButtonIntent = new Intent();
		snoozeButtonIntent.setAction("com.jaldalor.shiftcal.SNOOZE_BUTTON");
		PendingIntent snoozePending = PendingIntent.getBroadcast(this, REQUEST_CODE_SNOOZE, snoozeButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent openIntent = new Intent(this, AlarmActivity.class);
		openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent openPending = PendingIntent.getActivity(this, REQUEST_CODE_OPEN, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder not = new NotificationCompat.Builder(this);

		if (event)
			not.setSmallIcon(R.drawable.event_notification);
		else
			not.setSmallIcon(R.drawable.alarm_notification);

		not.setContentIntent(openPending);

		if (event)
			not.setContentText(description);
		else
			not.setContentText(title);
		// The notification is ongoing and not auto-cancelled, so it stays until end cancels it by
		// notificationId.
		not.setAutoCancel(false);
		not.setOngoing(true);
		// vibrate and lights, no sound
		not.setDefaults(0x6);

		if (showSnooze) not.addAction(R.drawable.alarm_notification, "Snooze", snoozePending);
		not.addAction(R.drawable.cancel, "Dismiss", stopAlarmPending);
		if (event)
			not.setContentTitle(title);
		else
			not.setContentTitle("Alarm");

		Notification note = not.build();

		nm.notify(notificationId, note);
	}

	/**
	 * Reads the tone, message, volume and snooze settings from the "alarms" preferences. Turning
	 * snooze off forces both the count and the interval to 0. Otherwise they default to 3 snoozes
	 * of 5 minutes.
	 */
	private void loadSettings()
	{
		SharedPreferences settings = getSharedPreferences("alarms", MODE_PRIVATE);
		String uriText = settings.getString("alarmAlert", alert.toString());
		message = settings.getString("message", "Wake Up!");
		currentAlert = Uri.parse(uriText);
		volumePercent = settings.getInt("volume", 100);
		boolean snooze = settings.getBoolean("snooze", true);
		if (!snooze)
		{
			numberOfSnoozes = 0;
			snoozeInterval = 0;
		}
		else
		{
			snoozeInterval = settings.getInt("snoozeInterval", 5);
			numberOfSnoozes = settings.getInt("snoozeNumber", 3);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (myReceiver != null) unregisterReceiver(myReceiver);
	}

	@Override
	public void onBackPressed()
	{
		// the back button is ignored while the alarm is showing
		return;
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
	}

	@Override
	public void onClick(View view)
	{
		// Only the stop and snooze buttons use this listener, and either one finishes the alarm
		// through end.
		if (view == snooze)
		{
			snooze();
		}
		if (view == stop)
		{
			cancelSnooze();
		}
		end();
	}

	/**
	 * PendingIntent matching ignores extras. So this intent, with the same receiver, action and
	 * request code 0x1 as in snooze, finds any pending snooze, and cancelling it stops that snooze
	 * from firing.
	 */
	private void cancelSnooze()
	{
		// create an intent and send to the alarm receiver
		Intent snoozeIntent = new Intent(this, AlarmReceiver.class);
		snoozeIntent.setAction("com.jaldalor.shiftcal.ALARM_SNOOZE");
		PendingIntent pi = PendingIntent.getBroadcast(this, 0x1, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		pi.cancel();
	}

	private void snooze()
	{
		// For example, at 07:00 with a 5-minute interval, the snooze fires at 07:05.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, snoozeInterval);

		Toast.makeText(this, "Alarm Snoozed for " + snoozeInterval + " minutes", Toast.LENGTH_SHORT).show();

		// create an intent and send to the alarm receiver
		Intent snoozeIntent = new Intent(this, AlarmReceiver.class);
		snoozeIntent.setAction("com.jaldalor.shiftcal.ALARM_SNOOZE");
		// Copies "text" from the intent that started this screen, which label alarms may not
		// carry, and an event's title and description, so the snoozed event rings as itself.
		snoozeIntent.putExtra("text", original.getStringExtra("text"));
		snoozeIntent.putExtra("title", original.getStringExtra("title"));
		snoozeIntent.putExtra("description", original.getStringExtra("description"));
		// The count is sent unchanged, and AlarmReceiver.labelAlarm decrements it before reopening
		// this screen. A count of 3 therefore shows 2 on the next ring.
		snoozeIntent.putExtra("snoozes", snoozesRemaining);

		// Request code 0x1 is shared with cancelSnooze. FLAG_UPDATE_CURRENT replaces the extras of
		// a snooze that is already pending.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0x1, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
	}

	/**
	 * Handles the notification's Dismiss and Snooze broadcasts the same way as the on-screen
	 * buttons, and shows a toast on dismiss.
	 */
	class MyReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equalsIgnoreCase("com.jaldalor.shiftcal.DISMISS_ALARM"))
			{
				Toast.makeText(context, "Alarm Dismissed", Toast.LENGTH_SHORT).show();
				cancelSnooze();
				end();
			}
			if (intent.getAction().equalsIgnoreCase("com.jaldalor.shiftcal.SNOOZE_BUTTON"))
			{
				snooze();
				end();
			}
		}
	}


	/**
	 * The order is: stop the tone, free OverWatch so the next alarm starts its own tone, end the
	 * watchdog, restore the volume, remove the notification, then close.
	 */
	private void end()
	{
		ringTone.stop();
		OverWatch.ringtone = null;
		stopTiming();
		restoreOriginalVolume();
		nm.cancel(notificationId);
		finish();
	}

	private void restoreOriginalVolume()
	{
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, initialVolume, 0);
	}

	private void setVolume(int volumePercent)
	{
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// The percentage is scaled to the stream's range and truncated. For example, a maximum of
		// 7 at 50% gives 3.5, which becomes 3.
		float multiplier = maxVolume / 100.0f;
		float desiredVolume = multiplier * volumePercent;
		int vol = (int) desiredVolume;

		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, vol, 0);
	}


	/**
	 * This only clears the flag. The thread notices it after its current one-second sleep.
	 */
	private void stopTiming()
	{
		if (thread != null) thread.stopThread();
		thread = null;
	}

	private void startTiming()
	{
		thread = new CountThread();
		thread.start();
	}

	/**
	 * A watchdog that wakes every second and ends the alarm once it has rung longer than
	 * MAX_ALARM_TIME.
	 */
	public class CountThread extends Thread
	{
		volatile boolean running;

		public void run()
		{
			running = true;
			long started = System.currentTimeMillis();
			long now;
			while (true)
			{
				try
				{
					Thread.sleep(1000);
					// Checking after the sleep means a stop request takes effect within about one
					// second.
					if (!running) return;

					now = System.currentTimeMillis();
					// stop the alarm once it has rung for too long
					if ((now - started) > MAX_ALARM_TIME)
					{
						// end calls stopTiming on this same thread, so the next pass returns.
						end();
					}
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		synchronized void stopThread()
		{
			running = false;
		}
	}

}
