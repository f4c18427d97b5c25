/*
 * Edits the settings passed in by the caller (first day of the week, payday symbol, reminder style
 * and 24-hour clock) and returns them as an activity result. onCreate copies the extras into
 * fields and seeds the widgets from them. The listeners then update those fields as the user makes
 * changes, and done packs them into a new Intent. Other buttons open the terms screen, compose a
 * support email, or pass the stored start and end dates to PaydayActivity.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;

public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener,AdapterView.OnItemSelectedListener,View.OnClickListener{
    /**
     * Zero-based index into dayAdapter; the "firstDay" extra is one-based, with 1 matching Sunday,
     * the first entry.
     */
    int selected=0;
    ImageButton done;
   ArrayAdapter<String> dayAdapter,payDayAdapter;
    Spinner daySpinner,payDaySpinner;
    Button emailDev;
    Button payday;
    Button termsButton;
    boolean notifyEvent =false;
    boolean is24hour=true;
    boolean hasEnd;
    RadioButton eventAlarm,eventNotification;
    int startYear,endYear,startMonth,endMonth,startDate,endDate;
    char payDaySymbol;
    Switch hourSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        Intent i=getIntent();
        selected=i.getIntExtra("firstDay",1);
        // Converts the one-based extra to a spinner index; for example, firstDay 2 becomes index
        // 1, which is Monday.
        selected--;
        hasEnd=i.getBooleanExtra("hasEnd",false);
        startYear=i.getIntExtra("startYear",2017);
        startMonth=i.getIntExtra("startMonth",0);
        startDate=i.getIntExtra("startDate",1);
        notifyEvent=i.getBooleanExtra("notifyEvent",false);
        is24hour=i.getBooleanExtra("is24hour",true);
        payDaySymbol=i.getCharExtra("payDaySymbol",'!');
        // End fields are read only when hasEnd is set; otherwise they stay 0 and are never
        // forwarded.
        if (hasEnd){
            endYear=i.getIntExtra("endYear",2017);
            endMonth=i.getIntExtra("endMonth",1);
            endDate=i.getIntExtra("endDate",1);
        }
        eventAlarm=(RadioButton)findViewById(R.id.settingsEventAlarm);
        eventNotification=(RadioButton)findViewById(R.id.settingsEventNotification);
        // The radio buttons are seeded before their listeners are attached, so this initial check
        // does not trigger onCheckedChanged.
        if (notifyEvent){
            eventNotification.setChecked(true);
        }else {
            eventAlarm.setChecked(true);
        }
        eventNotification.setOnCheckedChangeListener(this);
        eventAlarm.setOnCheckedChangeListener(this);
        done=(ImageButton)findViewById(R.id.settingsDone);
        done.setOnClickListener(this);
        termsButton=(Button)findViewById(R.id.settingsTerms);
        termsButton.setOnClickListener(this);
        emailDev=(Button)findViewById(R.id.settingsContact);
        emailDev.setOnClickListener(this);
        daySpinner=(Spinner)findViewById(R.id.settingsSpinner);
        daySpinner.setOnItemSelectedListener(this);
        payDaySpinner=(Spinner)findViewById(R.id.settingsPayDaySpinner);
        payDaySpinner.setOnItemSelectedListener(this);
        // Both adapters start empty and are filled by setAdapters before being attached to the
        // spinners.
        payDayAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item);
        payday=(Button)findViewById(R.id.settingsPayday);
        payday.setOnClickListener(this);
        hourSwitch=(Switch)findViewById(R.id.settings24Hour);
        hourSwitch.setChecked(is24hour);
        hourSwitch.setOnCheckedChangeListener(this);

        dayAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item);
        setAdapters();
        daySpinner.setAdapter(dayAdapter);
        payDaySpinner.setAdapter(payDayAdapter);
        daySpinner.setSelection(selected);
        // Positions the payday spinner on the stored symbol, or on the first entry if that symbol
        // isn't offered.
        payDaySpinner.setSelection(findSelection());
    }
    private int findSelection(){
        // The char is turned into a one-character string to match the adapter entries; getPosition
        // returns -1 when there is no match, which becomes 0, so an unlisted '#' selects the first
        // symbol.
        int pos=payDayAdapter.getPosition(""+payDaySymbol);
        return pos > -1 ? pos : 0;
    }

    private void setAdapters(){
        dayAdapter.clear();
        dayAdapter.add("Sunday");
        dayAdapter.add("Monday");
        dayAdapter.add("Tuesday");
        dayAdapter.add("Wednesday");
        dayAdapter.add("Thursday");
        dayAdapter.add("Friday");
        dayAdapter.add("Saturday");
        payDayAdapter.clear();
        payDayAdapter.add("\u00A3");
        payDayAdapter.add("$");
        payDayAdapter.add("\u20AC");
        payDayAdapter.add("!");
        payDayAdapter.add("*");
        payDayAdapter.add("?");
        payDayAdapter.add(".");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
        if (parent==daySpinner){
            selected=position;
        }
        if (parent == payDaySpinner){
            // Each payday entry is a single character, so its first char is the whole symbol.
            payDaySymbol = payDayAdapter.getItem(position).toString().charAt(0);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){

    }


    @Override
    public void onClick(View v){
        // After the email is launched, control still reaches the else branch, but it matches
        // neither done nor payday there.
        if(v==emailDev){
            emailDeveloper();
        }
        if (v==termsButton){
            Intent i=new Intent(this,TermsActivity.class);
            startActivity(i);
        }else {
            if (v == done) {
                Intent i = new Intent();
                // Turns the index back into the one-based value the caller expects; for example,
                // index 0 (Sunday) is sent as 1.
                selected++;
                i.putExtra("firstDay", selected);
                i.putExtra("payDaySymbol", payDaySymbol);
                i.putExtra("notifyEvent", notifyEvent);
                // The 24-hour value is read straight from the switch, because onCheckedChanged
                // ignores the switch and the field only holds the initial value.
                i.putExtra("is24hour", hourSwitch.isChecked());
                setResult(RESULT_OK,i);
                finish();
            }
            if (v == payday) {
                // Opens the payday screen with the stored start date and, only when hasEnd is set,
                // the end date. This activity then finishes with RESULT_OK and an Intent carrying
                // no settings extras.
                Intent i = new Intent(this, PaydayActivity.class);
                i.putExtra("startYear", startYear);
                i.putExtra("startMonth", startMonth);
                i.putExtra("startDate", startDate);
                i.putExtra("hasEnd", hasEnd);
                if (hasEnd) {
                    i.putExtra("endYear", endYear);
                    i.putExtra("endMonth", endMonth);
                    i.putExtra("endDate", endDate);
                }
                startActivity(i);
                Intent i1=new Intent();
                setResult(RESULT_OK,i1);
                finish();

            }

        }
    }
    private void emailDeveloper(){
        // "X" stays as the version if the package lookup throws NameNotFoundException.
        String version="X";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch ( PackageManager.NameNotFoundException e){}
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps; the subject is the
        // app name followed by the version in parentheses.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name)+" ("+version+")");
        startActivity(emailIntent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        // Only the reminder buttons' check events are acted on (the 24-hour switch shares this
        // listener), because checking one radio button unchecks the other and fires an unchecked event.
        if (isChecked){
            if (buttonView==eventAlarm){
                notifyEvent =false;
            }else if (buttonView==eventNotification){
                notifyEvent=true;
            }
        }


    }



}
