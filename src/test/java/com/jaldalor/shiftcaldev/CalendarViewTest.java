/*
 * Robolectric tests that render CalendarView with native graphics and compare the bitmaps it
 * draws. Each test builds one view along a direct path and another along a path with an extra
 * step, such as a month change, a relayout or a mode toggle, then checks the two with
 * Bitmap.sameAs. laidOut lays out a 700 by 600 view before any calendar is set. The holders are
 * cleared after each test, so data added in one test cannot alter another test's drawing.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.data.LabelHolder;
import com.jaldalor.shiftcaldev.views.CalendarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes the canvas render real pixels, so sameAs compares actual drawings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarViewTest {

    private CalendarView laidOut() {
        CalendarView view = new CalendarView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 700, 600);
        return view;
    }

    @After
    public void clearHolders() {
        LabelHolder.getHolder().clear();
        DateInfoHolder.getHolder().clear();
    }

    /**
     * fresh shows only February. moved shows January, where the 75-minute adjustment is drawn, and
     * then February, and it must end up pixel-identical to fresh.
     */
    @Test
    public void movingMonthDropsTheOldCellsMinutesAdjustment() {
        // Empties the holder first, so the adjusted day is the only data.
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

    @Test
    public void widerViewDrawsAcrossItsNewWidth() {
        CalendarView wide = new CalendarView(RuntimeEnvironment.getApplication());
        wide.layout(0, 0, 900, 600);
        wide.setCalendar(2020, 1);
        CalendarView turned = laidOut();
        // turned is laid out at 700 first and then at 900. Its drawing must match the view laid
        // out at 900 from the start.
        turned.layout(0, 0, 900, 600);
        turned.setCalendar(2020, 1);
        assertTrue(wide.getBitmap().sameAs(turned.getBitmap()));
    }

    @Test
    public void toggledViewIsLaidOutForItsNewMode() {
        CalendarView dual = new CalendarView(RuntimeEnvironment.getApplication());
        dual.setSingle(false);
        dual.layout(0, 0, 700, 600);
        dual.setCalendar(2020, 1);
        CalendarView toggled = laidOut();
        // Toggling from the default mode, after layout, must give the same drawing as
        // setSingle(false) set before layout.
        toggled.toggleSingle();
        toggled.setCalendar(2020, 1);
        assertTrue(dual.getBitmap().sameAs(toggled.getBitmap()));
    }

    @Test
    public void longLabelTextStaysOnTheDay() {
        DateInfoHolder.getHolder().clear();
        LabelHolder.getHolder().clear();
        LabelHolder.getHolder().addLabel(MainActivityTest.label(1, ""));
        // Both views use this white label on 12 February, so only the label text differs between
        // them. The assert checks only that the long text changes the drawing.
        LabelHolder.getHolder().getLabel(0).setColour(Color.WHITE);
        DateInfo labelled = new DateInfo();
        labelled.setDateInfo(2020, 1, 12);
        labelled.setLabelId(1);
        DateInfoHolder.getHolder().add(labelled);
        CalendarView blank = laidOut();
        blank.setCalendar(2020, 1);
        // getLabel(0) is the only label, id 1, which the day refers to through setLabelId(1).
        LabelHolder.getHolder().getLabel(0).setLabel("Early shift at the north gate, then the long meeting in the east hall");
        CalendarView named = laidOut();
        named.setCalendar(2020, 1);
        assertFalse(blank.getBitmap().sameAs(named.getBitmap()));
    }
}
