package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertTrue;

import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.views.CalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarViewTest {

    private CalendarView laidOut() {
        CalendarView view = new CalendarView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 700, 600);
        return view;
    }

    @Test
    public void movingMonthDropsTheOldCellsMinutesAdjustment() {
        DateInfoHolder.getHolder().clear();
        DateInfo adjusted = new DateInfo();
        adjusted.setDateInfo(2020, 0, 15);
        adjusted.setMinutesAdjust(75);
        DateInfoHolder.getHolder().add(adjusted);
        CalendarView fresh = laidOut();
        fresh.setCalendar(2020, 1);
        // 15 January sits in the cell that shows 12 February a month later, a day without data.
        CalendarView moved = laidOut();
        moved.setCalendar(2020, 0);
        moved.setCalendar(2020, 1);
        assertTrue(fresh.getBitmap().sameAs(moved.getBitmap()));
    }
}
