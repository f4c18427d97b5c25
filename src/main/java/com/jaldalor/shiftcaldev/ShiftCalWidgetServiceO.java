/*
 * Runs the home-screen calendar widget. Every start command reloads settings and paints, reads the
 * saved calendar file once, then acts on the intent's action: redraw all widgets, step one
 * widget's month, select a tapped date, cycle events, or save or clear state. Each widget's
 * selected and viewed dates live in the in-memory hash, keyed by widget id. A save alarm copies
 * them to the "WidgetPrefs" preferences about a minute after each change, and they are read back
 * from there when missing. Drawing runs newMonth and getData to fill the shared 7 by 6 grid
 * arrays, myDraw to paint them onto shared bitmaps, and updateRemoteView to set texts and click
 * intents and push the views.
 */
package com.jaldalor.shiftcaldev;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jaldalor.shiftcaldev.data.CalendarData;
import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.data.Event;
import com.jaldalor.shiftcaldev.data.EventHolder;
import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;
import com.jaldalor.shiftcaldev.data.ShiftHolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * An internal Service for the widget calendar, handles user taps, and calendar and click and redraw events
 */
public class ShiftCalWidgetServiceO extends Service {

	/**
	 * Obtained once in onCreate; used both to list this app's widget ids and to push each finished
	 * RemoteViews to one widget.
	 */
	AppWidgetManager appWidgetManager;
	/**
	 * One RemoteViews is shared by every widget: each update overwrites its texts, images, row
	 * visibility and click intents for the current widget id before it is pushed.
	 */
	RemoteViews remoteViews;
	/**
	 * Per-widget state keyed by widget id; each list holds exactly five values in the order
	 * selected date, selected month, selected year, viewing month, viewing year, and is read back
	 * by position in selectDatesFromId and saveHashMap.
	 */
	SparseArray<List<Integer>> hash;
	/**
	 * Fired by the save alarm; its intent carries stop=true, so the service writes hash to
	 * preferences and then stops itself.
	 */
	private static final String SAVEALARM = "com.jaldalor.shiftcal.SAVEALARM";
	/**
	 * Redraws every widget and then stops the service, whatever the stop extra says.
	 */
	private static final String UPDATE = "com.jaldalor.shiftcal.UPDATE_WIDGET";
	/**
	 * NEXT_EVENT, DATE_CLICKED, NEXT_CLICKED and PREV_CLICKED are prefixes: registerListeners
	 * appends the widget id and obtainIdFromIntent strips the prefix off again. None of the four
	 * contains another, so each tap intent passes exactly one contains() test in onStartCommand.
	 */
	private static final String NEXT_EVENT = "com.jaldalor.shiftcal.NEXT_EVENT";
	private static final String DATE_CLICKED = "com.jaldalor.shiftcal.ACTION.DATE_CLICKED";
 	private static final String NEXT_CLICKED = "com.jaldalor.shiftcal.ACTION.NEXT";
	private static final String PREV_CLICKED = "com.jaldalor.shiftcal.ACTION.PREV";
	/**
	 * Scheduled by setAlarm and cancelled by cancelAlarms, both with request code 45, so both
	 * build an equal PendingIntent.
	 */
	private static final String MIDNIGHT = "com.jaldalor.shiftcal.ACTION.MIDNIGHT";
	private static final String DELETED = "com.jaldalor.shiftcal.DELETED";
	private static final String DISABLED = "com.jaldalor.shiftcal.DISABLED";
	/**
	 * Draws into bitmap; both are created once in setData and reused, and drawCalendar clears the
	 * whole bitmap to transparent before each redraw.
	 */
	Canvas widgetCanvas;
	public Bitmap bitmap;
	/**
	 * Strip holding the seven weekday names, drawn by myDraw alongside the grid and sent to its
	 * own image view.
	 */
	public Bitmap dayNamesBitmap;
	public Canvas dayNamesCanvas;
	/**
	 * Replaced on every start command by loadSettings from the "payDaySymbol" preference, which
	 * falls back to defaultPay; drawn large and faint in the middle of payday cells.
	 */
	char paySymbol = '£';
	/**
	 * radius is set by drawCalendar and the four insets by setSizes, all from the current cell
	 * size just before drawing.
	 */
	float radius;
	float padding;
	float bigInset;
	float smallInset;
	float bigInset2;
	float smallInset2;
	/**
	 * Info panel text built by updateRemoteView: weekday, date, short month, year and holiday name
	 * on the first line, then the label description and the event summary.
	 */
	String text;
	
	/**
	 * Refreshed from the device's 12/24-hour setting on every start command; eventDetails uses it
	 * to format times.
	 */
	boolean is24hour = true;
	Locale  locale = Locale.getDefault();
	DateInfoHolder dateInfoHolder;
	LabelHolder labelHolder;
	
	/**
	 * Set from loadMasterData's result. Once true, this service instance never reads the calendar
	 * file again; while false, every later start command tries again.
	 */
	boolean dataLoaded = false;
	/**
	 * A currentSlot above zero selects the internal "cloud<slot>.shft" file; otherwise currentFile
	 * is read from external storage. Both come from loadSettings.
	 */
	int currentSlot = 0;
	String currentFile = null;
	boolean showMultiEvents = false;
	/**
	 * Index into the selected date's events: reset to 0 by a date tap, advanced by a NEXT_EVENT
	 * tap, and wrapped back to 0 by info once it passes the last event.
	 */
	int currentEvent = 0;
	/**
	 * Read from the "proFeaturesTrial" preference. When false, labels, event bars, paydays and
	 * holidays are not drawn, and the info panel shows prompt text in place of label and event
	 * details.
	 */
	boolean widgetUnlocked = true;
	
	boolean showNextPrev = false;
	
	/**
	 * Translucent black, alpha 125 of 255 as set in initPaint, laid over cells that belong to the
	 * neighbouring months.
	 */
	public Paint alphaPaint = new Paint();
	private Paint backgroundPaint = new Paint();
	
	/**
	 * Grid arrays are indexed [column][row], with columns 1 to 7 and rows 1 to 6, so newMonth
	 * never fills index 0 of either dimension.
	 */
	public boolean[][] hol = new boolean[8][7];
	public boolean[][] pay = new boolean[8][7];
	public int [][] calDataDates = new int [8][7];
	public int [][] calDataColours = new int [8][7];
	/**
	 * Holds 1 for days of the viewed month and 3 for leading or trailing days of the neighbouring
	 * months; any value of 3 or more dims the cell, and dateClicked ignores taps on it.
	 */
	public int [][] calDataComments = new int [8][7];
	public String [][] calDataLabelText = new String [8][7];
	/**
	 * One CalendarData per cell, created in onCreate; getData resets each one and fills it with
	 * the cell's event ids.
	 */
	private CalendarData [][] calendarData = new CalendarData[8][7];
	
	public String[] shortWeekdays;
	public String[] shortMonths;
	
	/**
	 * First weekday of the grid, from the "firstDay" preference: 1 starts on Sunday, 2 on Monday,
	 * 3 to 7 on Tuesday to Saturday (java.util.Calendar's DAY_OF_WEEK numbering), and 0 on
	 * Saturday. getDay and newMonth both translate through it.
	 */
	public int dayStartRef = 2;
	
	/**
	 * Months are 0-based as in java.util.Calendar. These fields belong to whichever widget
	 * selectDatesFromId loaded last, so every handler calls it before drawing.
	 */
	int viewingMonth, viewingYear, selectedDate, selectedMonth, selectedYear, todayDate, todayMonth, todayYear;
	public int dayNamesWidth = 0;
	public int dayNamesHeight = 0;
	public int width = 0;
	public int height = 0;
	/**
	 * Number of grid rows holding days of the viewed month (4, 5 or 6), set by newMonth.
	 * drawCalendar divides the bitmap height by it, and setRows hides the unused rows of tap
	 * targets.
	 */
	public int bigRows = 5;
	
	char defaultPay = '?';
	
	final String TAG = "ShiftCalWidget";
	
	
	/**
	 * Prepares shared state once per service instance: a CalendarData per cell, today's date
	 * (which also arms the midnight alarm), the RemoteViews, the API level, the fixed-size bitmaps
	 * and the event holder singleton.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		for (int x = 0 ; x < 8 ; x++) {
			for (int y = 0 ; y < 7 ; y++) {
				this.calendarData[x][y] = new CalendarData();
			}
		}
		hash = new SparseArray<List<Integer>>();
		this.getToday();
		 remoteViews = new RemoteViews(this.getPackageName(), R.layout.shiftcalwidget);
	      appWidgetManager = AppWidgetManager.getInstance(this);
	      
	      androidVersion  = Build.VERSION.SDK_INT;
	  	
	      this.setData();
		eventHolder = EventHolder.getHolder();
	}

	
	
	/**
	 * Captures today's date and re-arms the midnight alarm. It runs on every start command, but
	 * setAlarm always builds the same PendingIntent, so the new alarm replaces the old one instead
	 * of adding another.
	 */
	private void getToday() {
		GregorianCalendar myCal = new GregorianCalendar();
		this.todayDate = myCal.get(Calendar.DATE);
		this.todayMonth = myCal.get(Calendar.MONTH);
		this.todayYear = myCal.get(Calendar.YEAR);
		
		this.setAlarm();
		
	}
	private void setAlarm() {
		 // The MIDNIGHT action and request code 45 identify this alarm; cancelAlarms rebuilds the
		 // same pair to cancel it.
		 Intent intent = new Intent(this, this.getClass());
		 intent.setAction(ShiftCalWidgetServiceO.MIDNIGHT);
		      PendingIntent pendingIntent = PendingIntent.getService(this, 45 , intent, 0);

		      AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

		      // one second past the coming midnight
		      java.util.Calendar TIME = java.util.Calendar.getInstance();
		      TIME.set(java.util.Calendar.HOUR_OF_DAY, 0);
		      TIME.set(java.util.Calendar.MINUTE, 0);
		      TIME.set(java.util.Calendar.SECOND, 1);
			  TIME.set(java.util.Calendar.MILLISECOND, 0);
		      // For example, at 22:30 the fields give 00:00:01 of the same day, which has already
		      // passed; adding one day moves it to 00:00:01 of the next day.
		      TIME.add(Calendar.DATE, 1);

		      // An RTC alarm does not wake the device; it is delivered the next time the device is
		      // awake.
		      am.set(AlarmManager.RTC, TIME.getTimeInMillis(), pendingIntent);
		
	}
	/**
	 * Packs a widget's state in the fixed five-value order that hash entries use.
	 */
	private List<Integer> getList(int date, int month, int year, int vMonth, int vYear) {
		List<Integer> data = new ArrayList<Integer>();
		data.add(date);
		data.add(month);
		data.add(year);
		data.add(vMonth);
		data.add(vYear);
		return data;
	}
	EventHolder eventHolder;
	/**
	 * Returns a summary of the selected date's current event, or "" when the date has none. With
	 * several events it prefixes the position: three events and currentEvent 1 give "(2/3) ". A
	 * currentEvent past the end, such as 3 after another NEXT_EVENT tap, is wrapped to 0 first.
	 */
	private String info(int date, int month, int year) {
		String s = "";
		// Reset on each call so a date with one event or none never keeps the flag from an earlier
		// call.
		this.showMultiEvents = false;
		
		if (!this.widgetUnlocked) {
			s = "To Activate Widget";
		} else {
		
		ArrayList<Integer> selectedEvents = new ArrayList<Integer>();
		 
		// Fills selectedEvents with the ids of that day's events; eventHolder.get turns an id back
		// into its Event.
		eventHolder.getEvents(year, month, date, selectedEvents);
		 if (selectedEvents.size() > 0) {
			 if (selectedEvents.size() > 1) {
				 this.showMultiEvents = true;
			 }
			 if (this.currentEvent>=selectedEvents.size()) {
				 currentEvent = 0;
			 }
			 Event event = eventHolder.get(selectedEvents.get(currentEvent));
			 
			
			 if (event != null) {
				 String results = "";
				 if (this.showMultiEvents) {
					results = "("+(currentEvent+1)+"/"+selectedEvents.size()+") ";
				 }
				 s = results + event.getTitle() + eventDetails(event);
			 }
		 }
		}
		return s;
	}
	
	/**
	 * Builds " (start to finish)" for an event, adding its description on a new line when it has
	 * one. Same-day events show "All Day" or two clock times. Events spanning several days show
	 * each end as day, short month name in the default locale, and year.
	 */
	private String eventDetails(Event event) {
		StringBuilder details = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		
		GregorianCalendar cal = new GregorianCalendar();
		details.append(" (");
		
		if (event.isSameDay()) {
			
			if (event.isAllDay()) {
				details.append("All Day");
			} else {
				cal.setTimeInMillis(event.getStartTime());
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				boolean am = true;
				// In 12-hour mode, hour 0 becomes 12 AM, 12 stays 12 PM, and 13 to 23 become 1 to
				// 11 PM; 13:05 prints as "1:05 PM".
				if (!is24hour) {
					if (hour>=12)
						am = false;
					if (hour>12) {
						hour = hour - 12;
					}
					if (hour==0) hour = 12;
				}
				details.append(hour).append(":");
			    int min = cal.get(Calendar.MINUTE);
				// Pads minutes to two digits, so 9:07 is not shown as 9:7.
				if (min<10) {
					details.append("0");
				}
				details.append(min);
				if (!is24hour)
					details.append(" ").append((am)?"AM":"PM");
				details.append(" to ");
				cal.setTimeInMillis(event.getFinishTime());
				hour = cal.get(Calendar.HOUR_OF_DAY);
				am = true;
				if (!is24hour) {
					if (hour>=12) am = false;
					if (hour>12) {
						hour = hour - 12;
					}
					if (hour==0) hour = 12;
				}
				details.append(hour).append(":");
				min = cal.get(Calendar.MINUTE);
				if (min<10) {
					details.append("0");
				}
				details.append(min);
				if (!is24hour)
					details.append(" ").append((am)?"AM":"PM");
				
			}
		} else {
			cal.setTimeInMillis(event.getStartTime());
			details.append(cal.get(java.util.Calendar.DAY_OF_MONTH)).append(" ").append(cal.getDisplayName(java.util.Calendar.MONTH, GregorianCalendar.SHORT, locale)).append(" ").append(cal.get(Calendar.YEAR)).append(" to ");
			cal.setTimeInMillis(event.getFinishTime());
			details.append(cal.get(java.util.Calendar.DAY_OF_MONTH)).append(" ")
			.append(cal.getDisplayName(java.util.Calendar.MONTH, GregorianCalendar.SHORT, locale)).append(" ").append(cal.get(Calendar.YEAR));
		}
		
		if (event.getDescription() != null && !event.getDescription().equalsIgnoreCase("")) {
			desc.append(event.getDescription());
		}
		
		
		details.append(")");
		
		
		return (desc.length()> 0) ? details.toString()+"\n"+desc.toString() : details.toString();
		
	}

	/**
	 * Returns the description of the label on that date, or "" when the date has no DateInfo or
	 * its label id matches no label.
	 */
	private String data(int date, int month, int year) {
		String s = "";
		if (!this.widgetUnlocked) {
			s = "Unlock Pro Features";
		} else {
		DateInfo d;
		d = dateInfoHolder.get(year, month, date);
		 
		if (d != null) {
			 LabelData l;
			 l = labelHolder.findLabelById(d.getLabelId());
			
			if (l != null)
				s = l.getDescription();
		 }
		}
		return s;
	}
	
	int androidVersion = 0;
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		boolean stop = false;
		if (intent != null) {
			this.loadMain(this);
			this.getToday();
			showNextPrev = true;
			
			// Plain actions are matched with equals; tap actions carry a widget id suffix and are
			// matched with contains further down.
			if (intent.getAction().equals(SAVEALARM)) {
				saveHashMap();
			}
			if (intent.getAction().equals(MIDNIGHT)) {
				midnight();
			}
			if (intent.getAction().equals(ShiftCalWidgetServiceO.UPDATE)) {
				updateWidgets();
				saveHashMap();
				stop = true;
			}
			if (intent.getAction().equals(ShiftCalWidgetServiceO.DELETED)) {
				deleteWidget(intent);
			}
			if (intent.getAction().equals(ShiftCalWidgetServiceO.DISABLED)) {
				disableWidgets(intent);
			}


			if (intent.getAction().contains(ShiftCalWidgetServiceO.PREV_CLICKED)) {
				prevClicked(intent);
			}
			if (intent.getAction().contains(ShiftCalWidgetServiceO.NEXT_CLICKED)) {
				nextClicked(intent);
			}
			if (intent.getAction().contains(ShiftCalWidgetServiceO.DATE_CLICKED)) {
				// A newly tapped date starts again at its first event.
				currentEvent = 0;
			    dateClicked(intent);
			}
			// Cycles to the selected date's next event; info wraps the index, so the tap after the
			// last event shows the first one again.
			if (intent.getAction().contains(ShiftCalWidgetServiceO.NEXT_EVENT)) {
				currentEvent++;
				int widgetId = obtainIdFromIntent(intent,NEXT_EVENT);
				// selectDatesFromId always returns true; it is called here to load this widget's
				// dates into the shared fields before drawing.
				if (this.selectDatesFromId(widgetId)) {

				}
				drawCalendar(widgetId, remoteViews, R.id.imageViewImage, this);
				updateRemoteView(widgetId);
			}
		}
 		// Only UPDATE sets stop directly; otherwise the "stop" extra decides, and setSaveAlarm
 		// sets it to true. Tap handlers therefore leave the service running with its in-memory
 		// hash intact.
 		if (stop == false && intent != null) {
 			 stop = intent.getBooleanExtra("stop", false);
		}
		if (stop) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}
	/**
	 * Moves every widget to the new day. getToday refreshes the date and arms the next midnight
	 * alarm, updateWidgets(true) overwrites each widget's selected and viewed dates with today,
	 * and the save alarm then writes those values to preferences.
	 */
	private void midnight() {
		this.getToday();
		this.updateWidgets(true);
		setSaveAlarm();
	}
	/**
	 * Clears every stored widget position and cancels both the midnight and save alarms; the
	 * in-memory hash is left as it is.
	 */
	private void disableWidgets(Intent intent) {
		SharedPreferences myPrefs = this.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = myPrefs.edit();
		editor.clear();
		editor.commit();
		cancelAlarms(this);
	}
	/**
	 * Expects an int array extra named "widgetId". For each id it drops the in-memory entry and
	 * the five stored keys, then commits once at the end. An intent without the extra changes
	 * nothing.
	 */
	private void deleteWidget(Intent intent) {
		if (intent.hasExtra("widgetId")) {
			
			final int [] widgetIds = intent.getIntArrayExtra("widgetId");
			SharedPreferences myPrefs = this.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = myPrefs.edit();
			for (int widgetId : widgetIds) {
			hash.remove(widgetId);
			editor.remove("selDate"+widgetId);
			editor.remove("selMonth"+widgetId);
			editor.remove("selYear"+widgetId);
			editor.remove("viewMonth"+widgetId);
			editor.remove("viewYear"+widgetId);
			}
			editor.commit();
		}
	}
	/**
	 * The grid arrays are shared by all widgets, so newMonth first rebuilds them for this widget's
	 * viewed month; only then do the tapped cell's X (column) and Y (row) extras map to the right
	 * date. Taps on neighbouring-month days (code 3 or more) are ignored.
	 */
	private void dateClicked(Intent intent) {
		int widgetId = this.obtainIdFromIntent(intent, ShiftCalWidgetServiceO.DATE_CLICKED);
		if (selectDatesFromId(widgetId)) {
			newMonth(viewingMonth, viewingYear);
			int x = intent.getIntExtra("X", 0);
			int y = intent.getIntExtra("Y", 0);
			if (calDataComments[x][y]>= 3) {
			} else 
			{
				selectedDate = calDataDates[x][y];
				selectedMonth = viewingMonth;
				selectedYear = viewingYear;
				drawCalendar(widgetId, remoteViews, R.id.imageViewImage, this);
				updateRemoteView(widgetId);
				// The new state goes into hash at once; the save alarm writes it to preferences a
				// minute later.
				hash.put(widgetId, getList(selectedDate, selectedMonth, selectedYear, viewingMonth, viewingYear));
				setSaveAlarm();
			
			}
		}
	}
	/**
	 * Same steps as the other tap handlers: load this widget's dates into the shared fields,
	 * change them, draw and push the view, store the new state in hash, then schedule the save.
	 */
	private void nextClicked(Intent intent) {
		int widgetId = this.obtainIdFromIntent(intent, ShiftCalWidgetServiceO.NEXT_CLICKED);
		if (selectDatesFromId(widgetId)) {
			increment();
			drawCalendar(widgetId, remoteViews, R.id.imageViewImage, this);
			updateRemoteView(widgetId);
			hash.put(widgetId, getList(selectedDate, selectedMonth, selectedYear, viewingMonth, viewingYear));
			setSaveAlarm();
		}	
	}
	private void prevClicked(Intent intent) {
		int widgetId = this.obtainIdFromIntent(intent, ShiftCalWidgetServiceO.PREV_CLICKED);
		if (selectDatesFromId(widgetId)) {
			decrement();
			drawCalendar(widgetId, remoteViews, R.id.imageViewImage, this);
			updateRemoteView(widgetId);
			hash.put(widgetId, getList(selectedDate, selectedMonth, selectedYear, viewingMonth, viewingYear));
			setSaveAlarm();
		}	
	}
	
	/**
	 * Removes the prefix from the action and parses the rest: "com.jaldalor.shiftcal.ACTION.NEXT17"
	 * with NEXT_CLICKED gives 17. A remainder that is not an integer throws NumberFormatException.
	 */
	private int obtainIdFromIntent(Intent intent, String substring) {
		return Integer.parseInt(intent.getAction().replace(substring, ""));
	}

	/**
	 * Steps the viewed month back by one, never below January 2013. Month 0 of 2014 gives month 11
	 * of 2013, but month 0 of 2013 is set back to 0 and the year is kept.
	 */
	private void decrement() {
		viewingMonth = viewingMonth - 1;
		if (viewingMonth <0) {	
			viewingMonth = 11;
			if (viewingYear > 2013) {
				viewingYear = viewingYear - 1;
			} else {
				viewingMonth = 0;
			}
		}
		
	}
	/**
	 * Steps the viewed month forward by one, never beyond December 2035. Month 11 of 2034 gives
	 * month 0 of 2035, while month 11 of 2035 stays put.
	 */
	private void increment() {
		viewingMonth = viewingMonth + 1;
		if (viewingMonth >=12) {	
			viewingMonth = 0;
			if (viewingYear < 2035) {
				viewingYear = viewingYear + 1;
			} else {
				viewingMonth = 11;
			}
		}
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Redraws all widgets, each keeping its own selected and viewed dates.
	 */
	private void updateWidgets() {
		this.updateWidgets(false);
	}
	
	/**
	 * Redraws every widget placed through ShiftCalWidgetProvider, one at a time, through the
	 * shared fields and RemoteViews. With newDate true, each widget is reset to today first.
	 */
	private void updateWidgets(boolean newDate) {
		ComponentName thisWidget = new ComponentName(this, ShiftCalWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
	
		if (selectDatesFromId(widgetId, newDate)) {
		drawCalendar(widgetId, remoteViews, R.id.imageViewImage, this);
		updateRemoteView(widgetId);
			
		} else {
			break;
		}
		}
	}
	/**
	 * Fills the shared RemoteViews for one widget and pushes it. registerListeners runs first so
	 * that every click intent in the pushed views carries this widget's id.
	 */
	private void updateRemoteView(int widgetId) {
		registerListeners(this,remoteViews, widgetId);
		remoteViews.setViewVisibility(R.id.progress, View.GONE);
		// month() wraps out-of-range values, so when January is viewed the previous button shows
		// December's short name, and when December is viewed the next button shows January's.
		remoteViews.setTextViewText(R.id.prev, month(viewingMonth-1));
remoteViews.setTextViewText(R.id.next, month(viewingMonth + 1));
remoteViews.setTextViewText(R.id.text,month(viewingMonth) + " " + viewingYear);
// On API level 24 and above, the title text is set to opaque white.
if (androidVersion >=24) {
	remoteViews.setTextColor(R.id.text, Color.argb(255,255,255,255));
}
setRows(remoteViews, viewingMonth);

GregorianCalendar cal = new GregorianCalendar();

// Only year, month and date are set; the time of day stays at the current time, which does not
// change the weekday or month names read below.
cal.set(selectedYear, selectedMonth, selectedDate);		
String day = cal.getDisplayName(java.util.Calendar.DAY_OF_WEEK, GregorianCalendar.LONG, Locale.getDefault());
 String mo = cal.getDisplayName(java.util.Calendar.MONTH, GregorianCalendar.SHORT, Locale.getDefault());
 text = day+ " " + selectedDate + " " + mo + " " + selectedYear+" ";
 
// The holiday name comes from DateInfo, with "Public Holiday" used when it has none.
if (this.widgetUnlocked) {
	DateInfo d = dateInfoHolder.get(selectedYear, selectedMonth, selectedDate);
	
	if (d!=null && d.isHoliday()) {
		String phText = d.getPublicHolidayString();
		 if (phText==null) {
			 phText = "Public Holiday";
		 }
		text = text + "(" + phText +")";
	}
}
text = text + "\n";
// Second and third lines: the label description, then the event summary. info also updates
// currentEvent and showMultiEvents.
text = text + data(selectedDate, selectedMonth, selectedYear)+"\n"+info(selectedDate, selectedMonth, selectedYear);


remoteViews.setTextViewText(R.id.textView, text);
appWidgetManager.updateAppWidget(widgetId, remoteViews);
	}
	/**
	 * Shows or hides rows 5 and 6 of tap targets to match bigRows: 6 shows both, 5 shows only row
	 * 5, 4 hides both, and any other value leaves their visibility as it was.
	 */
	private void setRows(RemoteViews remoteViews, int month) {
	if (bigRows == 6){
	remoteViews.setViewVisibility(R.id.row5, View.VISIBLE);
	remoteViews.setViewVisibility(R.id.row6, View.VISIBLE);
	
	
} if (bigRows == 5){
		remoteViews.setViewVisibility(R.id.row5, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.row6, View.GONE);
}

if (bigRows == 4){
remoteViews.setViewVisibility(R.id.row5, View.GONE);
remoteViews.setViewVisibility(R.id.row6, View.GONE);
}
}
	/**
	 * Returns the locale's short month name. Only one step out of range is wrapped: -1 gives
	 * December and 12 gives January.
	 */
	private CharSequence month(int month) {
		if (month<0) {
			month = 11;
		}
		if (month>11) {
			month = 0;
		}
		String monthNames[] = new DateFormatSymbols(Locale.getDefault()).getShortMonths();
		return monthNames[month];
	}

	private boolean selectDatesFromId( int widgetId) {
		return selectDatesFromId(widgetId, false);
	}


	/**
	 * Loads one widget's five values into the shared selected and viewing fields and always
	 * returns true. With no hash entry, it takes today (when today is true) or the stored
	 * "WidgetPrefs" values, each defaulting to today, and caches them in hash. With an entry and
	 * today true, it overwrites that same list in place; otherwise it copies the list into the
	 * fields.
	 */
	private boolean selectDatesFromId( int widgetId, boolean today) {
	    List<Integer> dates = hash.get(widgetId);
		
		if (dates == null) {
			int uid = widgetId;
			if (today) {
				selectedDate = this.todayDate;
				selectedMonth = this.todayMonth;
				selectedYear = this.todayYear;
				viewingMonth = this.todayMonth;
				viewingYear = this.todayYear;
			} else {
				SharedPreferences myPrefs = this.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
				selectedDate = myPrefs.getInt("selDate" + uid , this.todayDate);
				selectedMonth = myPrefs.getInt("selMonth" + uid , this.todayMonth);
				selectedYear = myPrefs.getInt("selYear" + uid , this.todayYear);
				viewingMonth = myPrefs.getInt("viewMonth" + uid , this.todayMonth);
				viewingYear = myPrefs.getInt("viewYear" + uid , this.todayYear);
			}
			dates = new ArrayList<Integer>();
			dates.add(selectedDate);
			dates.add(selectedMonth);
			dates.add(selectedYear);
			dates.add(viewingMonth);
			dates.add(viewingYear);
				
				hash.put(widgetId, dates);
				
		} else if (today){
			selectedDate = this.todayDate;
			selectedMonth = this.todayMonth;
			selectedYear = this.todayYear;
			viewingMonth = this.todayMonth;
			viewingYear = this.todayYear;
			dates.set(0, selectedDate);
			dates.set(1, selectedMonth);
			dates.set(2, selectedYear);
			dates.set(3, viewingMonth);
			dates.set(4, viewingYear);
		} else {
		selectedDate = dates.get(0);
		selectedMonth = dates.get(1);
		selectedYear = dates.get(2);
		viewingMonth = dates.get(3);
		viewingYear = dates.get(4);
		}
	
		return true;
	}
	
	
	/**
	 * todayX and todayY are today's column and row when the viewed month contains today, else 0.
	 * selectedX and selectedY are set by getData when the grid shows the selected date.
	 */
	int todayX = 0;
	int todayY = 0;
	/**
	 * Stroke width of the today and selected outlines; initPaint sets it to 6 on every start
	 * command.
	 */
	int STROKEWIDTH = 5;
	int selectedX = 0;
	int selectedY = 0;
	
	 
	 /**
	  * Rebuilds the grid for the widget's viewed month, which also sets bigRows, then sizes cells
	  * from the 742 by 780 bitmap. For a five-row month a cell is 742/7 = 106 by 780/5 = 156
	  * pixels, and radius is 106/5 = 21. setSizes receives 780/6 = 130 as a fixed row height, so
	  * font sizes do not depend on the row count.
	  */
	 private void drawCalendar(int widgetId, RemoteViews remoteViews, int componentId, Context context) {
		
		 
		 
			newMonth(viewingMonth, viewingYear);
			
		    // Clears to fully transparent so nothing from the previous widget or month shows
		    // through.
		    widgetCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		    
		    int rows = bigRows;
		    int xSize = width/7;
		    int ySize = height/rows;
		    radius = xSize/5;
		    this.setSizes(xSize, ySize, height/6);
		    this.myDraw(widgetCanvas, dayNamesCanvas, xSize, ySize);
		    
		remoteViews.setImageViewBitmap(componentId, bitmap);
		remoteViews.setImageViewBitmap(R.id.dayNamesViewImage, dayNamesBitmap);
		}
	 /**
	  * Paints the weekday strip, then the 6 by 7 grid one cell at a time through drawData, then
	  * outlines today and the selected date. WIDTH and HEIGHT are one cell's size. When bigRows is
	  * below 6, the extra rows start at or past the bitmap's bottom edge and are clipped.
	  */
	 private void myDraw(Canvas canvas, Canvas dayNamesCanvas, int WIDTH, int HEIGHT) {
		 boolean draw = widgetUnlocked ;
			showNextPrev = true;
			float ti = 0;
			float li = 0;
			float ri = 0;
			float bi = dayNamesHeight;
				
			for (int x = 1 ; 7>=x ; x++) {
				 ri = li + WIDTH;
				 
				String text = getDay(x);
				
				
				dayNamesCanvas.drawRect(li, ti, ri, bi, sysPaint[SYS_PAINT.PAINT_IND_PC]);
				dayNamesCanvas.drawRect(li, ti, ri, bi, sysPaint[SYS_PAINT.PAINT_LINE]);
				
				// getFontOffset returns half of ascent plus descent, normally a negative number,
				// so subtracting it lowers the baseline until the glyphs sit vertically centred in
				// the strip.
				sizeFont( dayNamesCanvas, text, (li+ WIDTH/2), ((ti+bi)/2)-getFontOffset(sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE]), WIDTH, sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE]);
				
				li = li + WIDTH;
			}
			dayNamesCanvas.drawRect(0, 0, dayNamesCanvas.getWidth()-1, dayNamesCanvas.getHeight()-1, sysPaint[SYS_PAINT.PAINT_LINE]);		
			 li = 0;
			 ti = 0;
			for (int y = 1 ; 6>=y ; y++) {
				 bi = ti + HEIGHT;
				for (int x = 1 ; 7>=x ; x++) {
					 ri = li + WIDTH;
					this.drawData(li, ti, ri, bi, x, y, WIDTH, HEIGHT, canvas, draw);
					
					
					li = li + WIDTH;
				}
				li = 0;
				
				ti = ti + HEIGHT;
			}
			
			
			
			canvas.drawRect(0, 0, canvas.getWidth()-1, canvas.getHeight()-1, sysPaint[SYS_PAINT.PAINT_LINE]);
			// Today's cell starts (todayX-1)*WIDTH across and (todayY-1)*HEIGHT down, then shrinks
			// by half the stroke on each side so the outline stays inside the cell. With todayX 3,
			// todayY 2 and a 106 by 156 cell, the rectangle runs from 215,159 to 315,309. When
			// todayX is 0, the rectangle lies entirely above and left of the bitmap, so nothing
			// shows.
			li = (todayX-1)*WIDTH;
			 ti = todayY*HEIGHT;
			ti = ti - HEIGHT;
			ri = li + WIDTH;
			bi = ti + HEIGHT;
			
			ti = ti + STROKEWIDTH/2;
			bi = bi - STROKEWIDTH/2;
			ri = ri - STROKEWIDTH/2;
			li = li + STROKEWIDTH/2;
			
			canvas.drawRect(li, ti, ri, bi, sysPaint[SYS_PAINT.PAINT_TODAY]);
			
			// The selected outline is drawn only when the selection lies in the viewed month,
			// since selectedX can still hold a column from an earlier month.
			if (selectedX != 0 && selectedMonth == viewingMonth && selectedYear == viewingYear) {
				li = (selectedX-1)*WIDTH;
				 ti = selectedY*HEIGHT;
				ti = ti - HEIGHT;
				ri = li + WIDTH;
				bi = ti + HEIGHT;
				
				ti = ti + STROKEWIDTH/2;
				bi = bi - STROKEWIDTH/2;
				ri = ri - STROKEWIDTH/2;
				li = li + STROKEWIDTH/2;
				canvas.drawRect(li, ti, ri, bi, sysPaint[SYS_PAINT.PAINT_SELECTED]);
			}
	 
	 }
	/**
	 * Paints one cell at column x and row y, in this order: background or label fill, event bar,
	 * grid line, date number, label text, payday symbol, holiday highlight, and the dimming
	 * overlay for neighbouring-month days. Each step draws over the ones before, so this order
	 * decides what stays visible.
	 */
	private void drawData(float li, float ti, float ri, float bi, int x,  int y,int WIDTH, int  HEIGHT, Canvas canvas, boolean draw) {
		boolean thisMonth = true;
		if (calDataComments[x][y] > 2) thisMonth = false;
		// The spaces keep the left-aligned number off the cell's left edge.
		String text = " "+calDataDates[x][y]+" ";
		if (calDataDates[x][y] == 0) {
			canvas.drawRect(li, ti, ri, bi, sysPaint[SYS_PAINT.PAINT_IND_PC]);
		} else {
			labelPaint.setColor(calDataColours[x][y]);
			canvas.drawRect(li, ti, ri, bi, backgroundPaint);
			// The label block leaves smallInset at the sides and bottom and the larger bigInset at
			// the top, which keeps the date number clear; in a 106 by 156 cell these are 5 and
			// about 45.9 pixels. A colour of 0 is fully transparent, so days without a label stay
			// white.
			this.labelRect.set(smallInset+li, bigInset+ti, ri-smallInset, bi-smallInset);
			if (draw) {
				canvas.drawRoundRect(this.labelRect, radius, radius, labelPaint);
			}
		}
		if (draw) {
			 
			 // Event bars share a strip across the top of the cell, padding*2 tall (21.2 pixels in
			 // a 106-pixel cell), split equally between the day's events; three events get about
			 // 35.3 pixels each. An id the holder cannot resolve also keeps its slot but draws
			 // nothing.
			 if (calendarData[x][y].hasEvent()) { 
				float bottomOffset = padding*2;
				float topOffset = 0;
				  boolean imageShown = false;
				  ArrayList<Integer> listOfEvents = calendarData[x][y].getList();
				  for (int count = 0; count <listOfEvents.size() ; count++ ) {
					float eventWidth = ((ri-li)/listOfEvents.size());
					// events with an image get no colour bar
					if (eventHolder.get(listOfEvents.get(count)) != null && eventHolder.get(listOfEvents.get(count)).getImageRef() <= 0) {
						eventPaint.setColor(eventHolder.get(listOfEvents.get(count)).getColour());
						eventPaint.setAlpha(180);
						canvas.drawRect(li+ (eventWidth*count), ti+topOffset, li+ (eventWidth*(count+ 1)),ti + bottomOffset,  eventPaint);
					}
				  }
				
		        }
		}
		canvas.drawRect(li, ti, ri, bi, this.sysPaint[SYS_PAINT.PAINT_LINE]);
		if( text != null) {
			if (calDataComments[x][y] == 2 || calDataComments[x][y] == 4) {
			// idTextOffset is the ascent of the date-number font, a negative number, so the
			// baseline sits one ascent below the cell top and the number starts at the top-left
			// corner.
			canvas.drawText(text, li, ti - idTextOffset, identPaint1);
			this.bitmapDst.set((int)li+this.bml, (int)ti+this.bmt, (int)ri-this.bmr, (int)bi-this.bmb);
			} else {
				if (calDataDates[x][y] == 0) {
					// Cells with date 0 get their number centred near the bottom, placed using
					// FONT_OFFSET from setSizes.
					canvas.drawText(text, li + WIDTH/2, bi- (((this.FONT_OFFSET/2))), sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE]);
				} else {
					canvas.drawText(text, li, ti - idTextOffset, identPaint1);
				}
			}
			
			if (draw && calDataDates[x][y] > 0) {
				
					// Centres the label text across the cell and vertically in the area below
					// bigInset, squeezing it to fit the cell width.
					sizeFont( canvas, calDataLabelText[x][y], (li+ WIDTH/2), ((bigInset+ti+bi)/2)-myLabelOffset, WIDTH, sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE]);
				
			}
		
			if (draw && pay[x][y]) {
				
				// Draws the pay symbol with the large, faint payDayPaint, centred in the whole
				// cell.
				sizeFont( canvas, ""+paySymbol, (li+ WIDTH/2), ((ti+bi)/2) - getFontOffset(payDayPaint), WIDTH, payDayPaint);
			}
			
			if (draw && hol[x][y]) {
				// Measures the date text and moves the bounds to where the number was drawn. It
				// then widens them by 3 pixels left and right and 2 up and down, fills that box
				// with the solid line colour, and redraws the number in white on top.
				identPaint1.getTextBounds(text, 0, text.length(), holDst);
				
				holDst.offset((int)li, (int)(ti - idTextOffset));
				int widthGrowth = 3;
				int heightGrowth = 2;
				holDst.set(holDst.left - widthGrowth, holDst.top -heightGrowth, holDst.right + widthGrowth, holDst.bottom + heightGrowth);
				canvas.drawRect(holDst, this.publicHolRect);
				
				canvas.drawText(text, li , ti - idTextOffset, this.publicHolPaint);
			
			}	
			// Neighbouring-month cells get the translucent black overlay last, so it dims
			// everything drawn before it.
			if (!thisMonth) {
				canvas.drawRect(li, ti, ri,  bi, this.alphaPaint);
			}
		
		}
		
	}
 	Rect holDst = new Rect();
 	Rect bitmapDst = new Rect();
	/**
	 * Returns half of ascent plus descent with the horizontal scale set to 1, then restores the
	 * paint's scale. For a font with ascent -40 and descent 10 the result is -15, the shift that
	 * centres glyphs on a line.
	 */
	private float getFontOffset(Paint p) {
		float x = p.getTextScaleX();
		p.setTextScaleX(1);
    	float y = (p.ascent()+p.descent())/2;
    	float conv = 1;
    	y = y*conv;
    	p.setTextScaleX(x);
    	return y;
	}
	/**
	 * Draws buf squeezed horizontally just enough to fit the width minus two smallInsets. With
	 * width 106 and smallInset 5 the limit is 96, so text measuring 120 gets a scale of 0.8; null
	 * draws as "". Afterwards the paint's scale is set to FONTX, not to the value it had before
	 * the call.
	 */
	private void sizeFont(Canvas canvas, String buf, float left, float baseLine, int width, Paint p) {
		
		if (buf==null) buf = "";
		float compSize = width - (smallInset*2);
		float scaleFactor = 0;
		p.setTextScaleX(1);
		float compare = p.measureText(buf);
		if (compare > compSize) {
			
			scaleFactor = compSize/compare; 
			p.setTextScaleX(scaleFactor);
		}
		canvas.drawText(buf, left, baseLine, p);
		p.setTextScaleX(FONTX);
	}
	float myLabelOffset;
	RectF labelRect = new RectF();
	float FONT_OFFSET=0;
	float FONT_OFFSET2=0;
	/**
	 * Derives fonts, offsets and insets from the cell size, WIDTH by HEIGHT, and from FIXEDHEIGHT,
	 * which drawCalendar passes as height/6. It has to run before every myDraw, because initPaint
	 * recreates the paints with default sizes on every start command.
	 */
	private void setSizes(int WIDTH, int HEIGHT, int FIXEDHEIGHT) {
		padding = WIDTH/10.0F;
		// With FIXEDHEIGHT 130, FONTSIZE becomes 52, IDFONTSIZE 36 and the pay symbol size 130.
		this.FONTSIZE = (int) (FIXEDHEIGHT/this.FONTSIZEFACTOR);
		this.IDFONTSIZE = (int) (FONTSIZE*0.70);
		this.payDayPaint.setTextSize((int) (FONTSIZE*2.5));
		
		this.FONTX = WIDTH/FIXEDHEIGHT;
		this.FONTX = this.FONTX / this.FONTXFACTOR;
		
		this.identPaint1.setTextSize(this.IDFONTSIZE);
		this.publicHolPaint.setTextSize(this.IDFONTSIZE);
		
		this.publicHolPaint.setTextScaleX(1);
		this.identPaint1.setTextScaleX(1);
		// Taken after the date-number size is set, so the offset matches the size the number is
		// drawn at.
		idTextOffset = identPaint1.ascent();
		this.sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE].setTextSize(this.FONTSIZE);
		this.sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE].setTextScaleX(FONTX);
		this.sysPaint[SYS_PAINT.PAINT_TITLE_TEXT].setTextSize(this.FONTSIZE+8);
		this.sysPaint[SYS_PAINT.PAINT_TITLE_TEXT].setTextScaleX(FONTX);
		myLabelOffset = this.getFontOffset(this.sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE]);
		float tempX = sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE].getTextScaleX();
		sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE].setTextScaleX(1);
		// Measured at scale 1 and negated into a positive height. FONT_OFFSET then becomes half of
		// what is left of the fixed row after that height.
		FONT_OFFSET = this.sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE].ascent();
		FONT_OFFSET = FONT_OFFSET * -1;
		sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE].setTextScaleX(tempX);
		FONT_OFFSET2 = FONT_OFFSET;
		FONT_OFFSET = FIXEDHEIGHT - FONT_OFFSET;
		FONT_OFFSET2 = FIXEDHEIGHT - 13 - FONT_OFFSET;
		
		FONT_OFFSET = FONT_OFFSET/2;
		
		smallInset2 = WIDTH/10;
		
		bigInset2 = FIXEDHEIGHT/2.5F;
		
		// Integer division happens before the value is stored: a 106-pixel cell gives smallInset
		// 5, and a 156-pixel row gives bigInset about 45.9.
		smallInset = WIDTH/20;
		bigInset = HEIGHT/3.4F;
		
		// For a 106 by 156 cell these give 66, 4, 3 and 107 pixels, the margins drawData uses for
		// bitmapDst.
		bml = (int) (WIDTH/1.6);
		bmt = HEIGHT/35;
		bmr = WIDTH/35;
		bmb = (int) (HEIGHT/1.45);
	}


	/**
	 * Attaches click intents for one widget. The launch button opens StartActivity, the info text
	 * cycles events, the prev and next labels step the month, and each of the 42 grid cells sends
	 * DATE_CLICKED with its column X and row Y. The widget id is part of each action, so different
	 * widgets get different PendingIntents.
	 */
	private void registerListeners(Context context,	RemoteViews remoteViews, int widgetId) {
	      Intent intent = new Intent(context, StartActivity.class);
	      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	      remoteViews.setOnClickPendingIntent(R.id.launch, pendingIntent);
	     

	      intent = new Intent(context, ShiftCalWidgetServiceO.class);
	      intent.setAction(ShiftCalWidgetServiceO.NEXT_EVENT + widgetId);
	      // Several service intents here share request code 0, but their actions differ, so each
	      // still maps to its own PendingIntent.
	      pendingIntent = PendingIntent.getService(context, 0, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.textView, pendingIntent);

	      
	      intent = new Intent(context, ShiftCalWidgetServiceO.class);
	      intent.setAction(ShiftCalWidgetServiceO.PREV_CLICKED + widgetId);
	      pendingIntent = PendingIntent.getService(context, 0, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.prev, pendingIntent);
	  	
	      intent = new Intent(context, this.getClass());
	      intent.setAction(ShiftCalWidgetServiceO.NEXT_CLICKED + widgetId);
	      pendingIntent = PendingIntent.getService(context, 0, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.next, pendingIntent);
	  	
	  	// one request code per calendar cell, 1 to 42
	  	int id = 1;
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    // Cell views are named b<column><row>, matching the [column][row] indexing of the grid
	    // arrays. The cell intents differ only in their X and Y extras, which do not make
	    // PendingIntents distinct, so each cell needs its own request code. With flags 0 an
	    // existing PendingIntent is reused with its first extras, and these never change.
	    intent.putExtra("X", 1);
	    intent.putExtra("Y", 1);
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b11, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 2);
	    intent.putExtra("Y", 1);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b21, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 3);
	    intent.putExtra("Y", 1);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b31, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 4);
	    intent.putExtra("Y", 1);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b41, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 5);
	    intent.putExtra("Y", 1);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b51, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 6);
	    intent.putExtra("Y", 1);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b61, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 7);
	    intent.putExtra("Y", 1);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b71, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 1);
	    intent.putExtra("Y", 2);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b12, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 2);
	    intent.putExtra("Y", 2);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b22, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 3);
	    intent.putExtra("Y", 2);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b32, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 4);
	    intent.putExtra("Y", 2);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b42, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 5);
	    intent.putExtra("Y", 2);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b52, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 6);
	    intent.putExtra("Y", 2);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b62, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 7);
	    intent.putExtra("Y", 2);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b72, pendingIntent);
	  	
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 1);
	    intent.putExtra("Y", 3);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b13, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 2);
	    intent.putExtra("Y", 3);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b23, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 3);
	    intent.putExtra("Y", 3);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b33, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 4);
	    intent.putExtra("Y", 3);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b43, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 5);
	    intent.putExtra("Y", 3);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b53, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 6);
	    intent.putExtra("Y", 3);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b63, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 7);
	    intent.putExtra("Y", 3);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b73, pendingIntent);
	  	
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 1);
	    intent.putExtra("Y", 4);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b14, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 2);
	    intent.putExtra("Y", 4);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b24, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 3);
	    intent.putExtra("Y", 4);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b34, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 4);
	    intent.putExtra("Y", 4);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b44, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 5);
	    intent.putExtra("Y", 4);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b54, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 6);
	    intent.putExtra("Y", 4);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b64, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 7);
	    intent.putExtra("Y", 4);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b74, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 1);
	    intent.putExtra("Y", 5);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b15, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 2);
	    intent.putExtra("Y", 5);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b25, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 3);
	    intent.putExtra("Y", 5);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b35, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 4);
	    intent.putExtra("Y", 5);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b45, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 5);
	    intent.putExtra("Y", 5);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b55, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 6);
	    intent.putExtra("Y", 5);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b65, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 7);
	    intent.putExtra("Y", 5);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b75, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 1);
	    intent.putExtra("Y", 6);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b16, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 2);
	    intent.putExtra("Y", 6);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b26, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 3);
	    intent.putExtra("Y", 6);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b36, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 4);
	    intent.putExtra("Y", 6);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b46, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 5);
	    intent.putExtra("Y", 6);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b56, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 6);
	    intent.putExtra("Y", 6);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	remoteViews.setOnClickPendingIntent(R.id.b66, pendingIntent);
	  	
	    intent = new Intent(context, this.getClass());
	    intent.setAction(ShiftCalWidgetServiceO.DATE_CLICKED + widgetId);
	    intent.putExtra("X", 7);
	    intent.putExtra("Y", 6);
	    id++;
	    pendingIntent = PendingIntent.getService(context, id, intent,0);
	  	// The last cell, column 7 of row 6, takes request code 42.
	  	remoteViews.setOnClickPendingIntent(R.id.b76, pendingIntent);
	  	
	 
	}







	/**
	 * setSizes sets bml to bmb. FONTSIZE and IDFONTSIZE are the starting sizes initPaint applies
	 * until setSizes recomputes them from the cell size.
	 */
	int bml = 0, bmr = 0, bmt =0, bmb= 0,FONTSIZE = 25, IDFONTSIZE = 20;
	float idTextOffset = 0;
	/**
	 * FONTSIZEFACTOR divides the fixed row height to give FONTSIZE; both factors and FONTX are
	 * worked out in setSizes.
	 */
	float FONTX = 1, FONTSIZEFACTOR = 2.4971428F, FONTXFACTOR = 1.116279F;
	
	
   /**
    * Names for slots of sysPaint; of its 20 slots, only these seven are named.
    */
   final class SYS_PAINT {
	   final static int PAINT_TEXT_CENTRE = 0;
	   final static int PAINT_TITLE_TEXT = 1;
	   final static int PAINT_IND_PC = 2;
	   final static int PAINT_TODAY = 3;
	   final static int PAINT_SELECTED = 4;
	   final static int PAINT_MONTH_TEXT = 5;
	   final static int PAINT_LINE = 6;
   }
    Paint payDayPaint = new Paint();
    Paint identPaint1 = new Paint();
	private Paint eventPaint = new Paint();
	Paint publicHolPaint, publicHolRect ;
	
	/**
	 * Filled with fresh Paint objects by initPaint on every start command.
	 */
	public Paint [] sysPaint = new Paint [20];
	
	
	
	private Paint labelPaint= new Paint();
	/**
	 * Recreates the shared sysPaint objects and sets their styles, alignment and default sizes.
	 * Because it replaces the Paints, setDefaultCols must run after it to colour them, as loadMain
	 * does. publicHolRect and publicHolPaint are copied from the line paint and identPaint1 here,
	 * so later changes to those two sources do not reach them.
	 */
	private void initPaint(Context context) {
		 
		eventPaint.setStyle(Style.FILL_AND_STROKE);
		eventPaint.setColor(Color.argb(180, 0, 100, 255));
		STROKEWIDTH = 6;
		for (int n = 0 ; n < 20 ; n++) {
			sysPaint[n] = new Paint();
		}
		// Alpha 125 of 255 makes the black about half transparent.
		alphaPaint.setARGB(125, 0, 0, 0);
		identPaint1.setTextAlign(Align.LEFT);
		identPaint1.setTextSize(IDFONTSIZE);
		identPaint1.setTextScaleX(FONTX);
		identPaint1.setAntiAlias(true);
		identPaint1.setColor(Color.BLACK);
		
		
		sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE].setTextAlign(Align.CENTER);
		sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE].setTextSize(FONTSIZE);
		sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE].setTextScaleX(FONTX);
		sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE].setAntiAlias(true);

		sysPaint[SYS_PAINT.PAINT_TITLE_TEXT].setTextAlign(Align.CENTER);
		sysPaint[SYS_PAINT.PAINT_TITLE_TEXT].setTextSize(FONTSIZE);
		sysPaint[SYS_PAINT.PAINT_TITLE_TEXT].setTextScaleX(FONTX);
		sysPaint[SYS_PAINT.PAINT_TITLE_TEXT].setAntiAlias(true);
		sysPaint[SYS_PAINT.PAINT_TITLE_TEXT].setFakeBoldText(true);
		
		sysPaint[SYS_PAINT.PAINT_TODAY].setStyle(Style.STROKE);
		sysPaint[SYS_PAINT.PAINT_TODAY].setStrokeWidth(STROKEWIDTH);
		
		sysPaint[SYS_PAINT.PAINT_SELECTED].setStyle(Style.STROKE);
		sysPaint[SYS_PAINT.PAINT_SELECTED].setStrokeWidth(STROKEWIDTH);
		
		sysPaint[SYS_PAINT.PAINT_MONTH_TEXT].setStyle(Style.STROKE);
		sysPaint[SYS_PAINT.PAINT_MONTH_TEXT].setStrokeWidth(STROKEWIDTH);
		sysPaint[SYS_PAINT.PAINT_LINE].setStyle(Style.STROKE);
		
		payDayPaint.setTextAlign(Align.CENTER);
		// setSizes overwrites this size before any draw; alpha 80 of 255 keeps the symbol faint
		// behind the cell contents.
		payDayPaint.setTextSize(95);
		payDayPaint.setAlpha(80);
		payDayPaint.setAntiAlias(true);
		
		publicHolRect = new Paint(sysPaint[SYS_PAINT.PAINT_LINE]);
		publicHolRect.setStyle(Style.FILL_AND_STROKE);
		
		publicHolPaint = new Paint(identPaint1);
		publicHolPaint.setColor(Color.WHITE);
	}

	/**
	 * Maps grid column x (1 to 7) to the locale's short weekday name, in an array indexed 1 for
	 * Sunday to 7 for Saturday. With dayStartRef 2, column 1 reads index 2 (Monday) and column 7
	 * wraps to 1 (Sunday). With 0, column 1 reads 7 (Saturday); with 3, column 1 reads 3
	 * (Tuesday); with 1, the column is used as it is.
	 */
	private String getDay(int x) {
		String day;
		if (dayStartRef >= 3) {
			x = x + (dayStartRef -1);
			if (x > 7) {
				x = x - 7;
			}
		}
		if (dayStartRef == 2) {
			 x++;
			if (x == 8)
				x = 1;
		}
		if (dayStartRef == 0) {
			 
			if (x == 1)
				x = 8;
			x--;
			
		}
		String weekDays[] = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();

		day = weekDays[x];
		return day;
	}

	/**
	 * Fixes the drawing surfaces at 742 by 780 pixels for the grid and 742 by 80 for the weekday
	 * strip, so seven cells are 106 pixels wide in both; the earlier, smaller values are
	 * overwritten. Bitmaps are created only when absent.
	 */
	private void setData() {
		this.shortWeekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
		this.shortMonths = new DateFormatSymbols(Locale.getDefault()).getShortMonths();
		this.width = 371;
		this.height = 390;
			width = 742;
			height = 780;
		dayNamesWidth = 371;
		dayNamesHeight = 40;
			dayNamesWidth = 742;
			dayNamesHeight = 80;
		
		if (bitmap == null) {
			 bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			      widgetCanvas = new Canvas(bitmap);
		}
		 if (dayNamesBitmap == null) {
			 dayNamesBitmap = Bitmap.createBitmap(dayNamesWidth,dayNamesHeight, Bitmap.Config.ARGB_8888);
		      dayNamesCanvas = new Canvas(dayNamesBitmap);
		}
	}
	
	
	/**
	 * Lays out the viewed month in the 7 by 6 grid. The 1st's DAY_OF_WEEK (1 for Sunday) becomes
	 * its grid column: with dayStartRef 2, a Wednesday (4) lands in column 3 and a Sunday (1) in
	 * column 7. Earlier cells in row 1 get the previous month's last days, then the month's days
	 * follow, and cells past its last day get 1, 2, 3 and onward. Records today's cell and
	 * bigRows, then calls getData.
	 */
	private void newMonth(int month, int year) {
		
		
		GregorianCalendar cal = new GregorianCalendar();
		// The day is set to 1 before the month moves back, so the step always lands on the
		// previous month; only the time of day keeps its current value.
		cal.set(year, month, 1);
		
		int dayStart = cal.get(Calendar.DAY_OF_WEEK);
		if (dayStartRef >= 3) {
			
			if (dayStart < dayStartRef) {
				dayStart = dayStart +7;
			}
			dayStart = dayStart -(dayStartRef-1);
		}
		
		if (dayStartRef == 2) {
				if (dayStart == 1)
					dayStart = 8;
			 dayStart--;
			
		}
		if (dayStartRef == 0) {
			
			if (dayStart == 7)
				dayStart = 0;
			dayStart++;
		}
		int lastDay = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
		int oldLastDay = 0;
		cal.add(GregorianCalendar.MONTH, -1);
		oldLastDay = cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
		int day = 0;
		int lastRow = 0;
		int counter = 1;
		boolean todayFound = false;
		todayX = 0;
		todayY = 0;
		this.dateInfoHolder = DateInfoHolder.getHolder();
		this.labelHolder = LabelHolder.getHolder();
		for (int y = 1 ; y < 7 ; y++) {
			for (int x = 1 ;x < 8 ; x++) {
				
				
				if (y ==1 && x < dayStart ) {
					
					day = 0;
						// For a 1st in column 3 after a 31-day month, x 1 gives 32 - 2 = 30 and x
						// 2 gives 31.
						calDataDates[x][y] = (oldLastDay+1) - (dayStart - x);
						calDataComments[x][y] = 3;
					
				} else {
					day++;
				}
				
				// todayFound limits the match to one cell. Leading cells keep day at 0, so they never
				// match.
				if (day == this.todayDate && year == todayYear && todayMonth == month && !todayFound) {
					todayX = x;
					todayY = y;
					todayFound = true;
					
				}
				
				if (day > 0 && day <= lastDay) {
					calDataDates[x][y] = day;
					calDataComments[x][y]=1;
					// lastRow ends as the last row holding a day of this month: 30 days starting
					// in column 7 need 6 rows, while 28 days starting in column 1 need only 4.
					lastRow = y;
				}
				
				// trailing days of the following month
				if (day > lastDay) {
					// counter starts at 1 on every call, so trailing days always read 1, 2, 3 and
					// onward.
					calDataDates[x][y] = counter;
					counter++;
					calDataComments[x][y] = 3;
				}
			}
		}
		// The layout is complete here; getData then attaches data to the same cells.
		bigRows = lastRow;
		this.getData(month, year);
		
	}
	
	
	/**
	 * Fills each cell's label, colour, holiday and payday flags and event list from the holders,
	 * and finds the selected date's cell. Cells are matched to a month by position and number. In
	 * row 1, a value above 7 can only be a leading day of the previous month. In rows 5 and 6, a
	 * value below 7 is taken as a trailing day of the next month. Every other cell uses the viewed
	 * month.
	 */
	private void getData(int month, int year) {
		if (month > 11) {
			return;
		}
		
		// neighbouring months for the leading and trailing cells
		int oldMonth = preMonth(month);
		int oldYear = preYear(month,year);
		int nextMonth = neMonth(month);
		int nextYear = neYear(month,year);
		
		for (int y = 1 ; y < 7 ; y++) {
			for (int x = 1 ;x < 8 ; x++) {
				String details = null;
				int dCheck = this.calDataDates[x][y];
				// Only current-month cells (code below 3) can be the selected date, so a trailing
				// 5 never matches a selected 5th.
				if (month == this.selectedMonth && year == this.selectedYear && (dCheck == this.selectedDate & this.calDataComments[x][y] < 3)) {
					this.selectedX = x;
					this.selectedY = y;
				}
				DateInfo d;
				ArrayList <Integer> selectedEvents = new ArrayList<Integer>();
				
				if (y == 1 && dCheck > 7) {
					d = dateInfoHolder.get(oldYear, oldMonth, dCheck);
					eventHolder.getEvents(oldYear, oldMonth, dCheck ,selectedEvents);
					} else if (y > 4 && dCheck < 7) {
						d = dateInfoHolder.get(nextYear, nextMonth, dCheck);
						eventHolder.getEvents(nextYear, nextMonth, dCheck, selectedEvents);
						} else {
							d = dateInfoHolder.get(year, month, dCheck);
							eventHolder.getEvents(year, month, dCheck, selectedEvents);
						}
				
					// Each cell is reset first so events, colour, label text and flags from the
					// month or widget drawn before never carry over.
					this.calendarData[x][y].reset();
				 if (selectedEvents.size() > 0) {
					 	
					 	this.calendarData[x][y].setList(selectedEvents);
				 }
				 
				 this.calDataColours[x][y] =0;
				this.calDataLabelText[x][y] = "";
				this.hol[x][y] = false;
				this.pay[x][y] = false;
				LabelData l;
				 if (d != null) {
						 l = labelHolder.findLabelById(d.getLabelId());
						 this.hol[x][y] = d.isHoliday();
						 this.pay[x][y] = d.isPayday();
						 details = "";
						if (l != null) {
							 calDataColours[x][y] = l.getColour();
							calDataLabelText[x][y] = l.getLabel();
					 
						 }
				 }
				 // calDataComments is raised by one only when details holds non-blank text.
				 if (details != null && !details.trim().equals("")) {
					 calDataComments[x][y]++;
				 }
			}
		}
	}
	/**
	 * Year of the month after month: December (11) moves to the next year, except in 2035, which
	 * is kept.
	 */
	private int neYear(int month, int year) {
		int nextYear = year;
		if (month >= 11) {
			if (year < 2035) {
				nextYear = year +1;
			}
		}
		return nextYear;
		
	}
	/**
	 * Month after month, wrapping 11 to 0.
	 */
	private int neMonth(int month) {
		int nextMonth = month;
		if (month < 11) {
			nextMonth = month + 1;
		} else {
			nextMonth = 0;
		}
		return nextMonth;
	}


	/**
	 * Year of the month before month: January (0) moves back a year, except in 2013, which is
	 * kept.
	 */
	private int preYear(int month, int year) {
		int oldYear = year;
		if (month <= 0) {
			if (year >2013) {
				oldYear = year -1;
			}
		}
		return oldYear;
		
	}
	/**
	 * Month before month, wrapping 0 to 11.
	 */
	private int preMonth(int month) {
		int oldMonth = month;
		if (month > 0) {
			oldMonth = month - 1;
		} else {
			oldMonth = 11;
		}
		return oldMonth;
	}

	/**
	 * Writes each hash entry as five ints keyed by name plus widget id, such as "selDate17"; these
	 * are the keys selectDatesFromId reads and deleteWidget removes. One commit covers all
	 * widgets.
	 */
	private void saveHashMap() {
		List<Integer> values = new ArrayList<Integer>();
		SharedPreferences myPrefs = this.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = myPrefs.edit();
		for (int n = 0; n < hash.size() ; n++) {
			int widgetId = hash.keyAt(n);
			values = hash.valueAt(n);
			
			editor.putInt("selDate"+widgetId, values.get(0));
			editor.putInt("selMonth"+widgetId, values.get(1));
			editor.putInt("selYear"+widgetId, values.get(2));
			editor.putInt("viewMonth"+widgetId, values.get(3));
			editor.putInt("viewYear"+widgetId, values.get(4));
		}
		editor.commit();
		
		
	}
	/**
	 * Schedules SAVEALARM one minute from now with the fixed request code 46. An equal
	 * PendingIntent replaces any pending one, so a burst of taps produces a single save a minute
	 * after the last tap.
	 */
	private void setSaveAlarm() {
		Intent intent = new Intent(this, this.getClass());
		 intent.setAction(SAVEALARM);
		 intent.putExtra("stop", true);
	    PendingIntent pendingIntent = PendingIntent.getService(this, 46, intent, 0);

	    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

	    java.util.Calendar TIME = java.util.Calendar.getInstance();
	    TIME.add(java.util.Calendar.MINUTE, 1);

	    am.set(AlarmManager.RTC, TIME.getTimeInMillis(), pendingIntent);
		
	}
	/**
	 * Order matters. loadSettings sets dayStartRef, widgetUnlocked and the file choice used below.
	 * initPaint recreates the paints, so setDefaultCols must follow it. The calendar file is read
	 * only until one load succeeds.
	 */
	private void loadMain(Context context) {
		this.loadSettings(context);
		this.is24hour = DateFormat.is24HourFormat(this);
		
		this.initPaint(context);
		this.setDefaultCols();
		if (!dataLoaded)
			this.dataLoaded = loadMasterData(context);
	}
	
	/**
	 * Closes fin and shows a toast if closing fails.
	 */
	private void closeFile(Context context, FileInputStream fin) {
		try {
			fin.close();
		} catch (IOException e) {
			Toast.makeText(context, "Problem closing file!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reads the saved calendar into the shared holders and returns true on success. When
	 * OverWatch.running is set it returns true without reading. Otherwise it loops until
	 * OverWatch.saving clears before opening the file. A missing file name, or one ending in
	 * ".none", returns false.
	 */
	private boolean loadMasterData(Context context) {
		if (OverWatch.running) {
			return true;
		}
		while (OverWatch.saving) {  }
		
		if (currentFile == null) {
			return false;
		}
		if (currentFile.endsWith(".none")) {
			return false;
		}
		
		String dataFile;
		
		DataInputStream din = null;
		FileInputStream fin = null;
		File dir;
		boolean getCurrent = true;
		String problem = "";
		labelHolder = LabelHolder.getHolder();
		DateInfoHolder dateHolder = DateInfoHolder.getHolder();
		ShiftHolder shiftHolder = ShiftHolder.getHolder();
		try {
			if (getCurrent) {
				// A positive slot reads "cloud<slot>.shft" from internal storage; slot 0 reads
				// currentFile from the ShiftWorkCalendars folder on external storage.
				if (currentSlot > 0) {
					dataFile = "cloud" + this.currentSlot+".shft";
					dir = this.getDir(false);
				} else {
					dir = this.getDir(true);
					dataFile = currentFile;
				}
				problem = "New File";
				File loadFile = new File(dir, dataFile);
				problem = "New FileInputStream";
				fin = new FileInputStream(loadFile);
				problem = "New GZIPInputStream";
				// The file is a GZIP stream. Its first two bytes are the version, which must be 0,
				// and a subversion of 0 or 1, which is also passed to the event reader.
				GZIPInputStream zin = new GZIPInputStream(fin, 65536);
				problem = "New DataInputStream";
			din = new DataInputStream(zin);
				problem = "din.read()";
				int version = din.read();
				int subVersion = din.read();
				if (version == -1) {
					
					return false;
				}
				if (version !=0) {
					
					return false;
				}
				if (subVersion < 0 || subVersion > 1) {
					
					return false;
				}
				problem = "Labels";
				// Sections come in a fixed order: labels, date info, events, shifts. Each loader
				// reads its own section from the same stream, so this order has to match the file.
				labelHolder.loadData(din);
				problem = "dateInfo";
				dateHolder.loadData(din);
				problem = "events";
				eventHolder.loadData(din, subVersion);
				problem = "shifts";
				shiftHolder.loadData(din);
				
			}
			din.close();
			// Called only after all four sections have been read.
			eventHolder.createMap();
	} catch (FileNotFoundException e) {
			return false;
		
	} catch (IOException e) {
		String s = problem;
		s += " " + "IOException";
		
		return false;
	} finally {
		if (fin != null) {
			closeFile(context, fin);
		}
	}
		return true;
	}

	/**
	 * With external true, returns the ShiftWorkCalendars folder on external storage, creating it
	 * if missing, or null when storage is not mounted. With false, returns the app's internal
	 * files directory.
	 */
	private File getDir(boolean external) {
		File path, dir;
		
		  if (external && !this.isExternalStorageWritable()) {
			  dir = null;
		  } else {
		  if (external)
		  path = Environment.getExternalStorageDirectory();
		  else
			  path = getFilesDir();
		  dir = path;
		  if (external) {
			dir = new File(path, "ShiftWorkCalendars");
			dir.mkdir();
		  }
		  }
		return dir;
		
	}
	/**
	 * True only when external storage is mounted; otherwise shows a "Storage Unavailable" toast
	 * and returns false.
	 */
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    Toast.makeText(this, "Storage Unavailable", Toast.LENGTH_SHORT).show();
	    return false;
	}

	/**
	 * Reads the first weekday (default 2, Monday), the unlock flag (default false), the pay symbol
	 * (default '?'), and the current file and slot. It always returns true.
	 */
	public boolean loadSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
		
		this.dayStartRef = prefs.getInt("firstDay", 2);
		this.widgetUnlocked = prefs.getBoolean("proFeaturesTrial", false);
		paySymbol = (char)prefs.getInt("payDaySymbol", defaultPay);
		this.currentFile = prefs.getString("currentFile", null);
		this.currentSlot = prefs.getInt("currentSlot", 0);
		
		return true;
	}
	/**
	 * Gives the paints their colours, so it must run after initPaint replaces the paint objects.
	 * Cell backgrounds are white and grid lines black.
	 */
	private void setDefaultCols() {
	
	 sysPaint[SYS_PAINT.PAINT_TEXT_CENTRE].setColor(Color.rgb(0, 0, 0));
	 
	 sysPaint[SYS_PAINT.PAINT_TITLE_TEXT].setColor(Color.rgb(200, 200,200));
	 
	 sysPaint[SYS_PAINT.PAINT_IND_PC].setColor(Color.rgb(193, 193, 193));
	 
	 sysPaint[SYS_PAINT.PAINT_TODAY].setColor(Color.rgb(150, 150, 150));
	 
	 sysPaint[SYS_PAINT.PAINT_SELECTED].setColor(Color.rgb(255, 185, 15));
	 
	 sysPaint[SYS_PAINT.PAINT_MONTH_TEXT].setColor(Color.rgb(200, 50, 50));
	 
	 sysPaint[SYS_PAINT.PAINT_LINE].setColor(Color.rgb(0, 0, 0));
	 
	 backgroundPaint.setColor(Color.rgb(255, 255, 255));
	
	
	}
	/**
	 * Builds intents equal to those in setAlarm and setSaveAlarm, with the same actions and
	 * request codes 45 and 46. The resulting PendingIntents therefore match the scheduled ones,
	 * and cancel removes both alarms. The stop extra plays no part in the match.
	 */
	private void cancelAlarms(Context context) {
		Intent intent = new Intent(context, this.getClass());
		 intent.setAction(ShiftCalWidgetServiceO.MIDNIGHT);
	    PendingIntent pendingIntent = PendingIntent.getService(context, 45, intent, 0);
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    am.cancel(pendingIntent);
	    
		intent = new Intent(this, this.getClass());
		 intent.setAction(SAVEALARM);
		 intent.putExtra("stop", true);
	    PendingIntent pendingIntent2 = PendingIntent.getService(this, 46, intent, 0);

	    am.cancel(pendingIntent2);
	}
	
}
