/*
 * Opens ColourPickerActivity, with or without a starting colour extra, drags on its base and
 * picker views through MainActivityTest.drag, presses done and reads the returned colour extra, or
 * checks the seekbar the starting colour set up.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColourPickerActivityTest {

    @Test
    public void pickedColourIsReturned() {
        Intent intent = new Intent().putExtra("colour", Color.rgb(40, 200, 90));
        ColourPickerActivity activity = Robolectric.buildActivity(ColourPickerActivity.class, intent)
                .setup().get();
        View picker = activity.findViewById(R.id.colourPicker);
        // A drag that starts and ends at 0,0 acts as a tap on the picker's top left corner.
        MainActivityTest.drag(picker, 0, 0, 0, 0);
        activity.findViewById(R.id.colourPickerDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Green is the base, kept at 200 by the seekbar; the top left corner is red 0 and blue 0.
        assertEquals(Color.rgb(0, 200, 0), shadowOf(activity).getResultIntent().getIntExtra("colour", 0));
    }

    @Test
    public void dragPastTheLastColumnKeepsGrey() {
        ColourPickerActivity activity = Robolectric.buildActivity(ColourPickerActivity.class).setup().get();
        View base = activity.findViewById(R.id.baseColour);
        // Starts 5 px inside the base bar's right edge and ends 50 px past it.
        MainActivityTest.drag(base, base.getWidth() - 5, 5, base.getWidth() + 50, 5);
        // past the picker's right edge the grey base gives white
        View picker = activity.findViewById(R.id.colourPicker);
        // An x of twice the picker's width lies beyond its right edge.
        MainActivityTest.drag(picker, picker.getWidth() * 2, 0, picker.getWidth() * 2, 0);
        activity.findViewById(R.id.colourPickerDone).performClick();
        // The default of 0 differs from white, so a missing extra fails the check.
        assertEquals(Color.WHITE, shadowOf(activity).getResultIntent().getIntExtra("colour", 0));
    }

    @Test
    public void yellowStartsTheSeekbarAtItsStrongestChannel() {
        Intent intent = new Intent().putExtra("colour", Color.rgb(200, 200, 10));
        ColourPickerActivity activity = Robolectric.buildActivity(ColourPickerActivity.class, intent)
                .setup().get();
        // Red and green are both 200 and blue 10; the seekbar starts at 200, the largest channel.
        assertEquals(200, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }
}
