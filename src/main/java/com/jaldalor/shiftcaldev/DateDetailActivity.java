/*
 * Shows and edits one calendar day. It reads the day from the launching Intent, or the end of a
 * selected range, and looks up its stored DateInfo in the shared DateInfoHolder. The user can
 * toggle payday and public holiday, name the holiday, and adjust worked minutes on top of the
 * minutes given by the day's label. Events for the day come from the shared EventHolder and open
 * in EditEventActivity, and the list is reloaded when that returns. Done writes the flags back
 * into the DateInfo, and the result code tells the caller whether anything changed.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.data.Event;
import com.jaldalor.shiftcaldev.data.EventHolder;
import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;
import com.jaldalor.shiftcaldev.views.DateDisplay;
import com.jaldalor.shiftcaldev.views.EventList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DateDetailActivity extends Activity implements EventList.EventPickedListener, View.OnClickListener, TextView.OnEditorActionListener {

    Button hoursButton;
    EditText hoursEditText;
    EditText minutesEditText;
    LinearLayout hoursLayout;
    TextView hoursText;
    /**
     * True when no DateInfo existed for the day, so Done must add the freshly built one to the
     * holder.
     */
    boolean addRequired = false;
    boolean proFeaturesActivated = false;
    boolean is24hour = true;
    /**
     * Signed adjustment in minutes on top of the label's duration; startMinAdjust keeps the loaded
     * value so Done can tell whether it changed.
     */
    int minAdjust = 0;
    int startMinAdjust = 0;
    int labelMinutes = 0;

    Calendar workCal;
    Locale locale;
    String TAG = "EventActivity";

    ImageButton done;
    ImageButton cancel;
    Button create;
    Button payDay;
    Button publicHoliday;
    DateDisplay dateDisplay;
    EventList eventList;
    EventHolder eventHolder;
    DateInfoHolder dateInfoHolder;
    TextView dateText;
    EditText holidayNameEdit;

    boolean changesMade = false;
    boolean pubHol, payD;
    /**
     * When a range is selected, the From fields hold its start and year/month/date hold its end;
     * only the end date is shown and looked up.
     */
    int year, yearFrom, month, monthFrom, date, dateFrom;
    char payDaySymbol;
    boolean selected;
    Event event;
    ArrayList<Event> list;
    /**
     * Filled by eventHolder.getEvents alongside the event list, mapping each list position to an
     * index in the holder; eventPicked relies on this mapping.
     */
    ArrayList<Integer> idList;
    DateInfo dateInfo;



    public DateDetailActivity() {
        locale = Locale.getDefault();
        workCal = Calendar.getInstance();
        idList = new ArrayList<Integer>();
        dateInfoHolder = DateInfoHolder.getHolder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_detail);
        // Touching outside does not close the screen, so leaving always goes through Done or
        // Cancel, which set the result code.
        setFinishOnTouchOutside(false);

        hoursLayout = (LinearLayout) findViewById(R.id.dateDetailHoursLayout);
        hoursButton = (Button) findViewById(R.id.dateDetailHoursButton);
        hoursButton.setOnClickListener(this);
        hoursText = (TextView) findViewById(R.id.dateDetailHoursText);
        hoursEditText = (EditText) findViewById(R.id.dateDetailHoursAdjust);
        hoursEditText.setOnEditorActionListener(this);
        minutesEditText = (EditText) findViewById(R.id.dateDetailMinutesAdjust);
        minutesEditText.setOnEditorActionListener(this);

        payDay = (Button) findViewById(R.id.payDay);
        payDay.setOnClickListener(this);
        dateDisplay = (DateDisplay) findViewById(R.id.dateDisplay);
        publicHoliday = (Button) findViewById(R.id.publicHoliday);
        publicHoliday.setOnClickListener(this);
        eventList = (EventList) findViewById(R.id.eventList);
        eventList.setEventPickedListener(this);
        holidayNameEdit = (EditText) findViewById(R.id.editText);

        dateText = (TextView) findViewById(R.id.textLarge);

        done = (ImageButton) findViewById(R.id.dateDetailDone);
        done.setOnClickListener(this);
        cancel = (ImageButton) findViewById(R.id.dateDetailCancel);
        cancel.setOnClickListener(this);

        create = (Button) findViewById(R.id.createEvent);
        create.setOnClickListener(this);

        eventHolder = EventHolder.getHolder();

        Intent i = getIntent();
        int dayOfMonth, calendarYear;
        selected = i.getBooleanExtra("selected", false);
        is24hour = i.getBooleanExtra("is24hour", true);
        eventList.set24hour(is24hour);
        if (selected) {
            yearFrom = i.getIntExtra("year", 0);
            monthFrom = i.getIntExtra("month", 0);
            dateFrom = i.getIntExtra("date", 0);
            year = i.getIntExtra("yearTo", 0);
            month = i.getIntExtra("monthTo", 0);
            date = i.getIntExtra("dateTo", 0);
        } else {
            year = i.getIntExtra("year", 0);
            month = i.getIntExtra("month", 0);
            date = i.getIntExtra("date", 0);
        }
        // Falls back to '!' when the caller supplies no symbol.
        payDaySymbol = i.getCharExtra("payDaySymbol", '!');
        proFeaturesActivated = i.getBooleanExtra("proFeaturesActivated", false);

        if (proFeaturesActivated) {
            hoursLayout.setVisibility(LinearLayout.VISIBLE);
        } else {
            hoursLayout.setVisibility(LinearLayout.GONE);
        }
        payDay.setText(payDaySymbol + "");
        dateDisplay.setPayDaySymbol(payDaySymbol);
        dateInfo = dateInfoHolder.get(year, month, date);
        int labelId = 0;
        if (dateInfo != null) {
            pubHol = dateInfo.isHoliday();
            if (pubHol) {
                holidayNameEdit.setText(dateInfo.getPublicHolidayString());
            }
            editVisibility();
            payD = dateInfo.isPayday();
            labelId = dateInfo.getLabelId();
        } else {
            // The new DateInfo is only held here; it reaches the holder on Done, and only if it is
            // valid.
            dateInfo = new DateInfo();
            dateInfo.setDateInfo(year, month, date);
            addRequired = true;
        }
        dateDisplay.setDate(year, month, date);
        dateDisplay.setPayDay(payD);
        dateDisplay.setPublicHoliday(pubHol);
        dateDisplay.setLabelId(labelId);


        // The month is passed straight to Calendar.set, so it is zero-based; the heading reads
        // long weekday, day of month, short month name, year.
        workCal.set(year, month, date);
        String weekday = workCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
        dayOfMonth = workCal.get(Calendar.DAY_OF_MONTH);
        String monthS = workCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
        calendarYear = workCal.get(Calendar.YEAR);

        dateText.setText(weekday + " " + dayOfMonth + " " + monthS + " " + calendarYear);

        getEvents();
        // Without this, minAdjust and startMinAdjust both stay 0, so Done never records an hours
        // change.
        if (proFeaturesActivated) {
            getHoursData(dateInfo);
            setHours();
        }
    }

    /**
     * Converts the day's label hour and minute into labelMinutes; a label id with no matching
     * label gives 0.
     */
    private void getHoursData(DateInfo di) {
       if (di != null) {
           minAdjust = di.getMinutesAdjust();
           startMinAdjust = minAdjust;
           int labelId = di.getLabelId();
           LabelHolder labelHolder = LabelHolder.getHolder();
           LabelData label = labelHolder.findLabelById(labelId);
           if (label != null) {
               int lh = label.getHour();
               int lm = label.getMinute();
               labelMinutes = calculateMinutes(lh, lm);
           } else {
               labelMinutes = 0;
           }
       }
    }

    /**
     * The text shows label plus adjustment; for example, label 8:30 (510) with adjustment -45
     * gives 465, shown as 7:45.
     */
    private void setHours() {
        int totalMinutes = labelMinutes + minAdjust;
        setTextFromMinutes(totalMinutes);
        setEditFromMinutes(minAdjust);
    }

    /**
     * The sign goes on the button and the fields hold the magnitude; for example, -95 gives "-",
     * hours "1", minutes "35", and 5 gives "+", "0", "05".
     */
    private void setEditFromMinutes(int m) {
        if (m < 0) {
            hoursButton.setText("-");
            m *= -1;
        } else {
            hoursButton.setText("+");
        }

        int h = 0;
        while (m >= 60) {
            h ++;
            m -= 60;
        }
        hoursEditText.setText(h + "");
        if (m < 10) {
            minutesEditText.setText("0" + m);
        } else {
            minutesEditText.setText(m + "");
        }
    }

    /**
     * Hours are counted by subtracting 60 repeatedly. A negative total skips the loop and has its
     * minutes clamped, so it displays as 0:00.
     */
    private void setTextFromMinutes(int minutes) {
        StringBuilder sb = new StringBuilder();
        int h = 0;
        while (minutes >= 60) {
            h ++;
            minutes -= 60;
        }
        if (h < 0) {
            h = 0;
        }
        if (minutes < 0) {
            minutes = 0;
        }
        sb.append(h);
        sb.append(":");
        if (minutes < 10) {
            sb.append("0");
        }
        sb.append(minutes);
        hoursText.setText(sb.toString());
    }

    private int calculateMinutes(int hour, int minute) {
        return (hour * 60) + minute;
    }

    private void editVisibility() {
            if (pubHol) {
                holidayNameEdit.setVisibility(View.VISIBLE);
            } else {
                holidayNameEdit.setVisibility(View.GONE);
            }
    }

    private void getEvents() {
        // idList is passed in to be filled with the holder indices of the returned events.
        list = eventHolder.getEvents(year, month, date, idList);
        eventList.setEvents(list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded whatever the result code, since the editor works on the shared
        // EventHolder directly.
        getEvents();
    }

    @Override
    public void onClick(View v) {
        if (v == hoursButton) {
            // Flipping the sign of 0 leaves 0, which shows "+".
            minAdjust *= -1;
            if (minAdjust < 0) {
                hoursButton.setText("-");
            } else {
                hoursButton.setText("+");
            }
            setHours();
        } else if (v == payDay) {
            changesMade = true;
            payD = !payD;
            dateDisplay.setPayDay(payD);
        } else if (v == publicHoliday) {
            changesMade = true;
            pubHol = !pubHol;
            editVisibility();
            dateDisplay.setPublicHoliday(pubHol);
        } else if (v == done) {
            // The adjustment is written only if it differs from the loaded value, which also marks
            // the day as changed.
            if (startMinAdjust != minAdjust) {
                changesMade = true;
                dateInfo.setMinutesAdjust(minAdjust);
            }
            dateInfo.setHoliday(pubHol);
            dateInfo.setPayday(payD);
            // The holiday name is saved only while the holiday flag is on; switching the flag off
            // leaves any stored name in place.
            if (pubHol) {
                dateInfo.setPublicHolidayString(holidayNameEdit.getText().toString().trim());
            }
            // An existing DateInfo is already in the holder and was edited in place; only a new
            // one needs adding.
            if (addRequired && dateInfo.isValid()) {
                dateInfoHolder.add(dateInfo);
            }
            exitActivity();
        } else if (v == cancel) {
            exitActivity();
        } else {
            int eventIndex = 0;
            boolean newEvent = true;
            // The blank Event is added first so the editor can address it as the last index in the
            // holder.
            if (v == create) {
                changesMade = true;
                event = new Event();
                eventHolder.add(event);
                eventIndex = eventHolder.getCount() - 1;
            }
            startEventActivity(newEvent, eventIndex);
        }
    }

    private void exitActivity() {
        // A new event or a picked event counts as a change even if the editor makes no edits.
        if (changesMade) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Outgoing range keys are yearFrom/monthFrom/dateFrom plus year/month/date for the end, unlike
     * the incoming yearTo keys.
     */
    private void startEventActivity (boolean newEvent, int eventIndex) {
        Intent i = new Intent(this, EditEventActivity.class);
        i.putExtra("is24hour", is24hour);
        i.putExtra("eventIndex", eventIndex);
        i.putExtra("selected", selected);
        i.putExtra("new", newEvent);
        if (selected) {
            i.putExtra("yearFrom", yearFrom);
            i.putExtra("monthFrom", monthFrom);
            i.putExtra("dateFrom", dateFrom);
            i.putExtra("year", year);
            i.putExtra("month", month);
            i.putExtra("date", date);
        } else {
            i.putExtra("year", year);
            i.putExtra("month", month);
            i.putExtra("date", date);
        }
        int requestCode = 100;
        startActivityForResult(i, requestCode);
    }

    @Override
    public void eventPicked(int eventListIndex) {
        changesMade = true;
        // Translates the position in the shown list into the event's index in EventHolder.
        int holderIndex = idList.get(eventListIndex);
        startEventActivity(false, holderIndex);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (v == hoursEditText) {
                getMinutesFromEdit();
            } else if (v == minutesEditText) {
                getMinutesFromEdit();
            }
        }
        // Returning false lets the default editor action run as well.
        return false;
    }

    // Reads the adjustment from the edit fields, keeping the current sign
    private void getMinutesFromEdit() {
        boolean negative = false;
        if (minAdjust < 0) {
            negative = true;
        }
        String hour = hoursEditText.getText().toString();
        String minute = minutesEditText.getText().toString();
        int h = getNumberFromText(hour, 24);
        int m = getNumberFromText(minute, 59);
        // The sign comes from the previous value; for example, fields "1" and "30" with a current
        // -15 give -90. With a current 0 the result is positive, so a negative value must be
        // entered first and then flipped with the button.
        minAdjust = h * 60 + m;
        if (negative) {
            minAdjust *= -1;
        }
        setHours();
    }

    /**
     * Text that is not a number gives 0 and values above max are capped; with max 59, "75" gives
     * 59 and "abc" gives 0.
     */
    private int getNumberFromText(String text, int max) {
        int returnNumber = 0;
        try {
            returnNumber = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            returnNumber = 0;
        }
        if (returnNumber > max) {
            returnNumber = max;
        }
        return returnNumber;
    }
}
