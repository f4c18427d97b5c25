/*
 * Lets the user choose one of the shifts held by the shared ShiftHolder, plus an end date, and
 * hands the choice back to the caller. onCreate reads the start and end dates from the launching
 * Intent, fills the spinner with shift names in holder order, and sets up a selectable
 * ShiftDisplay preview. Picking a spinner item updates the preview and switches between the
 * pattern layout and a no-shift message. A DatePickerDialog writes into endCal. The done button
 * copies the selected index, the display offset and both dates onto the launching Intent as the
 * result.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldalor.shiftcaldev.data.Shift;
import com.jaldalor.shiftcaldev.data.ShiftHolder;
import com.jaldalor.shiftcaldev.views.ShiftDisplay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SelectShiftActivity extends Activity implements AdapterView.OnItemSelectedListener,View.OnClickListener,View.OnFocusChangeListener {

    /**
     * Spinner position of the chosen shift, which is also its ShiftHolder index because
     * compileShiftList adds names in holder order; returned as the "shift" extra.
     */
    int currentShift=0;
    ImageButton done;
    ImageButton cancel;
    ShiftHolder holder;
    ArrayAdapter<String> adapter;
    ArrayList<String> shiftList=new ArrayList<>();
    ShiftDisplay shiftDisplay;
    LinearLayout layout;
    Spinner spinner;
    Locale locale=Locale.getDefault();
    TextView noShiftText;
    TextView startDate;
    TextView endDate;
    TextView endText;
    ImageButton cancel2;
    Calendar startCal=Calendar.getInstance();
    Calendar endCal=Calendar.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shift_select);
        startDate=(TextView)findViewById(R.id.textViewSelect);
        noShiftText=(TextView)findViewById(R.id.shiftSelectText);
        endText=(TextView)findViewById(R.id.textViewShiftEnd);
        endDate=(TextView)findViewById(R.id.shiftEndDate);
        endDate.setOnClickListener(this);
        layout=(LinearLayout)findViewById(R.id.shiftsLayout);
        Intent i=getIntent();
        // When showEnd is true, the end-date extras are ignored and the end becomes start plus one
        // month; Calendar clamps the day, so a start on the 31st of January ends on the last day
        // of February.
        boolean showEnd=i.getBooleanExtra("showEnd",false);
        // Missing extras fall back to year 0, month 0 (January) and day 1.
        int year=i.getIntExtra("year",0);
        int month=i.getIntExtra("month",0);
        int date=i.getIntExtra("date",1);
        startCal.set(year,month,date);
        year=i.getIntExtra("endYear",0);
        month=i.getIntExtra("endMonth",0);
        date=i.getIntExtra("endDate",1);
        endCal.set(year,month,date);
        if(showEnd){
            endCal.setTimeInMillis(startCal.getTimeInMillis());
            endCal.add(Calendar.MONTH,1);
        }
        endDate.setText(dateText(endCal));
        // Builds the same weekday, day, short month, year text that dateText produces, separated
        // by spaces.
        StringBuilder sb=new StringBuilder();
        sb.append(startCal.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG_FORMAT,locale));
        sb.append(" ");
        sb.append(startCal.get(Calendar.DATE));
        sb.append(" ");
        sb.append(startCal.getDisplayName(Calendar.MONTH,Calendar.SHORT_FORMAT,locale));
        sb.append(" ");
        sb.append(startCal.get(Calendar.YEAR));
        startDate.setText(sb);
        done=(ImageButton)findViewById(R.id.doneShiftSelect);
        done.setOnClickListener(this);
        cancel=(ImageButton)findViewById(R.id.cancelShiftSelect);
        cancel.setOnClickListener(this);
        cancel2=(ImageButton)findViewById(R.id.cancelShiftSelect2);
        cancel2.setOnClickListener(this);
        holder=ShiftHolder.getHolder();
        shiftDisplay=(ShiftDisplay)findViewById(R.id.shiftDisplaySelect);
        shiftDisplay.setSelectable(true);
        spinner=(Spinner)findViewById(R.id.spinner);
        // The adapter wraps shiftList itself, so compileShiftList can refill the list and then
        // notify the adapter instead of creating a new one.
        adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,shiftList);
        compileShiftList();
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

    }

    @Override
    public void onClick(View v){
        if(v==endDate){
            launchPicker();
        }
        if (v==cancel||v==cancel2){
            finish();
        }
        if (v==done) {
            // The result reuses the launching Intent, so the original extras travel back alongside
            // these keys.
            Intent i = getIntent();
            i.putExtra("shift", currentShift);
            // The offset comes from the ShiftDisplay, which was made selectable in onCreate.
            i.putExtra("offset", shiftDisplay.getOffset());
            i.putExtra("startYear",startCal.get(Calendar.YEAR));
            i.putExtra("startMonth",startCal.get(Calendar.MONTH));
            i.putExtra("startDate",startCal.get(Calendar.DATE));
            i.putExtra("endYear",endCal.get(Calendar.YEAR));
            i.putExtra("endMonth",endCal.get(Calendar.MONTH));
            i.putExtra("endDate",endCal.get(Calendar.DATE));
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * Rebuilds the name list so spinner position i always corresponds to holder.getShift(i); an
     * empty holder leaves the spinner empty.
     */
    private void compileShiftList(){
        shiftList.clear();
        for (int i=0;i<holder.getCount();i++){
            shiftList.add(holder.getShift(i).getName());
        }
        adapter.notifyDataSetChanged();
    }
    private String dateText(Calendar cal){
        String weekday,dayMonthYear;
        weekday=cal.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG_FORMAT,locale);
        dayMonthYear=cal.get(Calendar.DATE)+" "+cal.getDisplayName(Calendar.MONTH,Calendar.SHORT_FORMAT,locale)+" "+cal.get(Calendar.YEAR);
        return weekday+" "+dayMonthYear;
    }
    private void launchPicker(){
        // The dialog opens on endCal's current date, and its result goes to datePicked.
        DatePickerDialog datePicker=new DatePickerDialog(SelectShiftActivity.this,datePicked,endCal.get(Calendar.YEAR),endCal.get(Calendar.MONTH),endCal.get(Calendar.DATE));
        // The selectable range is bounded by two fixed epoch-millisecond limits.
        datePicker.getDatePicker().setMaxDate(2082690000000L);
        datePicker.getDatePicker().setMinDate(1357016400000L);
        datePicker.show();
    }
    /**
     * Writes the picked date into endCal and refreshes its label; done later reads endCal, so only
     * picked dates reach the result.
     */
    DatePickerDialog.OnDateSetListener datePicked=new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            endCal.set(year, monthOfYear, dayOfMonth);
            endDate.setText(dateText(endCal));
        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        shiftDisplay.setShift(holder.getShift(position));
        currentShift=position;
        Shift s=holder.getShift(position);
        // A missing shift or one with size zero hides the pattern layout and the done button and
        // shows cancel2 with the message, so an empty shift cannot be returned.
        if (s==null||s.getSize()==0){
            layout.setVisibility(View.GONE);
            done.setVisibility(View.GONE);
            noShiftText.setVisibility(View.VISIBLE);
            cancel2.setVisibility(View.VISIBLE);
        }else {
            layout.setVisibility(View.VISIBLE);
            done.setVisibility(View.VISIBLE);
            noShiftText.setVisibility(View.GONE);
            cancel2.setVisibility(View.GONE);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Opens the same picker as a click when the end-date view gains focus.
        if (v==endDate&&hasFocus){
            launchPicker();
        }
    }
}
