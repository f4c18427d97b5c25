/*
 * Screen for editing the alarm preferences: tone, message, snooze on/off with its interval and
 * count, and alarm volume. onCreate binds the views, reads the "alarms" preferences into fields,
 * and loads those fields into the widgets. Listener callbacks then update the fields as the user
 * edits. saveSettings writes the fields and the two snooze text boxes back to the same
 * preferences, either on accept (which also returns RESULT_OK) or before a test broadcast from the
 * trigger button. The volume slider changes the device's alarm stream volume at once, not only on
 * save.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.jaldalor.shiftcaldev.utils.Utils;

public class AlarmSettings extends Activity implements View.OnClickListener,

    CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnFocusChangeListener {

    ImageButton accept;
    ImageButton cancel;
    EditText editIntervalSnoozes;
    EditText editNumberSnoozes;

    boolean snooze;
    int snoozeInterval;
    Switch snoozeSwitch;
    EditText message;

    TextView currentAlarm;
    TextView volPer;

    SeekBar seekBar;
    AudioManager audioManager;

    int numberOfSnoozes;

    Uri defaultAlert;
    Uri currentAlert;
    Button trigger;
    LinearLayout snoozeLayout;

    /**
     * Percent of the alarm stream's maximum volume. It is at least 15 when set from the slider,
     * because progress is offset by 15, and loadSettings replaces this initial 100 with the stored
     * value.
     */
    int volumePercent = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_settings);

        Utils.setOrientation(this);


        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        seekBar = (SeekBar)findViewById(R.id.alarmVolume);
        volPer = (TextView)findViewById(R.id.volumeText);
        snoozeLayout = (LinearLayout)findViewById(R.id.snoozeLayout);
        editIntervalSnoozes = (EditText)findViewById(R.id.alarmSnoozeInterval);
        editNumberSnoozes = (EditText)findViewById(R.id.alarmSnoozeTimes);
        snoozeSwitch = (Switch) findViewById(R.id.alarmSnooze);
        snoozeSwitch.setOnCheckedChangeListener(this);



        message = (EditText)findViewById(R.id.alarmMessage);
        message.requestFocus();

        // Must be set before loadSettings, which falls back to this URI's string when no tone has
        // been stored.
        defaultAlert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        // Runs after message is bound and defaultAlert is set, since it writes into the message
        // box and reads defaultAlert.
        loadSettings();

        volPer.setText("Volume " + volumePercent + "%");
        // the seek bar starts at 15% volume
        seekBar.setProgress(volumePercent - 15);
        // Applies the stored percentage to the device alarm stream as soon as the screen opens.
        setVolume(volumePercent);

        seekBar.setOnSeekBarChangeListener(this);




        if (snooze){
            snoozeLayout.setVisibility(LinearLayout.VISIBLE);
        } else{
            snoozeLayout.setVisibility(LinearLayout.GONE);
        }
        editIntervalSnoozes.setText(""+ snoozeInterval);
        editNumberSnoozes.setText("" + numberOfSnoozes);
        snoozeSwitch.setChecked(snooze);

        accept = (ImageButton)findViewById(R.id.alarmAccept);
        accept.setOnClickListener(this);

        cancel = (ImageButton)findViewById(R.id.alarmCancel);
        cancel.setOnClickListener(this);

        currentAlarm = (TextView)findViewById(R.id.alarmCurrent);
        currentAlarm.setOnClickListener(this);
        currentAlarm.setText(getTitleFromUri(currentAlert));
        // Opening the picker on focus as well as on click means that moving focus to the tone
        // field also launches the picker.
        currentAlarm.setOnFocusChangeListener(this);

        trigger = (Button)findViewById(R.id.alarmTrigger);
        trigger.setOnClickListener(this);

    }

    /**
     * Defaults apply when nothing is stored: the system default alarm tone, "Wake Up!", snooze on,
     * interval 5, count 3, volume 100.
     */
    private void loadSettings(){
        SharedPreferences prefs = getSharedPreferences("alarms", Context.MODE_PRIVATE);
        String alert = prefs.getString("alarmAlert",defaultAlert.toString());
        String mess = prefs.getString("message","Wake Up!");
        message.setText(mess);
        snooze = prefs.getBoolean("snooze",true);
        snoozeInterval = prefs.getInt("snoozeInterval", 5);
        numberOfSnoozes = prefs.getInt("snoozeNumber",3);
        volumePercent = prefs.getInt("volume", 100);
        currentAlert = Uri.parse(alert);
    }

    private void saveSettings(){
        SharedPreferences prefs = getSharedPreferences("alarms", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("alarmAlert",currentAlert.toString());
        editor.putString("message", message.getText().toString());
        editor.putBoolean("snooze", snooze);
        editor.putInt("volume", volumePercent);
        // Blank snooze boxes are filled with the defaults 5 and 3, so parseInt below has a number
        // to read and the box shows the value actually saved.
        if (editIntervalSnoozes.getText().toString().equals("")){
            editIntervalSnoozes.setText("5");
        }
        if (editNumberSnoozes.getText().toString().equals("")){
            editNumberSnoozes.setText("3");
        }

        editor.putInt("snoozeInterval", Integer.parseInt(editIntervalSnoozes.getText().toString()));
        editor.putInt("snoozeNumber", Integer.parseInt(editNumberSnoozes.getText().toString()));
        // commit writes synchronously, so the values are stored before onClick sends the trigger
        // broadcast that follows saveSettings.
        editor.commit();
    }



    @Override
    public void onClick(View v) {
        // Saves first so the test alarm uses what is on screen, then broadcasts the label-alarm
        // action to AlarmReceiver with the trigger extra set to true.
        if (v == trigger){
            saveSettings();
            Intent i = new Intent(this, AlarmReceiver.class);
            i.setAction("com.jaldalor.shiftcal.LABEL_ALARM");
            i.putExtra("trigger", true);
            sendBroadcast(i);
        }else if (v == currentAlarm ){
            Intent i = new Intent();
            i.setAction( RingtoneManager.ACTION_RINGTONE_PICKER );

            i.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM );
            i.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true );
            i.putExtra( RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Alarm" );

            i.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentAlert );
            // Request code 100 is the one onActivityResult checks for.
            startActivityForResult(i, 100);
        }else{
            // Cancel finishes without saving the fields. The volume change has already been
            // applied to the stream and stays in effect, but it is not stored.
            if (v == cancel){
                finish();
            }
            if (v == accept){
                saveSettings();
                setResult(RESULT_OK);
                finish();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100){
            if (resultCode == RESULT_OK){
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null picked URI leaves the current tone and its title unchanged.
                if (uri != null)
                {
                    currentAlert = uri;
                    currentAlarm.setText(getTitleFromUri(currentAlert));
                }
            }

        }

    }

    private String getTitleFromUri(Uri uri){
        Ringtone ringtone = RingtoneManager.getRingtone(this,uri);
        return ringtone.getTitle(this);
    }



    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == snoozeSwitch){
            snooze = isChecked;
            if (snooze){
                snoozeLayout.setVisibility(LinearLayout.VISIBLE);
            }else {
                snoozeLayout.setVisibility(LinearLayout.GONE);
            }
        }
    }

    @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Progress 0 maps to 15%; for example, progress 40 gives 55%. onCreate set the
                // slider with the same offset, so the two stay in step.
                volumePercent = progress + 15;
                setVolume(volumePercent);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    private void setVolume(int volumePercent){
        final int streamType = AudioManager.STREAM_ALARM;
        final int STREAM_ALARM_MAX_VOL = audioManager.getStreamMaxVolume(streamType);
        // Example: with a stream maximum of 7 and 55%, 7 / 100 * 55 = 3.85, which the int cast
        // below truncates to 3.
        float newVol = STREAM_ALARM_MAX_VOL / 100F * volumePercent;
        audioManager.setStreamVolume(streamType, (int) newVol, 0);
        audioManager.getStreamVolume(streamType);
        volPer.setText("Volume "+ volumePercent + "%");
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus){
            // Only the tone field reacts to focus, reusing the same picker launch as a click.
            if (v == currentAlarm){
                onClick(currentAlarm);
            }

        }
    }
}
