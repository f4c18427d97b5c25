/*
 * Drives LabelPickerVertical through touches. held opens LabelActivity with an emptied
 * LabelHolder, presses on the first label and waits, after which a test drops the label by moving
 * and lifting, cancels the drag, or checks busy. The last test instead gives a fresh picker its
 * own one-label holder.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.jaldalor.shiftcaldev.data.LabelHolder;
import com.jaldalor.shiftcaldev.views.LabelPickerVertical;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LabelPickerVerticalTest {

    // Holds a finger on the first of the label screen's three labels until it is picked up.
    private LabelPickerVertical held() throws InterruptedException {
        LabelHolder.getHolder().clear();
        LabelActivity activity = Robolectric.buildActivity(LabelActivity.class).setup().get();
        LabelPickerVertical picker = (LabelPickerVertical) activity.findViewById(R.id.labelViewer);
        MainActivityTest.touch(picker, 5, 5, MotionEvent.ACTION_DOWN);
        // Real time passes before the main looper runs its queued work, so anything the press
        // scheduled for later gets its chance to run.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    @Test
    public void droppedLabelIsSelectedWhereItLies() throws Exception {
        LabelPickerVertical picker = held();
        // -2 is no index, so the value changes only if a LABEL_SELECTED event arrives.
        final int[] selected = {-2};
        picker.setLabelEventListener(new LabelPickerVertical.LabelEventListener() {
            public void labelEvent(int event, int index, int id) {
                if (event == LabelPickerVertical.LABEL_SELECTED) {
                    selected[0] = index;
                }
            }
        });
        // 1.5 widths down is the middle of index 1 when rows are as tall as the picker is wide, as
        // the expected index shows.
        float secondRow = picker.getWidth() * 1.5f;
        MainActivityTest.touch(picker, 5, secondRow, MotionEvent.ACTION_MOVE);
        MainActivityTest.touch(picker, 5, secondRow, MotionEvent.ACTION_UP);
        assertEquals(1, selected[0]);
    }

    @Test
    public void cancelledDragLeavesThePickerFree() throws Exception {
        LabelPickerVertical picker = held();
        MainActivityTest.touch(picker, 5, 5, MotionEvent.ACTION_CANCEL);
        // A cancel must end the drag as a lift would, or the picker stays busy.
        assertFalse(picker.busy());
    }

    @Test
    public void lastLabelIsNotTakenAway() {
        LabelHolder one = new LabelHolder();
        one.addLabel(MainActivityTest.label(1, "D"));
        LabelPickerVertical picker = new LabelPickerVertical(RuntimeEnvironment.getApplication());
        picker.useData(one);
        // Removing the only label is expected to leave the picker free.
        picker.removeLabel();
        assertFalse(picker.busy());
    }
}
