package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;

    @Before
    public void startWithNewCalendar() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseCalendarActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(3, chooser.getIntExtra("loadStatus", 0));
        assertTrue(chooser.getBooleanExtra("external", false));
        Intent result = new Intent().putExtra("currentFile", "Work.shft").putExtra("newCal", true)
                .putExtra("currentSlot", 0);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
    }

    static void touch(View view, float x, float y, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, fromX, fromY, MotionEvent.ACTION_DOWN);
        touch(view, toX, toY, MotionEvent.ACTION_MOVE);
        touch(view, toX, toY, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paintsPickedLabelOntoTappedDayAndSavesIt() throws Exception {
        LabelData early = new LabelData();
        early.setId(1);
        early.setLabel("E");
        LabelHolder.getHolder().addLabel(early);

        View unlock = activity.findViewById(R.id.unlock);
        drag(unlock, 5, unlock.getHeight() / 2f, unlock.getWidth(), unlock.getHeight() / 2f);
        View picker = activity.findViewById(R.id.labelPicker);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labelScroller).getVisibility());
        float labelX = picker.getHeight() * 1.5f;
        drag(picker, labelX, 5, labelX, 5);

        View calendar = activity.findViewById(R.id.calendarView);
        float cellX = calendar.getWidth() / 14f, cellY = calendar.getHeight() * 3 / 12f;
        drag(calendar, cellX, cellY, cellX, cellY);

        LabelHolder.getHolder().clear();
        DateInfoHolder.getHolder().clear();
        File file = new File(Environment.getExternalStorageDirectory(), "ShiftWorkCalendars/Work.shft");
        DataInputStream din = new DataInputStream(new GZIPInputStream(new FileInputStream(file)));
        assertEquals(0, din.read());
        din.read();
        LabelHolder.getHolder().loadData(din);
        DateInfoHolder.getHolder().loadData(din);
        din.close();
        assertEquals("E", LabelHolder.getHolder().getLabel(0).getLabel());
        assertEquals(1, DateInfoHolder.getHolder().size());
        assertEquals(1, DateInfoHolder.getHolder().get(0).getLabelId());
    }

    @Test
    public void swipeMovesToNextMonth() {
        View calendar = activity.findViewById(R.id.calendarView);
        drag(calendar, calendar.getWidth() - 5, 100, 5, 100);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DATE, 1);
        next.add(Calendar.MONTH, 1);
        String expected = next.getDisplayName(Calendar.MONTH, Calendar.LONG, java.util.Locale.getDefault())
                + " " + next.get(Calendar.YEAR);
        assertEquals(expected, ((TextView) activity.findViewById(R.id.monthText)).getText().toString());
    }
}
