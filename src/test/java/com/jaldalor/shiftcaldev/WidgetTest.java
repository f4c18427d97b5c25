/*
 * Runs the home-screen widget end to end. It saves a calendar file holding one labelled payday and
 * one event on the 15th of the current month, then creates a widget for ShiftCalWidgetProvider.
 * From then on, each command the widget sends reaches ShiftCalWidgetService through runService.
 * The test checks the month title across the previous and next buttons, taps the grid cell of the
 * 15th to read that day's details, and finally lays the widget out at 480 by 640 and saves a PNG
 * of it.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.data.Event;
import com.jaldalor.shiftcaldev.data.EventHolder;
import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.text.DateFormatSymbols;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept across runService calls so later commands reach the same service instance, as a running
     * service would, until it stops itself.
     */
    ShiftCalWidgetService service;

    @After
    public void tearDown() {
        // Runs after each test, since the test fills the label, day and event holders.
        AlarmTest.clearHolders();
    }

    /** Runs the service command the widget or provider started, as the system would. */
    void runService() {
        // Each provider or button command starts the service; this takes the next start that has
        // not been handled yet.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ShiftCalWidgetService.class.getName(), intent.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(ShiftCalWidgetService.class, intent).create().get();
        }
        // Flags 0 and start id 1 stand for a plain start.
        service.onStartCommand(intent, 0, 1);
        // A service that called stopSelf is dropped, so the next command builds and creates a
        // fresh one.
        if (shadowOf(service).isStoppedBySelf()) {
            service = null;
        }
    }

    static String title(Calendar month) {
        // For example, with an English default locale, month index 2 of 2024 gives "Mar 2024"; the
        // widget's title is expected in the same form.
        return new DateFormatSymbols().getShortMonths()[month.get(Calendar.MONTH)] + " "
                + month.get(Calendar.YEAR);
    }

    @Test
    public void drawsTheCalendarStepsMonthsAndShowsATappedDay() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        OverWatch.running = false;
        app.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE).edit()
                .putString("currentFile", "Work.shft").putInt("currentSlot", 0)
                .putBoolean("proFeaturesTrial", true).commit();
        Calendar month = Calendar.getInstance();
        // Day 15 exists in every month, and 10 o'clock becomes the event's start time.
        month.set(Calendar.DATE, 15);
        month.set(Calendar.HOUR_OF_DAY, 10);
        LabelData early = new LabelData();
        early.setId(1);
        early.setLabel("E");
        early.setDescription("Early");
        early.setColour(255, 200, 0);
        LabelHolder.getHolder().addLabel(early);
        DateInfo day = new DateInfo();
        // The last argument, 1, is the id given to the Early label above, whose description the
        // tapped day shows later.
        day.setDateInfo(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 15, 1);
        day.setPayday(true);
        DateInfoHolder.getHolder().add(day);
        Event dentist = new Event();
        dentist.setTitle("Dentist");
        dentist.setColour(0xff0064ff);
        dentist.setStartTime(month.getTimeInMillis());
        // Adding 3,600,000 ms makes the event one hour long, from 10:00 to 11:00.
        dentist.setFinishTime(month.getTimeInMillis() + 3600000);
        EventHolder.getHolder().add(dentist);
        // The settings above point currentFile at Work.shft, so the service reads this saved
        // calendar.
        AlarmTest.saveCalendar(MainActivityTest.calendarFile("Work.shft"));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ShiftCalWidgetProvider.class, R.layout.shiftcalwidget);
        // Creating the widget starts the service, and running that start fills the widget's views.
        runService();
        View widget = widgets.getViewFor(id);
        TextView text = (TextView) widget.findViewById(R.id.text);
        assertEquals(title(month), text.getText().toString());

        widget.findViewById(R.id.prev).performClick();
        runService();
        Calendar previous = (Calendar) month.clone();
        // Calendar.add rolls January back to December of the year before, so this check holds in
        // any month.
        previous.add(Calendar.MONTH, -1);
        assertEquals(title(previous), text.getText().toString());
        widget.findViewById(R.id.next).performClick();
        runService();
        assertEquals(title(month), text.getText().toString());

        // Monday starts the week: the 15th sits 14 cells after the 1st.
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DATE, 1);
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so (d + 5) % 7 maps Monday to 0 and
        // Sunday to 6. If the 1st is a Wednesday (4), the 1st lands in cell 2 and the 15th in cell
        // 16.
        int cell = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 14;
        // Cell ids are "b", then the column from 1 to 7, then the row; cell 16 gives column 3 and
        // row 3, so the id is "b33".
        int cellId = app.getResources().getIdentifier("b" + (cell % 7 + 1) + (cell / 7 + 1), "id",
                app.getPackageName());
        widget.findViewById(cellId).performClick();
        runService();
        String shown = ((TextView) widget.findViewById(R.id.textView)).getText().toString();
        // The shown text doubles as the failure message. It must contain the day number with
        // spaces around it, then on later lines the label description and the event title followed
        // by an opening bracket.
        assertTrue(shown, shown.contains(" 15 ") && shown.contains("\nEarly\nDentist ("));

        // The widget view has no size until it is measured and laid out, so these exact 480 by 640
        // pixels are set before drawing.
        widget.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 480, 640);
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        // The path is relative to the working directory; the image is only saved for viewing and
        // is not compared against anything.
        FileOutputStream out = new FileOutputStream("target/widget.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
