/*
 * Draws a DateDisplay for label id 1 into a 100x100 bitmap with native graphics, once with an
 * empty label text and once with a long one, and expects the pictures to differ, so the long text
 * leaves marks inside the day's bounds.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;
import com.jaldalor.shiftcaldev.views.DateDisplay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DateDisplayTest {

    private Bitmap drawn(String label) {
        // LabelHolder is shared, so it is emptied first to leave id 1 as its only label.
        LabelHolder.getHolder().clear();
        LabelData data = MainActivityTest.label(1, label);
        data.setColour(Color.WHITE);
        LabelHolder.getHolder().addLabel(data);
        DateDisplay display = new DateDisplay(RuntimeEnvironment.getApplication());
        display.setLabelId(1);
        // Laid out at 100x100 to match the bitmap it is drawn into.
        display.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        display.draw(new Canvas(bitmap));
        return bitmap;
    }

    @After
    public void clearHolders() {
        // Empties the shared holder after each test so later tests do not find label 1.
        LabelHolder.getHolder().clear();
    }

    @Test
    public void longLabelTextStaysOnTheDay() {
        assertFalse(drawn("").sameAs(drawn("Early shift at the north gate, then the long meeting in the east hall")));
    }
}
