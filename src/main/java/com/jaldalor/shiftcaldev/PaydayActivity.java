/*
 * Lets the user mark or clear paydays over a date range in the shared DateInfoHolder store.
 * onCreate reads the range from the launching Intent. The radio buttons set currentSelection, the
 * spinners set currentDay or currentDate, and the date labels open pickers that rewrite the start
 * or end fields. Accept requires the start to be strictly before the end, then applyPayday runs a
 * weekly, monthly or clearing walk; each walk first adds one day to the end calendar so the end
 * date itself is included. Weekly and monthly paydays go through applyDate, which moves a payday
 * off weekends and holidays onto the nearest earlier working day.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PaydayActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    String TAG = "Payday";

    LinearLayout paydayLayout;
    LinearLayout paydateLayout;
    ImageButton accept;
    ImageButton cancel;
    RadioButton radioWeek;
    RadioButton radioWeek2;
    RadioButton radioWeek4;
    RadioButton radioMonthly;
    RadioButton radioMonthLastDay;
    RadioButton radioClearPayday;

    TextView startText;
    TextView endText;
    Spinner spinnerDate;
    ArrayAdapter<String> adapterDate;
    Spinner spinnerDay;
    ArrayAdapter<String> adapterDay;

    boolean hasEnd;
    /**
     * Months are zero-based as in Calendar, so startMonth 4 is May; onCreate overwrites all six
     * values from the Intent before any is used.
     */
    int endDate = 21;
    int endMonth = 5;
    int endYear = 2017;
    int startDate = 21;
    int startMonth = 4;
    int startYear = 2017;

    /**
     * Codes stored in currentSelection by onCheckedChanged and tested in applyPayday; CLEAR is
     * also the starting value, so accepting before any radio button is checked clears paydays.
     */
    int WEEKLY = 0;
    int WEEKLY2 = 1;
    int WEEKLY4 = 2;
    int MONTHLY = 3;
    int LASTMONTHLY = 4;
    int CLEAR = 5;

    int currentSelection = CLEAR;

    /**
     * currentDay holds a Calendar.DAY_OF_WEEK value (Monday is 2) and currentDate a day of month
     * from 1 to 31; onItemSelected sets both.
     */
    int currentDay = 1;
    int currentDate = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payday_layout);

        paydayLayout = (LinearLayout) findViewById(R.id.paydayLayoutDay);
        paydateLayout = (LinearLayout) findViewById(R.id.paydayLayoutDate);

        accept = (ImageButton) findViewById(R.id.paydayAccept);
        accept.setOnClickListener(this);

        cancel = (ImageButton) findViewById(R.id.paydayCancel);
        cancel.setOnClickListener(this);

        radioWeek = (RadioButton) findViewById(R.id.paydayRadioWeek);
        radioWeek.setOnCheckedChangeListener(this);
        radioWeek2 = (RadioButton) findViewById(R.id.paydayRadio2Week);
        radioWeek2.setOnCheckedChangeListener(this);
        radioWeek4 = (RadioButton) findViewById(R.id.paydayRadio4Week);
        radioWeek4.setOnCheckedChangeListener(this);
        radioMonthly = (RadioButton) findViewById(R.id.paydayRadioMonth);
        radioMonthly.setOnCheckedChangeListener(this);
        radioMonthLastDay = (RadioButton) findViewById(R.id.paydayRadioLastMonth);
        radioMonthLastDay.setOnCheckedChangeListener(this);
        radioClearPayday = (RadioButton) findViewById(R.id.paydayClear);
        radioClearPayday.setOnCheckedChangeListener(this);

        startText = (TextView) findViewById(R.id.paydayStartDate);
        startText.setOnClickListener(this);
        endText = (TextView) findViewById(R.id.paydayEndDate);
        endText.setOnClickListener(this);

        adapterDate = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item);
        adapterDay = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item);
        setAdapters();

        spinnerDate = (Spinner) findViewById(R.id.paydaySpinnerDate);
        spinnerDate.setAdapter(adapterDate);
        spinnerDate.setOnItemSelectedListener(this);

        spinnerDay = (Spinner) findViewById(R.id.paydaySpinnerDay);
        spinnerDay.setAdapter(adapterDay);
        spinnerDay.setOnItemSelectedListener(this);

        Intent i = getIntent();
        hasEnd = i.getBooleanExtra("hasEnd", false);
        startYear = i.getIntExtra("startYear", 2017);
        startMonth = i.getIntExtra("startMonth", 0);
        startDate = i.getIntExtra("startDate", 1);
        // Without an end date the range covers one year, so a start of 21 May 2017 gives an end of
        // 21 May 2018.
        if (hasEnd) {
            endYear = i.getIntExtra("endYear", 2017);
            endMonth = i.getIntExtra("endMonth", 1);
            endDate = i.getIntExtra("endDate", 1);
        } else {
            endMonth = startMonth;
            endDate = startDate;
            endYear = startYear + 1;
        }

        GregorianCalendar setupCal = new GregorianCalendar(startYear, startMonth, startDate);

        // Spinner position is the day number minus one, so a start on the 21st selects item 20,
        // labelled 21.
        spinnerDate.setSelection(startDate-1);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 2 gives Monday=0 to
        // Friday=4 to match the day spinner. A Sunday start (-1) is clamped to Monday and a
        // Saturday start (5) to Friday.
        int dayStart = setupCal.get(Calendar.DAY_OF_WEEK) - 2;
        if (dayStart < 0) {
            dayStart = 0;
        } if (dayStart > 4) {
            dayStart = 4;
        }
        spinnerDay.setSelection(dayStart);

        updateText();

    }

    /**
     * Positions map to values by the fixed offsets that onItemSelected applies: date position p
     * means day p+1, and day position p means DAY_OF_WEEK p+2.
     */
    private void setAdapters() {
        adapterDate.clear();
        for (int i=1; i<=31; i++) {
            adapterDate.add(i+"");
        }

        adapterDay.clear();
        adapterDay.add("Monday");
        adapterDay.add("Tuesday");
        adapterDay.add("Wednesday");
        adapterDay.add("Thursday");
        adapterDay.add("Friday");
    }

    public void updateText() {
        startText.setText(getTextFromCalendar(startYear, startMonth, startDate));
        endText.setText(getTextFromCalendar(endYear, endMonth, endDate));
    }

    /**
     * With an English locale, (2017, 4, 21) gives "Sunday 21 May 2017", because the month is
     * zero-based; the weekday and month names follow the device locale.
     */
    private String getTextFromCalendar(int year, int month, int date) {

        Locale locale = Locale.getDefault();

        GregorianCalendar textCal = new GregorianCalendar(year, month, date);
        return textCal.getDisplayName(Calendar.DAY_OF_WEEK, GregorianCalendar.LONG, locale) + " " + date + " " + textCal.getDisplayName(Calendar.MONTH, GregorianCalendar.SHORT, locale) + " " + year;

    }

    @Override
    public void onClick(View v) {

        // Cancel finishes without setting a result, so the caller receives RESULT_CANCELED.
        if (v == cancel) {
            finish();
        }

        if (v == accept) {
            GregorianCalendar startCal = new GregorianCalendar(startYear, startMonth, startDate);
            GregorianCalendar endCal = new GregorianCalendar(endYear, endMonth, endDate);
            // before is strict, so equal start and end dates are refused with the toast and the
            // screen stays open.
            if (startCal.before(endCal)) {
                applyPayday(startCal, endCal);
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            } else {
                Toast.makeText(this, "Start Date must be before End Date", Toast.LENGTH_SHORT).show();
            }
        }

        if (v == startText) {
            DatePickerDialog dialog = new DatePickerDialog(this, startListener, startYear, startMonth, startDate);
            dialog.getDatePicker().setMinDate(1357016400000L); // Jan 1 2013
            dialog.getDatePicker().setMaxDate(2082690000000L); // Dec 31 2035
            dialog.show();
        }

        if (v == endText) {
            DatePickerDialog dialog = new DatePickerDialog(this, endListener, endYear, endMonth, endDate);
            dialog.getDatePicker().setMinDate(1357016400000L); // Jan 1 2013
            dialog.getDatePicker().setMaxDate(2082690000000L); // Dec 31 2035
            dialog.show();
        }
    }

    /**
     * Each walk extends endCal by one day, so running two walks would stretch the range twice;
     * currentSelection holds one code, so at most one branch runs.
     */
    private void applyPayday(GregorianCalendar startCal, GregorianCalendar endCal) {
        GregorianCalendar workCal = new GregorianCalendar(startYear, startMonth, startDate);
        if (currentSelection == CLEAR) {
            clearPayday(workCal, endCal);
        }
        if (currentSelection == WEEKLY) {
            weeklyPayday(workCal, endCal, 1);
        }
        if (currentSelection == WEEKLY2) {
            weeklyPayday(workCal, endCal, 2);
        }
        if (currentSelection == WEEKLY4) {
            weeklyPayday(workCal, endCal, 4);
        }
        if (currentSelection == MONTHLY) {
            monthlyPayday(workCal, endCal, currentDate);
        }
        if (currentSelection == LASTMONTHLY) {
            monthlyPayday(workCal, endCal, 31);
        }
    }

    /**
     * Visits one date per month, starting in the start month. Each pass pins the day to date, or
     * to the month's last day when the month is shorter (31 becomes 28 in February 2017, which is
     * how LASTMONTHLY works). Example: start 21 May 2017, end 21 May 2018, date 15: 15 May 2017 is
     * before the start and is skipped, then 15 June 2017 through 15 May 2018 give twelve paydays.
     */
    private void monthlyPayday(GregorianCalendar workCal, GregorianCalendar endCal, int date) {
        GregorianCalendar startCal = (GregorianCalendar) workCal.clone();
        endCal.add(Calendar.DAY_OF_MONTH, 1);
        while (workCal.before(endCal)) {
            int max = workCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (date > max) {
                workCal.set(Calendar.DAY_OF_MONTH, max);
            } else {
                workCal.set(Calendar.DAY_OF_MONTH, date);
            }
            // The day is moved above, so it is checked against the range again.
            if (!workCal.before(startCal) && workCal.before(endCal)) {
                applyDate(workCal, endCal);
            }
            // The day is reset at the top of each pass, so a clamp in a short month does not carry
            // over: after 28 February the next pass sets 31 March again.
            workCal.add(Calendar.MONTH, 1);
        }
    }

    /**
     * Steps forward to the first currentDay on or after the start, which takes at most six steps,
     * then marks every weeks*7 days up to the inclusive end. Example: start Sunday 21 May 2017,
     * Friday chosen, weeks 2 gives 26 May, 9 June, 23 June and so on.
     */
    private void weeklyPayday(GregorianCalendar workCal, GregorianCalendar endCal, int weeks) {
        endCal.add(Calendar.DAY_OF_MONTH, 1);
        while (workCal.get(Calendar.DAY_OF_WEEK) != currentDay) {
            workCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        while (workCal.before(endCal)) {
            applyDate(workCal, endCal);
            workCal.add(Calendar.DAY_OF_MONTH, weeks*7);
        }
    }

    /**
     * A payday on Saturday 15 July 2017 is set on Friday 14 July, or on Thursday 13 if that Friday
     * is a holiday. The shifted day may fall before the range start.
     */
    private void applyDate(GregorianCalendar workCal, GregorianCalendar endCal) {
        GregorianCalendar offsetCal = new GregorianCalendar();
        // Only year, month and day are copied, so the backward search never moves the caller's
        // workCal.
        offsetCal.set(workCal.get(Calendar.YEAR), workCal.get(Calendar.MONTH), workCal.get(Calendar.DAY_OF_MONTH));
        DateInfoHolder dateInfoHolder = DateInfoHolder.getHolder();
        boolean done = false;
        while (!done) {
            DateInfo dateInfo = dateInfoHolder.get(offsetCal.get(Calendar.YEAR), offsetCal.get(Calendar.MONTH), offsetCal.get(Calendar.DAY_OF_MONTH));
            // Every day the search touches gets a DateInfo in the holder, including skipped
            // weekend days, so its holiday flag can be read and its payday flag set.
            if (dateInfo == null) {
                dateInfo = new DateInfo();
                dateInfo.setDateInfo(offsetCal.get(Calendar.YEAR), offsetCal.get(Calendar.MONTH), offsetCal.get(Calendar.DAY_OF_MONTH));
                dateInfoHolder.add(dateInfo);
            }
            if (!dateInfo.isHoliday() && offsetCal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && offsetCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                done = true;
                dateInfo.setPayday(true);
            } else {
                offsetCal.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
    }

    /**
     * Walks every day of the inclusive range and clears the flag only on entries that already
     * exist; it creates no DateInfo.
     */
    private void clearPayday(GregorianCalendar workCal, GregorianCalendar endCal) {
        DateInfoHolder dateInfoHolder = DateInfoHolder.getHolder();
        endCal.add(Calendar.DAY_OF_MONTH, 1);
        while (workCal.before(endCal)) {
            DateInfo dateInfo = dateInfoHolder.get(workCal.get(Calendar.YEAR), workCal.get(Calendar.MONTH), workCal.get(Calendar.DAY_OF_MONTH));
            if (dateInfo != null && dateInfo.isPayday()) {
                dateInfo.setPayday(false);
            }
            workCal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    DatePickerDialog.OnDateSetListener startListener =
            new DatePickerDialog.OnDateSetListener() {

                // Picker months are zero-based like the fields, so they are stored as given; the
                // order of start and end is checked only on accept.
                public void onDateSet(DatePicker view, int year,
                                      int month, int day) {
                    startDate = day;
                    startMonth = month;
                    startYear = year;
                    updateText();
                }
            };

    DatePickerDialog.OnDateSetListener endListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int month, int day) {
                    endDate = day;
                    endMonth = month;
                    endYear = year;
                    updateText();
                }
            };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == spinnerDay) {
            currentDay = position + 2;
        }
        if (parent == spinnerDate) {
            currentDate = position + 1;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            paydayLayout.setVisibility(View.GONE);
            paydateLayout.setVisibility(View.GONE);
            if (buttonView == radioMonthLastDay) {
                currentSelection = LASTMONTHLY;
            }
            if (buttonView == radioMonthly) {
                currentSelection = MONTHLY;
                paydateLayout.setVisibility(View.VISIBLE);
            }
            if (buttonView == radioWeek) {
                currentSelection = WEEKLY;
                paydayLayout.setVisibility(View.VISIBLE);
            }
            if (buttonView == radioWeek2) {
                currentSelection = WEEKLY2;
                paydayLayout.setVisibility(View.VISIBLE);
            }
            if (buttonView == radioWeek4) {
                currentSelection = WEEKLY4;
                paydayLayout.setVisibility(View.VISIBLE);
            }
            if (buttonView == radioClearPayday) {
                currentSelection = CLEAR;
            }
        }
    }
}
