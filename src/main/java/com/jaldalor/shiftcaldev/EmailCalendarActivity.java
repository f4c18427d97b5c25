/*
 * Shows a one-month calendar for the month and year passed in the launching intent and, on accept,
 * renders the month label, name bar and calendar into one JPEG that is attached to an email send
 * intent. onCreate wires the views and first points the calendar at a fixed month; the requested
 * month is applied only when the calendar calls calendarReady. constructBitmap reads the laid-out
 * sizes of the three views, so it needs layout to have run. sendEmail writes that image to the
 * cache directory and shares it through a FileProvider URI, and either button then finishes the
 * activity.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldalor.shiftcaldev.utils.Utils;
import com.jaldalor.shiftcaldev.views.CalendarView;
import com.jaldalor.shiftcaldev.views.NameBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class EmailCalendarActivity extends Activity implements View.OnClickListener, CalendarView.CalendarEventListener{
	
	CalendarView calView;
	TextView textView;
	NameBar nameBar;
	ImageButton done;
	ImageButton cancel;
	
	Locale locale;
	/**
	 * Built once in onCreate, e.g. month 0 and year 2013 in an English locale give "Shift Calendar
	 * for January 2013".
	 */
	String subject = "";
	
	int startDate;
	int startMonth;
	int startYear;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Utils.setOrientation(this);
		
		setContentView(R.layout.email_calendar);
		
		locale = Locale.getDefault();
		
		Intent i = getIntent();
		int firstDay = i.getIntExtra("firstDay", 2);
		// The day is always the 1st, so only the month and year from the intent matter for the
		// label and subject.
		startDate=1;
		// Zero-based as Calendar.MONTH expects, so the default 0 is January.
		startMonth = i.getIntExtra("Month", 0);
		startYear = i.getIntExtra("Year", 2013);
		char payDaySymbol = i.getCharExtra("payDaySymbol", '@');
		
		Calendar startCal = Calendar.getInstance();
		startCal.set(startYear, startMonth, startDate);
		
		textView = (TextView)findViewById(R.id.emailCalendarStartDate);
		subject = "Shift Calendar for " + dateText(startCal);
		textView.setText(dateText(startCal));
		done = (ImageButton)findViewById(R.id.emailCalendarAccept);
		done.setOnClickListener(this);
		cancel = (ImageButton)findViewById(R.id.emailCalendarCancel);
		cancel.setOnClickListener(this);
		nameBar = (NameBar)findViewById(R.id.emailCalendarNameBar);
		nameBar.setFirstDay(firstDay);
		calView = (CalendarView)findViewById(R.id.emailCalendarView);
		calView.setFullDisplay(false);
		calView.setPayDaySymbol(payDaySymbol);
		calView.setFirstDay(firstDay);
		// The requested month is applied later in calendarReady, once the view reports it is
		// ready.
		calView.setCalendar(2013, 0);
		calView.setCalendarEventListener(this);
		calView.setSingle(true);
	}
	
	/**
	 * Gives "<long month name> <year>" in the device locale, e.g. "March 2014"; it is used for
	 * both the visible label and the email subject.
	 */
	private String dateText(Calendar cal){
		String s = "";
		
		s += cal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale) + " ";
		s += cal.get(Calendar.YEAR);
		
		return s;
	}
	
	/**
	 * Writes the bitmap as a quality-100 JPEG into the app cache, replacing any file with that
	 * name, and returns null on an IOException so the caller can report the failure.
	 */
	public File generateFile(String fileName, Bitmap bitmap)
    {
        File file = new File(getCacheDir(), fileName);
        FileOutputStream fOut;

        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.close();
        } catch (IOException e) {
            return null;
        }
        return file;
    }
	
	private void sendEmail(){

		Bitmap bitmap = constructBitmap();
		
		Intent i = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
    	// setType clears the mailto data set above, so the intent is matched by MIME type alone.
    	i.setType("message/rfc822");
        // Lets the receiving mail app read the content URI attached below.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	i.putExtra(Intent.EXTRA_SUBJECT, subject);
    	
    	File file = generateFile("Calendar.jpg", bitmap);

        if (file == null) {
        	Toast.makeText(this, "There was a problem", Toast.LENGTH_SHORT).show();
        }
        else{
        	// The authority must match the app's declared FileProvider, or getUriForFile throws.
        	Uri nougatUri = FileProvider.getUriForFile(this, "com.jaldalor.shiftcaldev.provider", file);
        	i.putExtra(Intent.EXTRA_STREAM, nougatUri);
        	startActivity(i);
        }
	}
	
	/**
	 * Stacks the views vertically with a gap of half the name bar height, e.g. label 60, name bar
	 * 40 and calendar 800 give a 920 high image with the name bar at y=80 and the calendar at
	 * y=120.
	 */
	private Bitmap constructBitmap(){
		int calHeight = calView.getHeight();
		int calWidth = calView.getWidth();
		
		int nameBarHeight = nameBar.getHeight();
		int nameBarWidth = nameBar.getWidth();
		
		int spacingHeight = nameBarHeight/2;
		
		int startDateHeight = textView.getHeight();
		int startDateWidth = textView.getWidth();
		
		int bitmapHeight = calHeight+nameBarHeight+startDateHeight+spacingHeight;

		Bitmap emailBitmap = Bitmap.createBitmap(nameBarWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Bitmap startDateBitmap = Bitmap.createBitmap(startDateWidth, startDateHeight, Bitmap.Config.ARGB_8888);
		Canvas startDateCanvas = new Canvas(startDateBitmap);
		textView.draw(startDateCanvas);
		Bitmap nameBarBitmap = Bitmap.createBitmap(nameBarWidth, nameBarHeight, Bitmap.Config.ARGB_8888);
		Canvas nameBarCanvas = new Canvas(nameBarBitmap);
		nameBar.draw(nameBarCanvas);
		
		
		Canvas emailCanvas = new Canvas(emailBitmap);
		Paint p = new Paint();

		// Centred over the calendar's width, e.g. calendar 720 and label 300 give x=210.
		emailCanvas.drawBitmap(startDateBitmap, ((calWidth/2)-(startDateWidth/2)), 0, p);
		
		emailCanvas.drawBitmap(nameBarBitmap, 0, (startDateHeight+spacingHeight), p);
		
		emailCanvas.drawBitmap(calView.getBitmap(), 0, (startDateHeight+nameBarHeight+spacingHeight), p);
		
		
		
		return emailBitmap;
	}

	@Override
	public void onClick(View v) {
		// After done, finish runs even if the file could not be written and only the toast was
		// shown.
		if(v==cancel){
			finish();
		}
		if(v==done){
			sendEmail();
			finish();
		}
		
	}

	@Override
	public void newDate(int year, int month, int day) {}

	@Override
	public void startSelection(int year, int month, int day) {}

	@Override
	public void endSelection(int year, int month, int day) {}

	@Override
	public void longPress(int year, int month, int day) {}

	@Override
	public void cancelSelection() {}

	@Override
	public void verticalSwipe(boolean up) {}

	@Override
	public void calendarReady() {
		calView.setCalendar(startYear, startMonth);
	}

	@Override
	public void swipe(boolean left) {}

}
