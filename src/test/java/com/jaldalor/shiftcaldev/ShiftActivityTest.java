/*
 * Drives ShiftActivity and ShiftDisplay to check that deleting the first shift pattern leaves the
 * editor on the next pattern, so a later rename or backspace changes that pattern. It also checks
 * that clearing an empty display still lets each removeLabel take away just one label. Each
 * activity test fills the shared ShiftHolder itself, deletes through the discard button and its
 * confirm dialog, and idles the main looper so posted work runs before anything is checked.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jaldalor.shiftcaldev.data.Shift;
import com.jaldalor.shiftcaldev.data.ShiftHolder;
import com.jaldalor.shiftcaldev.views.ShiftDisplay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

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
        // Clearing the property after each test returns later tests to Robolectric's default
        // spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void editAfterDeletingFirstPatternIsKept() {
        // The holder is emptied so that only the two shifts added here exist.
        ShiftHolder.getHolder().clear();
        for (String name : new String[]{"Days", "Lates"}) {
            Shift shift = new Shift();
            shift.setName(name);
            ShiftHolder.getHolder().addShift(shift);
        }
        ShiftActivity activity = Robolectric.buildActivity(ShiftActivity.class).setup().get();
        activity.findViewById(R.id.discard).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm button posted to the main looper, so the editor has moved on
        // before its field is read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = (EditText) activity.findViewById(R.id.shiftEdit);
        // With the first pattern gone, the editor should be showing the second one, Lates.
        assertEquals("Lates", name.getText().toString());
        name.setText("Nights");
        activity.findViewById(R.id.shiftDone).performClick();
        // One pattern is left and it carries the new name, so the edit replaced Lates rather than
        // adding a pattern or being lost.
        assertEquals(1, ShiftHolder.getHolder().getCount());
        assertEquals("Nights", ShiftHolder.getHolder().getShift(0).getName());
    }

    // Draws the display as a device's frames would until its fades are done.
    private static void fade(View display) throws InterruptedException {
        // The 1×1 bitmap only gives draw a target; nothing drawn on it is checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Twenty frames 50 ms apart let about one second of real time pass across the draws.
        for (int frame = 0; frame < 20; frame++) {
            Thread.sleep(50);
            display.draw(canvas);
        }
    }

    @Test
    public void clearOfAnEmptyDisplayLeavesLaterRemovalsSingle() throws Exception {
        ShiftDisplay display = new ShiftDisplay(RuntimeEnvironment.getApplication());
        // The clear comes while the display is still empty, before any label exists.
        display.clear();
        display.addLabel(0);
        display.addLabel(0);
        // Two labels are added and one is removed, so exactly one cell should remain once the fade
        // is done.
        display.removeLabel();
        fade(display);
        ArrayList<Integer> cells = new ArrayList<Integer>();
        // getShift fills the given list with the display's cells.
        display.getShift(cells);
        assertEquals(1, cells.size());
    }

    @Test
    public void backspaceAfterDeletingAPatternRemovesOneCell() throws Exception {
        ShiftHolder.getHolder().clear();
        // Shift 1 gets one cell and Shift 2 gets two, so their sizes tell them apart.
        for (int cells = 1; cells <= 2; cells++) {
            Shift shift = new Shift();
            shift.setName("Shift " + cells);
            for (int i = 0; i < cells; i++) {
                shift.addShiftItem(0);
            }
            ShiftHolder.getHolder().addShift(shift);
        }
        ShiftActivity activity = Robolectric.buildActivity(ShiftActivity.class).setup().get();
        activity.findViewById(R.id.discard).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With Shift 1 deleted, the editor holds the two cells of Shift 2, and one backspace
        // should leave one.
        activity.findViewById(R.id.backspace).performClick();
        // Lets the removed cell fade out before Done reads the display.
        fade(activity.findViewById(R.id.shiftDisplay));
        activity.findViewById(R.id.shiftDone).performClick();
        // Index 0 is now Shift 2, down from two cells to one.
        assertEquals(1, ShiftHolder.getHolder().getShift(0).getSize());
    }
}
