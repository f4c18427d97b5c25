/*
 * Creates a repeating event from 31 January 2025 to 31 May 2025 through EditEventActivity's views,
 * then checks the day of month of every event left in the shared EventHolder. Months are
 * zero-based, so month 0 is January and 4 is May.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.jaldalor.shiftcaldev.data.Event;
import com.jaldalor.shiftcaldev.data.EventHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EditEventActivityTest {

    @Test
    public void monthlyRepeatFromThe31stKeepsItsDay() {
        EventHolder holder = EventHolder.getHolder();
        holder.clear();
        holder.add(new Event());
        Intent day = new Intent().putExtra("new", true).putExtra("selected", true)
                .putExtra("year", 2025).putExtra("month", 0).putExtra("date", 31);
        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class, day).setup().get();
        ((Switch) activity.findViewById(R.id.repeatSwitch)).setChecked(true);
        ((EditText) activity.findViewById(R.id.eventRepeatNumber)).setText("1");
        ((Spinner) activity.findViewById(R.id.eventRepeatSpinner)).setSelection(2);
        // The end date is set through the date dialog this button opens, as a user would.
        activity.findViewById(R.id.repeatEndDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2025, 4, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button left on the main thread before Done is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buttonDone).performClick();

        StringBuilder days = new StringBuilder();
        Calendar start = Calendar.getInstance();
        for (int i = 0; i < holder.getCount(); i++) {
            start.setTimeInMillis(holder.get(i).getStartTime());
            days.append(start.get(Calendar.DATE)).append(' ');
        }
        // One event per month from January to May: 31, then 28 in February 2025, which is not a
        // leap year, then 31 in March because the day returns to 31 instead of staying at 28, then
        // 30 in April and 31 in May.
        assertEquals("31 28 31 30 31 ", days.toString());
    }
}
