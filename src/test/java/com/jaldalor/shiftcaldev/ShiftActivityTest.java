package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.jaldalor.shiftcaldev.data.Shift;
import com.jaldalor.shiftcaldev.data.ShiftHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShiftActivityTest {

    // Robolectric's own spinner calls the listener on every setSelection; a device, as this
    // setting makes it, tells of a selection only when it changes.
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void editAfterDeletingFirstPatternIsKept() {
        ShiftHolder.getHolder().clear();
        for (String name : new String[]{"Days", "Lates"}) {
            Shift shift = new Shift();
            shift.setName(name);
            ShiftHolder.getHolder().addShift(shift);
        }
        ShiftActivity activity = Robolectric.buildActivity(ShiftActivity.class).setup().get();
        activity.findViewById(R.id.discard).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = (EditText) activity.findViewById(R.id.shiftEdit);
        assertEquals("Lates", name.getText().toString());
        name.setText("Nights");
        activity.findViewById(R.id.shiftDone).performClick();
        assertEquals(1, ShiftHolder.getHolder().getCount());
        assertEquals("Nights", ShiftHolder.getHolder().getShift(0).getName());
    }
}
