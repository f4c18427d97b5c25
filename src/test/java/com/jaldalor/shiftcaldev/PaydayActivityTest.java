/*
 * Checks that choosing a monthly payday in PaydayActivity marks paydays only inside the date range
 * that its starting intent gives. It does this by reading the shared DateInfoHolder after Accept
 * is pressed.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaydayActivityTest {

    /**
     * Months are zero-based as in Calendar, and the year is fixed at 2024; a day with no stored
     * DateInfo counts as no payday, hence the null check.
     */
    static boolean payday(int month, int date) {
        DateInfo day = DateInfoHolder.getHolder().get(2024, month, date);
        return day != null && day.isPayday();
    }

    @Test
    public void monthlyPaydaysStayWithinTheChosenRange() {
        // Empties the holder first so that no day stored before this test can pass as a payday.
        DateInfoHolder.getHolder().clear();
        // 15 Jan to 10 Mar 2024, paid on the 5th: 5 Jan is before the start.
        Intent range = new Intent().putExtra("hasEnd", true).putExtra("startYear", 2024)
                .putExtra("startMonth", 0).putExtra("startDate", 15).putExtra("endYear", 2024)
                .putExtra("endMonth", 2).putExtra("endDate", 10);
        PaydayActivity activity = Robolectric.buildActivity(PaydayActivity.class, range).setup().get();
        // Switches to monthly paydays; index 4 of the date spinner below then picks its fifth
        // entry.
        activity.findViewById(R.id.paydayRadioMonth).performClick();
        ((Spinner) activity.findViewById(R.id.paydaySpinnerDate)).setSelection(4);
        activity.findViewById(R.id.paydayAccept).performClick();
        // Months 0, 1 and 2 are January to March, so only the 5th that falls before the start
        // stays unmarked.
        assertFalse(payday(0, 5));
        assertTrue(payday(1, 5));
        assertTrue(payday(2, 5));
    }
}
