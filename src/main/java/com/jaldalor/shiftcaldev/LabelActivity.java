/*
 * Lets the user edit the shift Labels (name, description, colour, start, finish, alarm and hours
 * times, and alarm flag) on a working copy, then either commit it to the shared LabelHolder or
 * discard it. onCreate seeds three defaults if the shared holder is empty and copies it into
 * tempLabelHolder. The LabelPickerVertical reports scroll and selection events through labelEvent,
 * and event 6 sets usingLabel, which every editing handler then writes to. The time fields open a
 * TimePickerDialog whose single shared listener uses timeLaunched to know which field to update.
 * Deleting a label changes the shared calendar data at once, not on Done.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;
import com.jaldalor.shiftcaldev.data.Shift;
import com.jaldalor.shiftcaldev.data.ShiftHolder;
import com.jaldalor.shiftcaldev.utils.Utils;
import com.jaldalor.shiftcaldev.views.BaseColour;
import com.jaldalor.shiftcaldev.views.ColourPicker;
import com.jaldalor.shiftcaldev.views.LabelPickerVertical;
import com.jaldalor.shiftcaldev.views.VerticalScroller;

import java.util.Random;

/**
 * Acts as the listener for every widget it owns, so each callback dispatches by comparing its View
 * argument with the stored widget fields.
 */
public class LabelActivity extends Activity implements TextView.OnEditorActionListener,
        SeekBar.OnSeekBarChangeListener, ColourPicker.OnNewColourListener, BaseColour.OnNewBaseListener,
        View.OnFocusChangeListener, View.OnClickListener, ViewTreeObserver.OnScrollChangedListener,
        View.OnLongClickListener, LabelPickerVertical.LabelEventListener {

    /**
     * One listener is shared by all time pickers, so timePick must set timeLaunched before showing
     * a dialog or the result lands in the wrong field.
     */
    TimePickerDialog.OnTimeSetListener timeListener;
    TextView timeLaunched;

    /**
     * Adding is refused with a toast once tempLabelHolder.getCount() reaches 50.
     */
    static final int LABEL_LIMIT = 50;
    boolean proFeaturesActivated = false;

    boolean is24hour = true;
    /**
     * Set only when a delete is confirmed; Cancel then reports RESULT_OK because the deletion has
     * already altered the shared date and shift holders.
     */
    boolean changesMade = false;

    /**
     * Tracks which of showFirst and showSecond the next time-button press hides; it starts false,
     * so the first press hides showSecond and shows showFirst.
     */
    boolean first = false;

    boolean memoryCritical = false;

    /**
     * Scratch variable for the delete loop over dateInfoHolder.
     */
    DateInfo dateInfo;
    DateInfoHolder dateInfoHolder = DateInfoHolder.getHolder(); // Used for
    // delete actions

    Shift shift;
    ShiftHolder shiftHolder = ShiftHolder.getHolder(); // Used for delete
    // actions

    ColourPicker colourPicker;
    SeekBar seekBar;
    BaseColour baseColour;
    TextView startTime, hours, finishTime, alarmTime;
    /**
     * Label currently loaded into the editors; it is assigned only by labelEvent event 6, so
     * handlers that read it rely on a selection having happened first.
     */
    LabelData usingLabel;

    LabelPickerVertical labelViewer;
    /**
     * Working copy edited by this screen; mainLabelHolder is the shared holder, written only when
     * Done is pressed.
     */
    LabelHolder tempLabelHolder;
    LabelHolder mainLabelHolder;
    EditText labelEdit, descEdit;

    VerticalScroller scrollView;

    LinearLayout showFirst, showSecond;

    ImageButton time, alarm, done, cancel, addLabel, deleteLabel;

    Animation appear, disappear;

    /**
     * Clears the destination, then appends from's labels in the same index order, so afterwards
     * to.getCount() equals from.getCount(). It is used in both directions: shared to working copy
     * on start, working copy to shared on Done.
     */
    private void copyLabels(LabelHolder from, LabelHolder to) {
        // Clear any existing Labels within the holder being used
        to.clear();

        int size = from.getCount();
        for (int i = 0; i < size; i++) {

            LabelData tempLabelData = new LabelData();
            tempLabelData = from.copyLabel(i);
            to.addLabel(tempLabelData); // Add each of the Labels within the
            // holder to an existing Holder
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setOrientation(this);

        setContentView(R.layout.label);

        Intent intent = getIntent();

        // Without the "pro" extra the time button is hidden below, so the panel toggle cannot be
        // reached.
        proFeaturesActivated = intent.getBooleanExtra("pro", false);
        is24hour = intent.getBooleanExtra("is24hour", true);

        appear = AnimationUtils.loadAnimation(this, R.anim.appear);
        disappear = AnimationUtils.loadAnimation(this, R.anim.disappear);

        tempLabelHolder = new LabelHolder();
        mainLabelHolder = LabelHolder.getHolder();

        // Seeds Days, Nights and Off with ids 1 to 3 when the shared holder is empty, so the
        // editor never opens with nothing to select.
        if (mainLabelHolder.getCount() == 0) {

            for (int i = 0; i < 3; i++) {
                LabelData l = new LabelData();
                l.setId(i + 1);

                if (i == 0) {
                    l.setLabel("Days");
                    l.setDescription("Day Shift");
                    l.setColour(Color.rgb(100, 100, 255));
                    l.setStartTime(8, 0);
                    l.setFinishTime(20, 0);
                    l.setAlarmTime(7, 00);
                    l.setAlarm(false);
                    l.setHours(12, 00);
                }

                if (i == 1) {
                    l.setLabel("Nights");
                    l.setDescription("Night Shift");
                    l.setColour(Color.RED);
                    l.setStartTime(20, 0);
                    l.setFinishTime(8, 0);
                    l.setAlarmTime(19, 00);
                    l.setAlarm(false);
                    l.setHours(12, 00);
                }

                if (i == 2) {
                    l.setLabel("Off");
                    l.setDescription("Off");
                    l.setColour(Color.GREEN);
                    l.setStartTime(0, 0);
                    l.setFinishTime(0, 0);
                    l.setAlarmTime(0, 00);
                    l.setAlarm(false);
                    l.setHours(0, 00);
                }

                mainLabelHolder.addLabel(l);
            }
        }

        // All edits go to this copy; Cancel drops it, leaving the shared holder as it was apart
        // from deletions.
        copyLabels(mainLabelHolder, tempLabelHolder);

        timeListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // The hours field holds a duration, so it is always shown in 24-hour form whatever
                // is24hour says.
                if (timeLaunched == hours) {
                    timeLaunched.setText(getTimeText(hourOfDay, minute, true));
                } else {
                    timeLaunched.setText(getTimeText(hourOfDay, minute, is24hour));
                }

                if (timeLaunched == startTime) {
                    usingLabel.setStartTime(hourOfDay, minute);
                    // Sets the alarm one hour before the new start, clamped at hour 0: a 09:30
                    // start gives a 08:30 alarm, while a 00:30 start gives 00:30. The decrement
                    // comes after setStartTime, so the start itself keeps the picked hour.
                    if (--hourOfDay < 0) {
                        hourOfDay = 0;
                    }
                    usingLabel.setAlarmTime(hourOfDay, minute);
                    alarmTime.setText(getTimeText(hourOfDay, minute, is24hour));

                    // Re-derives the duration from start and finish and refreshes the hours field,
                    // overwriting any hours value that was set by hand.
                    usingLabel.calculateHours();

                    hours.setText(getTimeText(usingLabel.getHour(),
                            usingLabel.getMinute(), true));
                }

                if (timeLaunched == finishTime) {
                    usingLabel.setFinishTime(hourOfDay, minute);

                    usingLabel.calculateHours();

                    hours.setText(getTimeText(usingLabel.getHour(),
                            usingLabel.getMinute(), true));
                }
                if (timeLaunched == alarmTime) {
                    usingLabel.setAlarmTime(hourOfDay, minute);
                }

                // An hours value picked by hand is stored as it is and stays until start or finish
                // is changed again.
                if (timeLaunched == hours) {
                    usingLabel.setHours(hourOfDay, minute);
                }
            }
        };

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        baseColour = (BaseColour) findViewById(R.id.baseColour);
        baseColour.setOnNewBaseListener(this);

        colourPicker = (ColourPicker) findViewById(R.id.colourPicker);
        colourPicker.setOnNewColourListener(this);

        finishTime = (TextView) findViewById(R.id.finishTime);
        finishTime.setOnFocusChangeListener(this);
        finishTime.setOnClickListener(this);

        startTime = (TextView) findViewById(R.id.startTime);
        startTime.setOnFocusChangeListener(this);
        startTime.setOnClickListener(this);

        alarmTime = (TextView) findViewById(R.id.alarm);
        alarmTime.setOnFocusChangeListener(this);
        alarmTime.setOnClickListener(this);

        hours = (TextView) findViewById(R.id.hours);
        hours.setOnFocusChangeListener(this);
        hours.setOnClickListener(this);

        labelViewer = (LabelPickerVertical) findViewById(R.id.labelViewer);
        labelViewer.setOnLongClickListener(this);
        labelViewer.setLabelEventListener(this);

        scrollView = (VerticalScroller) findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

        showFirst = (LinearLayout) findViewById(R.id.showFirst);
        showSecond = (LinearLayout) findViewById(R.id.showSecond);

        time = (ImageButton) findViewById(R.id.menu);
        alarm = (ImageButton) findViewById(R.id.button1);

        done = (ImageButton) findViewById(R.id.done);
        done.setOnClickListener(this);
        cancel = (ImageButton) findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        time.setOnClickListener(this);
        alarm.setOnClickListener(this);

        // Hides the button that swaps between the showFirst and showSecond panels.
        if (!proFeaturesActivated) {
            time.setVisibility(View.GONE);
        }

        addLabel = (ImageButton) findViewById(R.id.add);
        addLabel.setOnClickListener(this);

        labelEdit = (EditText) findViewById(R.id.labelEdit);
        labelEdit.setOnEditorActionListener(this);
        labelEdit.setOnFocusChangeListener(this);

        descEdit = (EditText) findViewById(R.id.descEdit);
        descEdit.setOnEditorActionListener(this);
        descEdit.setOnFocusChangeListener(this);

        deleteLabel = (ImageButton) findViewById(R.id.discard);
        deleteLabel.setOnClickListener(this);

        // Hands the working copy to the picker; selections then come back as labelEvent event 6
        // with the label's id.
        labelViewer.useData(tempLabelHolder);
    }

    /**
     * Returns an opaque colour with one randomly chosen channel at 255 and the other two random in
     * 0..254 (nextInt's bound is exclusive), so a new label is never dark. For example, fullChannel=1,
     * c1=40, c2=200 gives rgb(40,255,200).
     */
    private int brightColour(Random rand) {
        int c1 = rand.nextInt(255);
        int c2 = rand.nextInt(255);

        // Picks which channel (red, green or blue) is kept at full strength
        int fullChannel = rand.nextInt(3);

        return fullChannel == 0 ? Color.argb(255, 255, c1, c2) : fullChannel == 1 ? Color.argb(255,
                c1, 255, c2) : Color.argb(255, c1, c2, 255);
    }

    public void onScrollChanged() {

    }

    /**
     * Freezes scrolling on a long press, and labelEvent event 1 turns it back on. Returning false
     * leaves the press unconsumed.
     */
    public boolean onLongClick(View v) {
        scrollView.setScrollable(false);
        return false;
    }

    /**
     * Event codes from the picker: 0 and 1 lock and unlock scrolling, 3 jumps to the bottom, 4 and
     * 5 move 10 pixels down and up, and 6 selects the label with id selId. Other codes, and the
     * selected index, are ignored here.
     */
    public void labelEvent(int event, int selected, int selId) {
        if (event == LabelPickerVertical.LABEL_DROPPED) {
            scrollView.setScrollable(true);
        }

        if (event == LabelPickerVertical.LABEL_HELD) {
            scrollView.setScrollable(false);
        }

        if (event == LabelPickerVertical.SCROLL_BOTTOM) {
            // Scrolls to the bottom of the content.
            scrollView.fullScroll(View.FOCUS_DOWN);
        }

        if (event == LabelPickerVertical.SCROLL_DOWN) {
            scrollView.scrollBy(0, 10);
        }

        if (event == LabelPickerVertical.SCROLL_UP) {
            scrollView.scrollBy(0, -10);
        }

        if (event == LabelPickerVertical.LABEL_SELECTED) {
            usingLabel = tempLabelHolder.findLabelById(selId);

            labelEdit.setText(usingLabel.getLabel());
            // Puts the cursor after the loaded text.
            labelEdit.setSelection(labelEdit.getText().toString().length());

            descEdit.setText(usingLabel.getDescription());
            descEdit.setSelection(descEdit.getText().toString().length());

            // Picks the base channel from the strongest component, so (255,100,100) gives base 0
            // and progress 255. A tie for the top channel, such as (200,200,50), matches no branch
            // and leaves the base and seekbar as they were. An all-equal grey selects base 3
            // without moving the seekbar. When setProgress changes the value, onProgressChanged
            // fires and passes it on to colourPicker.setI.
            int col = usingLabel.getColour();

            int r = Color.red(col);
            int g = Color.green(col);
            int b = Color.blue(col);

            if (r > g && r > b) {
                baseColour.setBase(0);
                seekBar.setProgress(r);
            }

            if (g > r && g > b) {
                baseColour.setBase(1);
                seekBar.setProgress(g);
            }

            if (b > r && b > g) {
                baseColour.setBase(2);
                seekBar.setProgress(b);
            }

            if (r == g && g == b && r == b) {
                baseColour.setBase(3);
            }

            startTime.setText(getTimeText(usingLabel.getStartHour(),
                    usingLabel.getStartMinute(), is24hour));
            finishTime.setText(getTimeText(usingLabel.getFinishHour(),
                    usingLabel.getFinishMinute(), is24hour));
            hours.setText(getTimeText(usingLabel.getHour(),
                    usingLabel.getMinute(), true));
            alarmTime.setText(getTimeText(usingLabel.getAlarmHour(),
                    usingLabel.getAlarmMinute(), is24hour));

            // A green tint on the alarm button marks an enabled alarm; a null filter removes the
            // tint.
            if (!usingLabel.alarmSet()) {
                alarm.setColorFilter(null);
            } else
            {
                alarm.setColorFilter(Color.argb(255, 0, 255 , 0));
            }
        }
    }

    public void onClick(View v) {

        // Discards the working copy. Deletions already applied to the shared calendar data are
        // reported as RESULT_OK.
        if (v == cancel) {
            tempLabelHolder = null;

            if (changesMade) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }

            finish();
        }

        if (v == done) {
            // Commits the working copy, replacing every label in the shared holder.
            copyLabels(tempLabelHolder, mainLabelHolder);

            tempLabelHolder = null;

            setResult(RESULT_OK);
            finish();
        }

        if (v == addLabel) {
            // Ignored while the picker reports busy; deletes and colour changes are ignored in the
            // same way.
            if (labelViewer.busy()) {
                return;
            }

            // Cap on the number of Labels
            if (tempLabelHolder.getCount() >= LABEL_LIMIT) {
                Toast.makeText(this, "Too many", Toast.LENGTH_SHORT).show();
                return;
            }

            Random rand = new Random();

            // A new label starts with a fresh id, a random bright colour, empty text and all times
            // at zero, and the picker is given the same id and colour.
            int id = tempLabelHolder.getNextAvailableId();

            int col = brightColour(rand);

            LabelData l = new LabelData();
            l.setId(id);
            l.setLabel("");
            l.setDescription("");
            l.setColour(col);
            l.setStartTime(0, 0);
            l.setFinishTime(0, 0);
            l.setHours(0, 0);
            l.setAlarmTime(0, 0);
            l.setAlarm(false);

            tempLabelHolder.addLabel(l);

            labelViewer.createNewLabel(id, col, "");
        }

        if (v == deleteLabel) {

            // At least one label must always remain.
            if (tempLabelHolder.getSize() <= 1) {
                Toast.makeText(this, "Cannot delete anymore Labels",
                        Toast.LENGTH_SHORT).show();

                return;
            }

            if (labelViewer.busy()) {
                return;
            }
            // The label is removed only through positiveListener, after OK is pressed; the dialog
            // title names usingLabel.
            String alertTitle = "Delete this Label - " + usingLabel.getLabel()
                    + "?";
            String alertMessage = "This will remove all instances of this label from the calendar"
                    + "\n\n" + "This action cannot be undone";

            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
                    alertTitle).setMessage(alertMessage).setNegativeButton(
                    android.R.string.cancel, null).setPositiveButton(
                    android.R.string.ok, positiveListener).create();

            alertDialog.show();
            return;
        }

        if (v == finishTime) {
            timePick(finishTime, is24hour);
        }

        if (v == startTime) {
            timePick(startTime, is24hour);
        }

        if (v == hours) {
            timePick(hours, true);
        }

        if (v == alarmTime) {
            timePick(alarmTime, is24hour);
        }

        // Toggles usingLabel's alarm flag and the button tint together, so the tint always matches
        // the stored flag.
        if (v == alarm) {
            boolean alarmSet = usingLabel.alarmSet();

            if (alarmSet) {
                alarm.setColorFilter(null);
            } else {
                alarm.setColorFilter(Color.argb(255, 0, 255 , 0));
            }

            if (!alarmSet) {
                alarmSet = true;
            } else {
                alarmSet = false;
            }

            usingLabel.setAlarm(alarmSet);
        }

        // Swaps the visible panel using the appear and disappear animations, and flips first on
        // each press.
        if (v == time) {

            if (first) {
                showFirst.startAnimation(disappear);
                showFirst.setVisibility(View.GONE);
                showSecond.startAnimation(appear);
                showSecond.setVisibility(View.VISIBLE);
            } else {
                showSecond.startAnimation(disappear);
                showSecond.setVisibility(View.GONE);
                showFirst.startAnimation(appear);
                showFirst.setVisibility(View.VISIBLE);
            }

            first = !first;
        }
    }

    /**
     * Parses text produced by getTimeText back into {hour, minute} in 24-hour form, reading fixed
     * positions 0-1 and 3-4. For example, "01:30 PM" gives {13, 30}, "12:15 AM" gives {0, 15}, and
     * "12:15 PM" stays {12, 15}. Text without a colon returns {0, 0}.
     */
    int[] getTimeFromString(String s) {

        String hour, minute;

        int result[] = new int[2];

        if (s.contains(":")) {
            hour = s.substring(0, 2);
            minute = s.substring(3, 5);

            result[0] = Integer.parseInt(hour);

            if (s.contains("PM") && result[0] < 12) {
                result[0] += 12;
            }

            if (s.contains("AM") && result[0] == 12) {
                result[0] = 0;
            }

            result[1] = Integer.parseInt(minute);
        }

        return result;
    }

    /**
     * Opens a picker preset to the field's current value; the shared timeListener routes the
     * result through timeLaunched.
     */
    void timePick(TextView v, boolean is24hour) {
        timeLaunched = v;

        int[] results = getTimeFromString(v.getText().toString());

        TimePickerDialog timePicker = new TimePickerDialog(this, timeListener,
                results[0], results[1], is24hour);

        timePicker.setTitle("Select Time");
        timePicker.show();
    }

    /**
     * Runs only after OK in the delete dialog. Besides removing the label from the working copy
     * and the picker, it sets that label id to 0 on every DateInfo that uses it and removes it
     * from every Shift in the shared holders, which Cancel does not undo.
     */
    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialoginterface, int i) {

            changesMade = true;

            int labelId = usingLabel.getId();

            tempLabelHolder.remove(usingLabel);

            labelViewer.removeLabel();

            // Reuses the click parameter i as the loop counter; null entries in either holder are
            // skipped.
            for (i = 0; i < dateInfoHolder.size(); i++) {
                dateInfo = dateInfoHolder.get(i);

                if (dateInfo != null) {
                    if (dateInfo.getLabelId() == labelId) {
                        dateInfo.setLabelId(0);
                    }
                }
            }

            for (i = 0; i < shiftHolder.getCount(); i++) {
                shift = shiftHolder.getShift(i);

                if (shift != null) {
                    shift.removeLabel(labelId);
                }
            }
        }
    };

    /**
     * Label text is committed when labelEdit loses focus. Gaining focus on a time field opens its
     * picker, so focus from the keyboard acts like a click.
     */
    public void onFocusChange(View v, boolean hasFocus) {

        if (!hasFocus) {

            if (v == labelEdit) {
                usingLabel.setLabel(labelEdit.getText().toString());
                labelViewer.setLabelText(labelEdit.getText().toString());
            }

        } else {
            if (v == labelEdit || v == descEdit) {
                EditText edit = (EditText) v;
                edit.setSelection(edit.getText().toString().length());
            } else {

                if (v != labelEdit) {
                    TextView t = (TextView) v;

                    if (t == hours) {
                        timePick(t, true);
                    } else {
                        timePick(t, is24hour);
                    }
                }
            }
        }

    }

    /**
     * Passes the base chosen in BaseColour on to the colour picker.
     */
    public void newBase(int base) {
        colourPicker.setBase(base);
    }

    /**
     * Applies a picked colour to both the picker and usingLabel. While the picker is busy the
     * change is dropped.
     */
    public void newColour(int red, int green, int blue) {

        if (labelViewer.busy()) {
            return;
        }

        labelViewer.setColour(Color.argb(255, red, green, blue));

        usingLabel.setColour(red, green, blue);
    }

    /**
     * The seekbar position feeds colourPicker.setI, whether the change comes from the user or from
     * setProgress in labelEvent.
     */
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        colourPicker.setBaseValue(progress);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * NEXT commits the field's text as the label name. DONE sets the description and falls back to
     * the label name when the field is empty, so label "Days" with a blank description gets the
     * description "Days". Returning false lets the keyboard's default action still run.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_NEXT) {

            usingLabel.setLabel(v.getText().toString());
            labelViewer.setLabelText(v.getText().toString());
        }

        if (actionId == EditorInfo.IME_ACTION_DONE) {

            if (v.getText().toString().isEmpty()) {
                usingLabel.setDescription(labelEdit.getText().toString());
                descEdit.setText(labelEdit.getText().toString());
            } else {
                usingLabel.setDescription(v.getText().toString());
            }
        }

        return false;
    }

    /**
     * Formats two-digit hh:mm and adds AM or PM when not in 24-hour form: hour 0 becomes "12:xx
     * AM", 12 stays "12:xx PM", and 20:05 becomes "08:05 PM". The output matches the fixed
     * positions that getTimeFromString reads.
     */
    String getTimeText(int hour, int minute, boolean is24hour) {

        String suffix = "";

        if (!is24hour) {
            suffix = " AM";

            if (hour >= 12) {
                suffix = " PM";

                if (hour > 12) {
                    hour = hour - 12;
                }
            }

            if (hour == 0) {
                hour = 12;
            }
        }

        String text = "%02d:%02d";

        return String.format(text, hour, minute) + suffix;
    }
}
