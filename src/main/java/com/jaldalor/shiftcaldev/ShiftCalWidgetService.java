/*
 * Runs the home-screen month calendar widget as a started service, where each incoming intent's
 * action picks a handler and some actions end with a widget id. Before any handler runs, settings,
 * paints and the saved shift data are loaded, and today's date and the midnight alarm are
 * refreshed. Each widget's selected and viewed dates live in an in-memory map and are copied into
 * shared fields before drawing. newMonth and getData turn those fields into a shared 7-by-6 cell
 * grid, which myDraw renders into a reused bitmap. updateRemoteView then attaches the bitmap,
 * header text and click intents and pushes them to the widget, and a one-minute alarm later writes
 * the map to preferences.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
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
 * The service is only started, never bound, and all its drawing state lives in fields shared by
 * every widget it serves.
 */
public class ShiftCalWidgetService extends Service {

	/**
	 * DATE_CLICKED, NEXT_CLICKED, PREV_CLICKED and NEXT_EVENT are used as prefixes with the widget
	 * id appended, so onStartCommand matches them with contains. The other actions are matched
	 * whole with equals.
	 */
	private static final String DATE_CLICKED = "com.jaldalor.shiftcal.ACTION.DATE_CLICKED";
	private static final String NEXT_CLICKED = "com.jaldalor.shiftcal.ACTION.NEXT";
	private static final String PREV_CLICKED = "com.jaldalor.shiftcal.ACTION.PREV";
	private static final String UPDATE = "com.jaldalor.shiftcal.UPDATE_WIDGET";
	private static final String MIDNIGHT = "com.jaldalor.shiftcal.ACTION.MIDNIGHT";
	private static final String DELETED = "com.jaldalor.shiftcal.DELETED";
	private static final String DISABLED = "com.jaldalor.shiftcal.DISABLED";
	private static final String SAVEALARM = "com.jaldalor.shiftcal.SAVEALARM";
	private static final String NEXT_EVENT = "com.jaldalor.shiftcal.NEXT_EVENT";
	
	/**
	 * Character drawn large and faint in pay-day cells; loadSettings replaces it with the stored
	 * payDaySymbol, falling back to defaultPay.
	 */
	char paySymbol = (char) 0x00a3;
	/**
	 * Set by setData when the display is narrower than the large bitmap; initPaint then uses a
	 * thinner stroke for the today and selected boxes.
	 */
	boolean smallWidgetDisplayed = false;

	boolean is24hour = true;
	Locale locale = Locale.getDefault();
	
	/**
	 * Stays false until loadMasterData succeeds, so every start of the service retries the file
	 * load until one read works.
	 */
	boolean dataLoaded = false;
	/**
	 * Zero selects currentFile in the external folder; a positive slot selects an internal file
	 * named from the slot number.
	 */
	int currentSlot = 0;
	String currentFile = null;	
	/**
	 * Set by info when the selected date has more than one event, which adds the (n/total) prefix
	 * to the text.
	 */
	boolean showMultiEvents = false;
	
	/**
	 * Index into the selected date's event list shown in the text view. Date clicks reset it,
	 * NEXT_EVENT advances it, and info wraps it back to 0 once it passes the end.
	 */
	int currentEvent = 0;	
	/**
	 * When false, info and data return prompt strings and myDraw skips labels, event strips, pay
	 * symbols and holiday markers.
	 */
	boolean widgetUnlocked = true;
	boolean showNextPrev = false;
	
	/**
	 * Half-transparent black drawn over cells outside the viewed month to grey them.
	 */
	public Paint alphaPaint = new Paint();
	private Paint backgroundPaint = new Paint();
	
	/**
	 * Per-cell grids indexed [column 1..7][row 1..6]; index 0 in each dimension is not used, hence
	 * the sizes 8 and 7. Every widget shares them, so newMonth must rebuild them for the widget
	 * being drawn before they are read.
	 */
	public boolean[][] hol = new boolean[8][7];
	public boolean[][] pay = new boolean[8][7];
	public int[][] calDataDates = new int[8][7];
	public int[][] calDataColours = new int[8][7];
	/**
	 * 1 marks a date of the viewed month and 3 a filler date from the month before or after.
	 * Values above 2 are greyed and ignored by date clicks.
	 */
	public int[][] calDataComments = new int[8][7];
	public String[][] calDataLabelText = new String[8][7];
	
	/**
	 * Per-cell event id lists filled by getData; onCreate allocates every entry so drawData can
	 * call hasEvent without null checks.
	 */
	private CalendarData[][] calendarData = new CalendarData [8][7];

	// Data
	public Bitmap bitmap;
	public Bitmap dayNamesBitmap;
	public Canvas dayNamesCanvas;
		
	/**
	 * First weekday of the grid, from the firstDay setting. 0 starts on Saturday, 2 on Monday, and
	 * 3 or more on that Calendar weekday; any other value leaves Sunday first.
	 */
	public int dayStartRef = 2;
	public int dayNamesWidth = 0;
	public int dayNamesHeight = 0;
	public int width = 0;
	public int height = 0;
	/**
	 * Number of grid rows that hold dates of the viewed month, 4 to 6, set by newMonth. It divides
	 * the bitmap height into rows and decides which click rows setRows shows.
	 */
	public int bigRows = 5;
	
	// Date Info
	int todayDate;
	int todayMonth;
	int todayYear;
	/**
	 * Months are zero-based as in Calendar. The selected and viewing fields are scratch copies of
	 * one widget's state, loaded by selectDatesFromId before every redraw.
	 */
	int selectedDate;
	int selectedMonth;
	int selectedYear;
	int viewingMonth;
	int viewingYear;	
	/**
	 * Text-view contents built by updateRemoteView: the date line, the label description and the
	 * event line.
	 */
	String text;
	
	// storage of selected dates
	SparseArray<List<Integer>> hash;	

	// Data Holders
	LabelHolder labelHolder;
	DateInfoHolder dateInfoHolder;
	EventHolder eventHolder;

	// Graphics Info
	Canvas widgetCanvas;
	RemoteViews remoteViews;
	AppWidgetManager appWidgetManager;
	AppWidgetManager mainWidgetManager;

	char defaultPay = '?';
	final String TAG = "ShiftCalWidget";

	int MAXYEARS = 20;
	float FONTXFACTOR = 1.116279069f;	

	/**
	 * Divides the fixed row height into the main font size in setSizes.
	 */
	float FONTSIZEFACTOR = 2.49714286f;
	float FONT_OFFSET = 0;
	Paint bPaint = new Paint();

	/**
	 * Ascent of identPaint1, a negative number, so drawing at ti minus it puts the top of the date
	 * text at the top of the cell.
	 */
	float idTextOffset = 0;
	float FONT_OFFSET2 = 0;
	Rect holDst = new Rect();

	RectF labelRect = new RectF();

	String[] myDays = new String[25];

	int FONTSIZE = 25;
	int IDFONTSIZE = 20;

	float FONTX = 1.0f;	

	int STROKEWIDTH = 5;

	Paint payDayPaint = new Paint();
	Paint identPaint1 = new Paint();

	private Paint eventPaint = new Paint();

	/**
	 * Twenty paints recreated by initPaint. Slot 0 draws centred text, 1 bold text, 2 the blank
	 * cell fill, 3 the today box, 4 the selected box, 5 a red stroke and 6 outlines.
	 */
	public Paint[] sysPaint = new Paint[20];
	private Paint labelPaint = new Paint();
	/**
	 * Both are recomputed on every draw from the cell width: padding by setSizes and radius by
	 * drawCalendar.
	 */
	float padding;
	float radius;

	/**
	 * Recomputed by setSizes from the cell size on every draw.
	 */
	float smallInset2;
	float bigInset2;
	float smallInset;
	float bigInset;

	Paint publicHolRect;
	Paint publicHolPaint;

	/**
	 * Vertical centring offset for label text, taken from sysPaint[0] in setSizes.
	 */
	float myLabelOffset;
	
	public String[] shortWeekdays;
	public String[] shortMonths;

	Rect bitmapDst = new Rect();
	int bml; // bitmap space on left
	int bmt; // bitmap space on top
	int bmr; // bitmap space on right
	int bmb; // bitmap space on bottom

	/**
	 * 1-based grid positions of the selected date and of today, with 0 meaning not found. newMonth
	 * resets todayX and todayY, and getData sets selectedX and selectedY.
	 */
	int selectedX = 0;
	int selectedY = 0;
	int todayX = 0;
	int todayY = 0;

	public ShiftCalWidgetService() {
		super();
	}

	/**
	 * Builds the one-time state: 56 grid objects, the widget map, today's date and midnight alarm,
	 * the RemoteViews for the widget layout, and the bitmaps via setData. eventHolder is fetched
	 * last, so nothing before it may touch events.
	 */
	@Override
	public void onCreate() {
		super.onCreate();		
		
		for (int x=0; x < 8; x++) {
			for (int y=0; y < 7; y++) {
				calendarData[x][y] = new CalendarData();					
			}
		}
		// Keyed by app widget id. Each value holds selected date, month and year, then viewing
		// month and year, in that order; saveHashMap copies it into WidgetPrefs.
		hash = new SparseArray<List<Integer>>();
		getToday();
		remoteViews = new RemoteViews (getPackageName(),R.layout.shiftcalwidget);
		appWidgetManager = AppWidgetManager.getInstance(this);
		androidVersion = Build.VERSION.SDK_INT;
		setData();
		eventHolder = EventHolder.getHolder();
	}

	/**
	 * Reads today's date and re-arms the midnight alarm on every call. Because the PendingIntent
	 * is identical each time, AlarmManager replaces the pending alarm rather than adding another.
	 */
	private void getToday() {
		GregorianCalendar myCal = new GregorianCalendar();
		todayDate = myCal.get(GregorianCalendar.DATE);
		todayMonth = myCal.get(GregorianCalendar.MONTH);
		todayYear = myCal.get(GregorianCalendar.YEAR);
		setAlarm();
	}

	/**
	 * Packs one widget's state in the order selectDatesFromId and saveHashMap read it back, at
	 * indices 0 to 4.
	 */
	private List<Integer> getList(int selectedDate, int selectedMonth, int selectedYear, int viewingMonth, int viewingYear) {
		List<Integer> list = new ArrayList<Integer>();
		list.add(selectedDate);
		list.add(selectedMonth);
		list.add(selectedYear);
		list.add(viewingMonth);
		list.add(viewingYear);
		return list;
	}
	
	/**
	 * Builds the event line for a day from the ids eventHolder reports, showing the event at
	 * currentEvent with its title and details. For example, with three events the third tap after
	 * a date click makes currentEvent 3, which wraps to 0, so the text starts with (1/3).
	 */
	private String info (int day, int month, int year) {
		
		String infoString = "";
		showMultiEvents = false;
		
		if (!widgetUnlocked) {
			infoString = "To Activate Widget";
		}
		else {
			ArrayList<Integer> eids = new ArrayList<Integer>();		
			eventHolder.getEvents(year, month, day, eids);
			if (eids.size() > 0) {
				if (eids.size() > 1) showMultiEvents = true;
				if (currentEvent >= eids.size()) currentEvent = 0;
				Event event = eventHolder.get(eids.get(currentEvent));
				if (event != null) {
					String eventString = "";
					if (showMultiEvents) eventString = "(" + (currentEvent+1) + "/" + eids.size() + ") ";
					infoString = eventString + event.getTitle() + eventDetails(event);
				}
			}
		}
		return infoString;
	}
	
	/**
	 * Appends the event's span in brackets: All Day, a start-to-finish clock range for single-day
	 * events, or a date range otherwise. A non-empty description follows on a new line.
	 */
	private String eventDetails(Event event) {
		StringBuilder sb = new StringBuilder();
		StringBuilder description = new StringBuilder();
		int n;
		GregorianCalendar workCal = new GregorianCalendar();

		sb.append(" (");

		if (event.isSameDay()) {
			if (event.isAllDay()) {
				sb.append ("All Day");
			}
			else {
				workCal.setTimeInMillis(event.getStartTime());
				n = workCal.get(GregorianCalendar.HOUR_OF_DAY);
				boolean am = true;
				// 12-hour conversion: hour 0 becomes 12 AM, 12 stays 12 PM, and 15 becomes 3 PM.
				// The AM flag is decided before the hour is reduced.
				if (!is24hour) {
					if (n >= 12) am = false;
					if (n > 12) n -= 12;
					if (n == 0) n = 12;
				}
				sb.append (n);
				sb.append(":");
				n = workCal.get(GregorianCalendar.MINUTE);
				// Pads single-digit minutes, so minute 5 is shown as 05.
				if (n < 10) sb.append("0");
				sb.append(n);
				if (!is24hour) {
					sb.append(" ");
					if (am) sb.append("AM");
					else sb.append("PM");
				}
				sb.append(" to ");
				workCal.setTimeInMillis(event.getFinishTime());
				n = workCal.get(GregorianCalendar.HOUR_OF_DAY);
				am = true;
				if (!is24hour) {
					if (n >= 12) am = false;
					if (n > 12) n -= 12;
					if (n == 0) n = 12;
				}
				sb.append (n);
				sb.append(":");
				n = workCal.get(GregorianCalendar.MINUTE);
				if (n < 10) sb.append("0");
				sb.append(n);
				if (!is24hour) {
					sb.append(" ");
					if (am) sb.append("AM");
					else sb.append("PM");
				}
			}
		}
		else {
			// Multi-day events show both ends as day number, short month name in the service's
			// locale, and year.
			workCal.setTimeInMillis(event.getStartTime());
			sb.append(workCal.get(GregorianCalendar.DATE));
			sb.append(" ");
			sb.append(workCal.getDisplayName(GregorianCalendar.MONTH, GregorianCalendar.SHORT, locale));
			sb.append(" ");
			sb.append(workCal.get(GregorianCalendar.YEAR));
			sb.append(" to ");
			workCal.setTimeInMillis(event.getFinishTime());
			sb.append(workCal.get(GregorianCalendar.DATE));
			sb.append(" ");
			sb.append(workCal.getDisplayName(GregorianCalendar.MONTH, GregorianCalendar.SHORT, locale));
			sb.append(" ");
			sb.append(workCal.get(GregorianCalendar.YEAR));
		}

		// description
		if (event.getDescription() != null && !event.getDescription().equalsIgnoreCase("")) {
			description.append(event.getDescription());
		}

		sb.append(")");

		if (description.length() > 0) return sb.toString() + "\n" + description.toString();
		else return sb.toString();
		
	}
	
	/**
	 * Returns the description of the label assigned to the date, or an empty string when the date
	 * has no info or its label id is unknown.
	 */
	private String data (int day, int month, int year) {

		String infoString = "";

		if (!widgetUnlocked) {
			infoString = "Unlock Pro Features";
		}
		else {
			DateInfo dateInfo = dateInfoHolder.get(year, month, day);
			if (dateInfo != null) {
				LabelData labelData = labelHolder.findLabelById(dateInfo.getLabelId());
				if (labelData != null) {
					infoString = labelData.getDescription();
				}
			}
		}		
		return infoString;
	}
	
	/**
	 * Every start reloads settings and paints, retries the data load if needed, refreshes today
	 * and re-arms the midnight alarm, all before dispatching. Per-widget actions end with the
	 * widget id, which the handlers parse with obtainIdFromIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean stop = false;
		int widgetId;
		if (intent != null) {
			loadMain(this);
			getToday();
			showNextPrev = true;
			if (intent.getAction().equals(SAVEALARM)) saveHashMap();
			if (intent.getAction().equals(MIDNIGHT)) midnight();
			if (intent.getAction().equals(UPDATE)) {
				updateWidgets();
				// UPDATE saves the map at once and stops, rather than waiting for the one-minute
				// save alarm.
				saveHashMap();
				stop = true;
			}
			if (intent.getAction().equals(DELETED)) deleteWidget(intent);
			if (intent.getAction().equals(DISABLED)) disableWidgets(intent);
			if (intent.getAction().contains(PREV_CLICKED)) prevClicked(intent);
			if (intent.getAction().contains(NEXT_CLICKED)) nextClicked(intent);
			if (intent.getAction().contains(DATE_CLICKED)) {
				// A newly clicked date starts its event cycle at the first event.
				currentEvent = 0;
				dateClicked(intent);
			}
			if (intent.getAction().contains(NEXT_EVENT)) { 
				// Advances to the next event of the selected date and redraws without changing the
				// stored state; info wraps the index after the last event.
				currentEvent++;
				widgetId = obtainIdFromIntent(intent, NEXT_EVENT);
				if (!selectDatesFromId(widgetId)) return START_NOT_STICKY;
				drawCalendar(widgetId,remoteViews,R.id.imageViewImage, this);
				updateRemoteView(widgetId);
			}
		}
		// The save alarm's intent carries stop=true, so after SAVEALARM writes the map the service
		// ends itself.
		if (!stop) stop = intent.getBooleanExtra("stop", false);
		if (stop) stopSelf();
		return START_NOT_STICKY;
	}

	/**
	 * Moves today forward and, with newDate true, resets every widget's selection and view to the
	 * new today, then schedules a save of that state.
	 */
	private void midnight() {
		getToday();
		updateWidgets(true);
		setSaveAlarm();
	}

	/**
	 * Wipes every key in WidgetPrefs and cancels both the midnight and the save alarm.
	 */
	private void disableWidgets(Intent intent) {
		SharedPreferences myPrefs = getSharedPreferences("WidgetPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = myPrefs.edit();
		editor.clear().commit();
		cancelAlarms(this);
	}

	/**
	 * Drops the state of each widget id in the widgetId int-array extra, both from the map and
	 * from the five preference keys saved for it.
	 */
	private void deleteWidget(Intent intent) {
		if (intent.hasExtra("widgetId")) {
			int[] ids = intent.getIntArrayExtra("widgetId");
			SharedPreferences myPrefs = getSharedPreferences("WidgetPrefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = myPrefs.edit();
			for (int key : ids) {
				hash.remove(key);
				editor.remove("selDate"+key);
				editor.remove("selMonth"+key);
				editor.remove("selYear"+key);
				editor.remove("viewMonth"+key);
				editor.remove("viewYear"+key);			
			}
			editor.commit();
		}
	}

	/**
	 * newMonth runs first because the grid is shared and may still hold another widget's month;
	 * the X and Y extras then index it as column and row. Only cells whose comment value is below
	 * 3, the dates of the viewed month, change the selection, and clicks on filler dates do
	 * nothing.
	 */
	private void dateClicked(Intent intent) {
		int widgetId = obtainIdFromIntent(intent, DATE_CLICKED);
		if (!selectDatesFromId(widgetId)) return;
		newMonth(viewingMonth,viewingYear);
		int x = intent.getIntExtra("X", 0);
		int y = intent.getIntExtra("Y", 0);
		if (calDataComments[x][y] < 3) {
			selectedDate = calDataDates[x][y];
			selectedMonth = viewingMonth;
			selectedYear = viewingYear;
			drawCalendar(widgetId,remoteViews,R.id.imageViewImage,this);
			updateRemoteView(widgetId);
			// The new list replaces this widget's map entry, and the save alarm persists it a
			// minute later.
			hash.put(widgetId,getList(selectedDate,selectedMonth,selectedYear,viewingMonth,viewingYear));
			setSaveAlarm();
		}
	}

	/**
	 * Loads the widget's state, moves the view one month forward, redraws and stores the new
	 * state. increment stops at December 2035, and the selected date is kept even when it leaves
	 * the view.
	 */
	private void nextClicked(Intent intent) {
		int widgetId = obtainIdFromIntent(intent, NEXT_CLICKED);
		if (!selectDatesFromId(widgetId)) return;
		increment();
		drawCalendar(widgetId,remoteViews,R.id.imageViewImage,this);
		updateRemoteView(widgetId);
		hash.put(widgetId,getList(selectedDate,selectedMonth,selectedYear,viewingMonth,viewingYear));
		setSaveAlarm();
	}

	/**
	 * Same flow as nextClicked, but decrement moves the view back and stops at January 2013.
	 */
	private void prevClicked(Intent intent) {
		int widgetId = obtainIdFromIntent(intent, PREV_CLICKED);
		if (!selectDatesFromId(widgetId)) return;
		decrement();
		drawCalendar(widgetId,remoteViews,R.id.imageViewImage,this);
		updateRemoteView(widgetId);
		hash.put(widgetId,getList(selectedDate,selectedMonth,selectedYear,viewingMonth,viewingYear));
		setSaveAlarm();
	}

	/**
	 * Strips the action prefix and parses the rest as the widget id, so PREV_CLICKED followed by
	 * 42 yields 42. A non-numeric remainder throws NumberFormatException.
	 */
	private int obtainIdFromIntent(Intent intent, String intentId) {
		return Integer.parseInt(intent.getAction().replace(intentId, ""));
	}

	/**
	 * Steps back one month, wrapping January to December of the year before. At January 2013 the
	 * month becomes 11, the year test fails, and it is set back to 0, so the view stays on January
	 * 2013.
	 */
	private void decrement() {
		viewingMonth--;
		if (viewingMonth < 0) {
			viewingMonth = 11;
			if (viewingYear > 2013) viewingYear--;
			else viewingMonth = 0;
		}
	}

	/**
	 * Steps forward one month, wrapping December to January of the next year. At December 2035 the
	 * year is not raised and the month returns to 11.
	 */
	private void increment() {
		viewingMonth++;
		if (viewingMonth >= 12) {
			viewingMonth = 0;
			if (viewingYear < 2035) viewingYear++;
			else viewingMonth = 11;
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

	private void updateWidgets() {
		updateWidgets(false);
	}
	
	/**
	 * Redraws every widget of this provider in turn, each time loading that widget's state into
	 * the shared fields first. With newDate true every widget is moved to today.
	 */
	private void updateWidgets(boolean newDate) {
		ComponentName thisWidget = new ComponentName(this, ShiftCalWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
			if (!selectDatesFromId(widgetId,newDate)) break;
			drawCalendar(widgetId,remoteViews,R.id.imageViewImage,this);
			updateRemoteView(widgetId);
		}
	}

	/**
	 * Set in onCreate from the SDK level; updateRemoteView uses it to pick the header text colour.
	 */
	int androidVersion = 0;

	/**
	 * Fills the RemoteViews for one widget from the shared fields (click intents, month names for
	 * the header and buttons, visible rows, and the info text), then pushes them. The text is the
	 * weekday name, date, short month and year, an optional bracketed public holiday name, then
	 * the label line and the event line.
	 */
	private void updateRemoteView(int widgetId) {
		registerListeners(this,remoteViews,widgetId);
		remoteViews.setViewVisibility(R.id.progress, View.GONE);
		// month wraps -1 and 12, so across a year boundary the buttons name December and January.
		remoteViews.setTextViewText(R.id.prev,month(viewingMonth-1));
		remoteViews.setTextViewText(R.id.next,month(viewingMonth+1));
		remoteViews.setTextViewText(R.id.text,month(viewingMonth) + " " + viewingYear);
		if (androidVersion >= 24) {
			remoteViews.setTextColor(R.id.text, Color.argb(255,255,255,255));
		}
		setRows(remoteViews,viewingMonth);
		GregorianCalendar cal = new GregorianCalendar();
		// cal.set keeps the current time of day; only the date fields are used to look up the
		// names.
		cal.set(selectedYear,selectedMonth,selectedDate);
		String day = cal.getDisplayName(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.LONG, Locale.getDefault());
		String mo = cal.getDisplayName(GregorianCalendar.MONTH, GregorianCalendar.SHORT, Locale.getDefault());
		text = day + " " + selectedDate + " " + mo + " " + selectedYear + " ";
		if (widgetUnlocked) {
			DateInfo dateInfo = dateInfoHolder.get(selectedYear, selectedMonth, selectedDate);
			if (dateInfo != null && dateInfo.isHoliday()) {
				String phText = dateInfo.getPublicHolidayString();
				if (phText == null) phText = "Public Holiday";
				text += "(" + phText +")";
			}
		}
		text += "\n";
		text += data(selectedDate,selectedMonth,selectedYear) +"\n"+ info(selectedDate,selectedMonth,selectedYear);
		remoteViews.setTextViewText(R.id.textView,text);
		appWidgetManager.updateAppWidget(widgetId, remoteViews);
	}

	/**
	 * Matches row views 5 and 6 to bigRows from the most recent newMonth: 6 shows both, 5 only row
	 * 5, and 4 neither. The viewingMonth parameter is not read.
	 */
	private void setRows(RemoteViews remoteViews, int viewingMonth) {
		int rows = bigRows;
		if (rows == 6) {
			remoteViews.setViewVisibility(R.id.row5, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.row6, View.VISIBLE);
		}
		if (rows == 5) {
			remoteViews.setViewVisibility(R.id.row5, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.row6, View.GONE);
		}
		if (rows == 4) {
			remoteViews.setViewVisibility(R.id.row5, View.GONE);
			remoteViews.setViewVisibility(R.id.row6, View.GONE);
		}
	}

	/**
	 * Wraps only one step past either end of the year, which is all updateRemoteView passes.
	 */
	private CharSequence month(int monthToReturn) {
		if (monthToReturn < 0) monthToReturn = 11;
		if (monthToReturn > 11) monthToReturn = 0;
		return new DateFormatSymbols(Locale.getDefault()).getShortMonths()[monthToReturn];
	}

	private boolean selectDatesFromId(int widgetId) {
		return selectDatesFromId(widgetId,false);
	}
	
	/**
	 * Copies one widget's state into the shared selected and viewing fields. A widget with no map
	 * entry is read from WidgetPrefs, each value defaulting to today, and then cached. With
	 * moveToToday every value becomes today, and an existing list is updated in place.
	 */
	private boolean selectDatesFromId(int key,boolean moveToToday) {
		List<Integer> list = hash.get(key);
		if (list == null) {
			if (moveToToday) {
				selectedDate = todayDate;
				selectedMonth = todayMonth;
				selectedYear = todayYear;
				viewingMonth = todayMonth;
				viewingYear = todayYear;
			}
			else {
				SharedPreferences myPrefs = getSharedPreferences("WidgetPrefs", MODE_PRIVATE);
				selectedDate = myPrefs.getInt("selDate"+key,todayDate);
				selectedMonth = myPrefs.getInt("selMonth"+key,todayMonth);
				selectedYear = myPrefs.getInt("selYear"+key,todayYear);
				viewingMonth = myPrefs.getInt("viewMonth"+key,todayMonth);
				viewingYear = myPrefs.getInt("viewYear"+key,todayYear);
			}
			list = new ArrayList<Integer>();
			list.add(selectedDate);
			list.add(selectedMonth);
			list.add(selectedYear);
			list.add(viewingMonth);
			list.add(viewingYear);
			hash.put(key,list);			
		}
		else {
			if (moveToToday) {
				selectedDate = todayDate;
				selectedMonth = todayMonth;
				selectedYear = todayYear;
				viewingMonth = todayMonth;
				viewingYear = todayYear;
				list.set(0,selectedDate);
				list.set(1,selectedMonth);
				list.set(2,selectedYear);
				list.set(3,viewingMonth);
				list.set(4,viewingYear);
			}			
			else {
				selectedDate = list.get(0);
				selectedMonth = list.get(1);
				selectedYear = list.get(2);
				viewingMonth = list.get(3);
				viewingYear = list.get(4);
			}			
		}
		
		return true;
	}

	/**
	 * Rebuilds the grid for the viewing month, clears the reused bitmap and sizes cells as width
	 * over 7 and height over bigRows. Fonts use height over 6, so text does not change with the
	 * row count. For example, the small 371 by 390 bitmap gives 53-pixel columns and 78-pixel rows
	 * for a 5-row month, with fonts based on 65 pixels.
	 */
	private void drawCalendar(int widgetId,RemoteViews remoteViews, int imageViewId, Context appContext) {
		newMonth(viewingMonth, viewingYear);
		// CLEAR mode wipes every pixel to transparent, so nothing from the previous widget's
		// drawing remains.
		widgetCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		int rows = bigRows;
		int widthBoxes = width/7;
		int heightBoxes = height/rows;
		radius = widthBoxes/5;
		setSizes(widthBoxes,heightBoxes,height/6);
		myDraw(widgetCanvas,dayNamesCanvas,widthBoxes,heightBoxes);
		remoteViews.setImageViewBitmap(imageViewId,bitmap);
		remoteViews.setImageViewBitmap(R.id.dayNamesViewImage,dayNamesBitmap);
	}

	/**
	 * Draws the weekday header into its own canvas, then six rows of seven cells, a frame, the
	 * today box, and the selected box when the selection lies in the viewed month. All six rows
	 * are always drawn, so when cells are sized for fewer rows the extra ones fall below the
	 * bitmap.
	 */
	private void myDraw(Canvas canvas, Canvas dayNamesCanvas, int WIDTH,int HEIGHT) {
		float li = 0;
		float ti = 0;
		float ri = 0;
		float bi = dayNamesHeight;
		String text = "";
		boolean draw = widgetUnlocked;
		showNextPrev = true;
		for (int x = 1; x<=7; x++) {
			ri = li + WIDTH;
			text = getDay(x);
			dayNamesCanvas.drawRect(li, ti, ri, bi, sysPaint[2]);
			dayNamesCanvas.drawRect(li, ti, ri, bi, sysPaint[6]);
			// The baseline is the header middle minus the font offset, which is negative, so each
			// name is centred vertically.
			sizeFont(dayNamesCanvas,text,li+WIDTH/2,(ti+bi)/2-getFontOffset(sysPaint[0]),WIDTH,sysPaint[0]);
			li += WIDTH;
		}
		dayNamesCanvas.drawRect(0, 0, dayNamesCanvas.getWidth() - 1, dayNamesCanvas.getHeight() - 1, sysPaint[6]);  // black frame.
		li = 0;
		ti = 0;
		for (int y = 1; y<=6; y++) {
			bi = ti + HEIGHT;
			for (int x = 1; x<=7; x++) {
				ri = li + WIDTH;
				drawData(li, ti, ri, bi, x, y, WIDTH, HEIGHT, canvas, draw);				
				li += WIDTH;
			}
			li = 0;
			ti += HEIGHT;
		}
		canvas.drawRect(0, 0, canvas.getWidth() - 1, canvas.getHeight() - 1, sysPaint[6]);  // black frame.
		// Boxes are inset by half the stroke width so the whole stroke stays inside the cell.
		// todayX and todayY stay 0 when the viewed month is not today's, which places this box
		// outside the canvas.
		li = (todayX-1) * WIDTH;
		ti = todayY * HEIGHT;
		ti -= HEIGHT;
		ri = li+WIDTH;
		bi = ti+HEIGHT;
		ti += (STROKEWIDTH/2);
		bi -= (STROKEWIDTH/2);
		ri -= (STROKEWIDTH/2);
		li += (STROKEWIDTH/2);
		canvas.drawRect(li, ti, ri, bi, sysPaint[3]); // draw box around todays date
		if (selectedX != 0 && selectedMonth == viewingMonth && selectedYear == viewingYear) {
			li = (selectedX-1) * WIDTH;
			ti = selectedY * HEIGHT;
			ti -= HEIGHT;
			ri = li+WIDTH;
			bi = ti+HEIGHT;
			ti += (STROKEWIDTH/2);
			bi -= (STROKEWIDTH/2);
			ri -= (STROKEWIDTH/2);
			li += (STROKEWIDTH/2);
			canvas.drawRect(li, ti, ri, bi, sysPaint[4]); // draw box around selected date
		}				
	}

	/**
	 * Paints one cell in layers: a grey or white background with the label's rounded rectangle,
	 * event strips along the top, the border, the date number, label text, pay symbol and holiday
	 * marker. Cells outside the month get a grey veil last. The label, events and markers are
	 * skipped when draw is false.
	 */
	private void drawData(float li, float ti, float ri, float bi, int x, int y, int WIDTH, int HEIGHT, Canvas canvas, boolean draw) {
		String text;
		boolean thisMonth = true;
		if (calDataComments[x][y] > 2) thisMonth = false;
		// draw date
		text = " " + calDataDates[x][y] + " ";
		if (calDataDates[x][y] == 0) { // blank cell
			canvas.drawRect(li, ti, ri, bi, sysPaint[2]);
		}					
		else {
			// The colour is 0 when the date has no label, which makes the rounded rectangle fully
			// transparent.
			labelPaint.setColor(calDataColours[x][y]);					
			canvas.drawRect(li, ti, ri, bi, backgroundPaint);
			// The larger top inset leaves room for the date number above the label.
			labelRect.set(li+smallInset,ti+bigInset,ri-smallInset,bi-smallInset); // smallInset used as padding
			if (draw) canvas.drawRoundRect(labelRect, radius, radius, labelPaint);
		}
		if (draw && calendarData[x][y].hasEvent()) {
			float y1 = 0;
			float y2 = padding*2;
			float width = ri - li;
			boolean imageShown = false;
			ArrayList<Integer> eids = calendarData[x][y].getList();			
			int count = 0;
			// Splits the cell width evenly among the date's events; three events in a 53-pixel
			// cell give strips about 17.7 pixels wide, each padding times two tall at the cell
			// top. Events with an image reference above 0, or missing from eventHolder, leave
			// their slot empty.
			while (count < eids.size()) {
				float startX = li + (width / eids.size()) * count;
				float finishX = startX + (width / eids.size());
				if ((eventHolder.get(eids.get(count)) != null && eventHolder.get(eids.get(count)).getImageRef() > 0) || eventHolder.get(eids.get(count)) == null) {
					// do nothing	
				}
				else {
					eventPaint.setColor(eventHolder.get(eids.get(count)).getColour());
					// setColor also sets alpha from the colour, so the 180 alpha must be applied
					// after it.
					eventPaint.setAlpha(180); 
					canvas.drawRect(startX,ti+y1,finishX,ti+y2,eventPaint);
				}				 
				count++;
			}
		}
		canvas.drawRect(li, ti, ri, bi, sysPaint[6]);  // cell border
		if (text != null) {
			// Comment values 2 and 4 also record bitmapDst, the cell inset by bml, bmt, bmr and
			// bmb.
			if (calDataComments[x][y] == 2 || calDataComments[x][y] == 4) {
				canvas.drawText(text,li, ti-idTextOffset, identPaint1);
				bitmapDst.set((int)li+bml, (int)ti+bmt, (int)ri-bmr, (int)bi-bmb);
			}
			else {
				// A zero date is centred near the cell bottom with the main paint; every other
				// date sits at the top-left corner.
				if (calDataDates[x][y] == 0) canvas.drawText(text,WIDTH/2+li, bi-FONT_OFFSET/2,sysPaint[0]);
				else {
					canvas.drawText(text,li, ti-idTextOffset, identPaint1);
				}
			}
			// Draw label, pay day and holiday
			if (draw && calDataDates[x][y] > 0) sizeFont(canvas,calDataLabelText[x][y],li + WIDTH/2, (bigInset+ti+bi)/2-myLabelOffset,WIDTH,sysPaint[0]);
			// The pay symbol is centred in the cell at the large, faint payDayPaint size.
			if (draw && pay[x][y]) {
				sizeFont(canvas,""+paySymbol,li + WIDTH/2, (ti+bi)/2-getFontOffset(payDayPaint),WIDTH,payDayPaint);
			}
			if (draw && hol[x][y]) {
				// The holiday marker is the date text redrawn in white on a filled box. The box is
				// taken from the text bounds, moved to where the date is drawn, and grown 3 pixels
				// at each side and 2 above and below.
				identPaint1.getTextBounds(text, 0, text.length(), holDst);
				holDst.offset((int)li,(int)(ti-idTextOffset));
				int widthGrowth = 3;
				int heightGrowth = 2;
				holDst.set(holDst.left-widthGrowth,holDst.top-heightGrowth,holDst.right+widthGrowth,holDst.bottom+heightGrowth);
				canvas.drawRect(holDst, publicHolRect);  // Rectangle
				canvas.drawText(text,li, ti-idTextOffset, publicHolPaint);
			}
			if (!thisMonth) canvas.drawRect(li, ti, ri, bi, alphaPaint); // make grey
		}
	}

	/**
	 * Returns the midpoint of ascent and descent at unscaled width. Since ascent is negative,
	 * ascent -24 and descent 6 give -9, and subtracting that moves the baseline down 9 pixels to
	 * centre glyphs on a y value. The paint's scale is restored afterwards.
	 */
	private float getFontOffset(Paint paint) {
		float scaleX = paint.getTextScaleX();
		paint.setTextScaleX(1.0f);
		float answer = (paint.ascent() + paint.descent())/2;
		paint.setTextScaleX(scaleX);
		return answer;
	}

	/**
	 * Draws text at x,y, squeezing it horizontally when it is wider than the cell minus two small
	 * insets. With a 53-pixel cell and smallInset 2 the limit is 49, so a 70-pixel string is drawn
	 * at scale 0.7. A null string is drawn as empty, and the paint is left at scale FONTX.
	 */
	private void sizeFont(Canvas canvas, String testString, float x, float y, int width, Paint paint) {
		if (testString == null) testString = "";
		float compSize = width - smallInset * 2;
		paint.setTextScaleX(1.0f);
		float compare = paint.measureText(testString);
		if (compare > compSize) {
			compare = compSize / compare;
			paint.setTextScaleX(compare);
		}
		canvas.drawText(testString,x,y,paint);
		paint.setTextScaleX(FONTX);
	}

	/**
	 * Recreates every sysPaint entry and sets up strokes and text, so any colours on them are
	 * lost; loadMain must call setDefaultCols afterwards. The text sizes set here are provisional,
	 * since setSizes overwrites them on every draw.
	 */
	private void initPaint(Context context) {
		// Graphics Initialization
		eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		eventPaint.setColor(Color.argb(180, 0, 100, 255));
		STROKEWIDTH = 6;
		if (smallWidgetDisplayed) STROKEWIDTH = 4;
		for (int n=0; n < 20; n++) {
			sysPaint[n] = new Paint();
		}

		alphaPaint.setARGB(125, 0, 0, 0);

		identPaint1.setTextAlign(Paint.Align.LEFT);
		identPaint1.setTextSize(IDFONTSIZE);
		identPaint1.setTextScaleX(FONTX);
		identPaint1.setAntiAlias(true);
		identPaint1.setColor(Color.BLACK);

		sysPaint[0].setTextAlign(Paint.Align.CENTER);
		sysPaint[0].setTextSize(FONTSIZE);
		sysPaint[0].setTextScaleX(FONTX);
		sysPaint[0].setAntiAlias(true);
		sysPaint[1].setTextAlign(Paint.Align.CENTER);
		sysPaint[1].setTextSize(FONTSIZE);
		sysPaint[1].setTextScaleX(FONTX);
		sysPaint[1].setAntiAlias(true);
		sysPaint[1].setFakeBoldText(true);
		sysPaint[3].setStyle(Paint.Style.STROKE);
		sysPaint[3].setStrokeWidth(STROKEWIDTH);
		sysPaint[4].setStyle(Paint.Style.STROKE);
		sysPaint[4].setStrokeWidth(STROKEWIDTH);
		sysPaint[5].setStyle(Paint.Style.STROKE);
		sysPaint[5].setStrokeWidth(STROKEWIDTH);
		sysPaint[6].setStyle(Paint.Style.STROKE);

		payDayPaint.setTextAlign(Paint.Align.CENTER);
		payDayPaint.setTextSize(95);
		payDayPaint.setAlpha(80);
		payDayPaint.setAntiAlias(true);

		// Copies sysPaint[6]'s settings as they are at this moment; later colour changes to
		// sysPaint[6] do not reach the copy.
		publicHolRect = new Paint(sysPaint[6]);
		publicHolRect.setStyle(Paint.Style.FILL_AND_STROKE);

		publicHolPaint = new Paint(identPaint1);
		publicHolPaint.setColor(Color.WHITE);

	}

	/**
	 * Maps a 1-based grid column to a short weekday name, where index 1 is Sunday in
	 * DateFormatSymbols. With dayStartRef 2, column 1 gives 2 (Monday) and column 7 wraps 8 to 1.
	 * With 0, column 1 gives 7 (Saturday). With 3, column 1 gives 3 and column 6 wraps 8 to 1.
	 */
	private String getDay(int dayToReturn) {
		if (dayStartRef >= 3) dayToReturn += dayStartRef - 1;    //Sunday = 1, Monday = 2, Tuesday = 3, Wed = 4, Thursday = 5, Friday = 6
		if (dayToReturn > 7) dayToReturn -= 7;
		if (dayStartRef == 2) {
			dayToReturn += 1;	// week starts on Monday
			if (dayToReturn == 8) dayToReturn = 1;  // Sunday
		}
		if (dayStartRef == 0) {
			if (dayToReturn == 1) dayToReturn = 8;
			dayToReturn -= 1;	// Start on Saturday
		}
		return new DateFormatSymbols(Locale.getDefault()).getShortWeekdays()[dayToReturn];
	}

	/**
	 * Derives fonts, offsets and insets from the cell size, where FIXEDHEIGHT is a sixth of the
	 * bitmap height whatever the row count. For the small bitmap, FIXEDHEIGHT 65 gives FONTSIZE
	 * 26, IDFONTSIZE 18 and a pay symbol size of 65.
	 */
	private void setSizes(int WIDTH, int HEIGHT, int FIXEDHEIGHT) {
		padding = WIDTH / 10.0f;
		FONTSIZE = (int) (FIXEDHEIGHT / FONTSIZEFACTOR);
		IDFONTSIZE = (int) (FONTSIZE * 0.7);
		payDayPaint.setTextSize((int) (FONTSIZE * 2.5));
		FONTX = WIDTH / FIXEDHEIGHT/ FONTXFACTOR;
		identPaint1.setTextSize(IDFONTSIZE);
		publicHolPaint.setTextSize(IDFONTSIZE);
		publicHolPaint.setTextScaleX(1.0f);
		identPaint1.setTextScaleX(1.0f);
		// The ascent is read after the scale is reset to 1, so the offset does not depend on
		// earlier squeezing.
		idTextOffset = identPaint1.ascent();
		sysPaint[0].setTextSize(FONTSIZE);
		sysPaint[0].setTextScaleX(FONTX);
		sysPaint[1].setTextSize(FONTSIZE + 8);
		sysPaint[1].setTextScaleX(FONTX);
		myLabelOffset = getFontOffset(sysPaint[0]);		
		float tempX = sysPaint[0].getTextScaleX();
		sysPaint[0].setTextScaleX(1.0f);
		FONT_OFFSET = sysPaint[0].ascent() * -1;
		sysPaint[0].setTextScaleX(tempX);
		FONT_OFFSET2 = FONT_OFFSET;
		FONT_OFFSET = FIXEDHEIGHT - FONT_OFFSET;
		FONT_OFFSET2 = FIXEDHEIGHT - 13 - FONT_OFFSET;
		FONT_OFFSET /= 2;
		smallInset2 = WIDTH/10;
		bigInset2 = FIXEDHEIGHT/2.5f;
		// Integer division: a 53-pixel cell gives smallInset 2, not 2.65.
		smallInset = WIDTH/20;
		bigInset = HEIGHT/3.4f;

		bml = (int) (WIDTH / 1.6); // bitmap space on left
		bmt = HEIGHT / 35; // bitmap space on top
		bmr = WIDTH / 35; // bitmap space on right
		bmb = (int) (HEIGHT / 1.45); // bitmap space on bottom

	}

	/**
	 * Attaches click intents for one widget. The launch button opens StartActivity, the text view
	 * cycles events, and prev, next and the 42 cells send actions for this widget back to the
	 * service.
	 */
	private void registerListeners(Context context, RemoteViews remoteViews, int widgetId) {

		Intent launchIntent = new Intent(context,StartActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.launch, pendingIntent);

		// NEXT_EVENT, PREV_CLICKED and NEXT_CLICKED all use request code 0, and their distinct
		// actions keep them apart.
		Intent nextEventIntent = new Intent(context,getClass());
		nextEventIntent.setAction(NEXT_EVENT+widgetId);
		pendingIntent = PendingIntent.getService(context, 0, nextEventIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.textView, pendingIntent);
		
		Intent prevIntent = new Intent(context,getClass());
		prevIntent.setAction(PREV_CLICKED+widgetId);
		pendingIntent = PendingIntent.getService(context, 0, prevIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.prev, pendingIntent);

		Intent nextIntent = new Intent(context,getClass());
		nextIntent.setAction(NEXT_CLICKED+widgetId);
		pendingIntent = PendingIntent.getService(context, 0, nextIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.next, pendingIntent);

		// Row1
		Intent b11Intent = new Intent(context,getClass());
		// All cells of a widget share one action and differ only in their X and Y extras, which
		// PendingIntent matching ignores. Each cell therefore needs its own request code, counting
		// 1 to 7 along row 1 and continuing row by row to 42.
		b11Intent.setAction(DATE_CLICKED+widgetId);
		b11Intent.putExtra("X",1);
		b11Intent.putExtra("Y",1);
		pendingIntent = PendingIntent.getService(context, 1, b11Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b11, pendingIntent);
		Intent b21Intent = new Intent(context,getClass());
		b21Intent.setAction(DATE_CLICKED+widgetId);
		b21Intent.putExtra("X",2);
		b21Intent.putExtra("Y",1);
		pendingIntent = PendingIntent.getService(context, 2, b21Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b21, pendingIntent);
		Intent b31Intent = new Intent(context,getClass());
		b31Intent.setAction(DATE_CLICKED+widgetId);
		b31Intent.putExtra("X",3);
		b31Intent.putExtra("Y",1);
		pendingIntent = PendingIntent.getService(context, 3, b31Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b31, pendingIntent);
		Intent b41Intent = new Intent(context,getClass());
		b41Intent.setAction(DATE_CLICKED+widgetId);
		b41Intent.putExtra("X",4);
		b41Intent.putExtra("Y",1);
		pendingIntent = PendingIntent.getService(context, 4, b41Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b41, pendingIntent);
		Intent b51Intent = new Intent(context,getClass());
		b51Intent.setAction(DATE_CLICKED+widgetId);
		b51Intent.putExtra("X",5);
		b51Intent.putExtra("Y",1);
		pendingIntent = PendingIntent.getService(context, 5, b51Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b51, pendingIntent);
		Intent b61Intent = new Intent(context,getClass());
		b61Intent.setAction(DATE_CLICKED+widgetId);
		b61Intent.putExtra("X",6);
		b61Intent.putExtra("Y",1);
		pendingIntent = PendingIntent.getService(context, 6, b61Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b61, pendingIntent);
		Intent b71Intent = new Intent(context,getClass());
		b71Intent.setAction(DATE_CLICKED+widgetId);
		b71Intent.putExtra("X",7);
		b71Intent.putExtra("Y",1);
		pendingIntent = PendingIntent.getService(context, 7, b71Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b71, pendingIntent);
		// Row2
		Intent b12Intent = new Intent(context,getClass());
		b12Intent.setAction(DATE_CLICKED+widgetId);
		b12Intent.putExtra("X",1);
		b12Intent.putExtra("Y",2);
		pendingIntent = PendingIntent.getService(context, 8, b12Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b12, pendingIntent);
		Intent b22Intent = new Intent(context,getClass());
		b22Intent.setAction(DATE_CLICKED+widgetId);
		b22Intent.putExtra("X",2);
		b22Intent.putExtra("Y",2);
		pendingIntent = PendingIntent.getService(context, 9, b22Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b22, pendingIntent);
		Intent b32Intent = new Intent(context,getClass());
		b32Intent.setAction(DATE_CLICKED+widgetId);
		b32Intent.putExtra("X",3);
		b32Intent.putExtra("Y",2);
		pendingIntent = PendingIntent.getService(context, 10, b32Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b32, pendingIntent);
		Intent b42Intent = new Intent(context,getClass());
		b42Intent.setAction(DATE_CLICKED+widgetId);
		b42Intent.putExtra("X",4);
		b42Intent.putExtra("Y",2);
		pendingIntent = PendingIntent.getService(context, 11, b42Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b42, pendingIntent);
		Intent b52Intent = new Intent(context,getClass());
		b52Intent.setAction(DATE_CLICKED+widgetId);
		b52Intent.putExtra("X",5);
		b52Intent.putExtra("Y",2);
		pendingIntent = PendingIntent.getService(context, 12, b52Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b52, pendingIntent);
		Intent b62Intent = new Intent(context,getClass());
		b62Intent.setAction(DATE_CLICKED+widgetId);
		b62Intent.putExtra("X",6);
		b62Intent.putExtra("Y",2);
		pendingIntent = PendingIntent.getService(context, 13, b62Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b62, pendingIntent);
		Intent b72Intent = new Intent(context,getClass());
		b72Intent.setAction(DATE_CLICKED+widgetId);
		b72Intent.putExtra("X",7);
		b72Intent.putExtra("Y",2);
		pendingIntent = PendingIntent.getService(context, 14, b72Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b72, pendingIntent);
		// Row3
		Intent b13Intent = new Intent(context,getClass());
		b13Intent.setAction(DATE_CLICKED+widgetId);
		b13Intent.putExtra("X",1);
		b13Intent.putExtra("Y",3);
		pendingIntent = PendingIntent.getService(context, 15, b13Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b13, pendingIntent);
		Intent b23Intent = new Intent(context,getClass());
		b23Intent.setAction(DATE_CLICKED+widgetId);
		b23Intent.putExtra("X",2);
		b23Intent.putExtra("Y",3);
		pendingIntent = PendingIntent.getService(context, 16, b23Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b23, pendingIntent);
		Intent b33Intent = new Intent(context,getClass());
		b33Intent.setAction(DATE_CLICKED+widgetId);
		b33Intent.putExtra("X",3);
		b33Intent.putExtra("Y",3);
		pendingIntent = PendingIntent.getService(context, 17, b33Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b33, pendingIntent);
		Intent b43Intent = new Intent(context,getClass());
		b43Intent.setAction(DATE_CLICKED+widgetId);
		b43Intent.putExtra("X",4);
		b43Intent.putExtra("Y",3);
		pendingIntent = PendingIntent.getService(context, 18, b43Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b43, pendingIntent);
		Intent b53Intent = new Intent(context,getClass());
		b53Intent.setAction(DATE_CLICKED+widgetId);
		b53Intent.putExtra("X",5);
		b53Intent.putExtra("Y",3);
		pendingIntent = PendingIntent.getService(context, 19, b53Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b53, pendingIntent);
		Intent b63Intent = new Intent(context,getClass());
		b63Intent.setAction(DATE_CLICKED+widgetId);
		b63Intent.putExtra("X",6);
		b63Intent.putExtra("Y",3);
		pendingIntent = PendingIntent.getService(context, 20, b63Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b63, pendingIntent);
		Intent b73Intent = new Intent(context,getClass());
		b73Intent.setAction(DATE_CLICKED+widgetId);
		b73Intent.putExtra("X",7);
		b73Intent.putExtra("Y",3);
		pendingIntent = PendingIntent.getService(context, 21, b73Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b73, pendingIntent);
		// Row4
		Intent b14Intent = new Intent(context,getClass());
		b14Intent.setAction(DATE_CLICKED+widgetId);
		b14Intent.putExtra("X",1);
		b14Intent.putExtra("Y",4);
		pendingIntent = PendingIntent.getService(context, 22, b14Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b14, pendingIntent);
		Intent b24Intent = new Intent(context,getClass());
		b24Intent.setAction(DATE_CLICKED+widgetId);
		b24Intent.putExtra("X",2);
		b24Intent.putExtra("Y",4);
		pendingIntent = PendingIntent.getService(context, 23, b24Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b24, pendingIntent);
		Intent b34Intent = new Intent(context,getClass());
		b34Intent.setAction(DATE_CLICKED+widgetId);
		b34Intent.putExtra("X",3);
		b34Intent.putExtra("Y",4);
		pendingIntent = PendingIntent.getService(context, 24, b34Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b34, pendingIntent);
		Intent b44Intent = new Intent(context,getClass());
		b44Intent.setAction(DATE_CLICKED+widgetId);
		b44Intent.putExtra("X",4);
		b44Intent.putExtra("Y",4);
		pendingIntent = PendingIntent.getService(context, 25, b44Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b44, pendingIntent);
		Intent b54Intent = new Intent(context,getClass());
		b54Intent.setAction(DATE_CLICKED+widgetId);
		b54Intent.putExtra("X",5);
		b54Intent.putExtra("Y",4);
		pendingIntent = PendingIntent.getService(context, 26, b54Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b54, pendingIntent);
		Intent b64Intent = new Intent(context,getClass());
		b64Intent.setAction(DATE_CLICKED+widgetId);
		b64Intent.putExtra("X",6);
		b64Intent.putExtra("Y",4);
		pendingIntent = PendingIntent.getService(context, 27, b64Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b64, pendingIntent);
		Intent b74Intent = new Intent(context,getClass());
		b74Intent.setAction(DATE_CLICKED+widgetId);
		b74Intent.putExtra("X",7);
		b74Intent.putExtra("Y",4);
		pendingIntent = PendingIntent.getService(context, 28, b74Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b74, pendingIntent);
		// Row5
		Intent b15Intent = new Intent(context,getClass());
		b15Intent.setAction(DATE_CLICKED+widgetId);
		b15Intent.putExtra("X",1);
		b15Intent.putExtra("Y",5);
		pendingIntent = PendingIntent.getService(context, 29, b15Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b15, pendingIntent);
		Intent b25Intent = new Intent(context,getClass());
		b25Intent.setAction(DATE_CLICKED+widgetId);
		b25Intent.putExtra("X",2);
		b25Intent.putExtra("Y",5);
		pendingIntent = PendingIntent.getService(context, 30, b25Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b25, pendingIntent);
		Intent b35Intent = new Intent(context,getClass());
		b35Intent.setAction(DATE_CLICKED+widgetId);
		b35Intent.putExtra("X",3);
		b35Intent.putExtra("Y",5);
		pendingIntent = PendingIntent.getService(context, 31, b35Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b35, pendingIntent);
		Intent b45Intent = new Intent(context,getClass());
		b45Intent.setAction(DATE_CLICKED+widgetId);
		b45Intent.putExtra("X",4);
		b45Intent.putExtra("Y",5);
		pendingIntent = PendingIntent.getService(context, 32, b45Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b45, pendingIntent);
		Intent b55Intent = new Intent(context,getClass());
		b55Intent.setAction(DATE_CLICKED+widgetId);
		b55Intent.putExtra("X",5);
		b55Intent.putExtra("Y",5);
		pendingIntent = PendingIntent.getService(context, 33, b55Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b55, pendingIntent);
		Intent b65Intent = new Intent(context,getClass());
		b65Intent.setAction(DATE_CLICKED+widgetId);
		b65Intent.putExtra("X",6);
		b65Intent.putExtra("Y",5);
		pendingIntent = PendingIntent.getService(context, 34, b65Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b65, pendingIntent);
		Intent b75Intent = new Intent(context,getClass());
		b75Intent.setAction(DATE_CLICKED+widgetId);
		b75Intent.putExtra("X",7);
		b75Intent.putExtra("Y",5);
		pendingIntent = PendingIntent.getService(context, 35, b75Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b75, pendingIntent);
		// Row6
		Intent b16Intent = new Intent(context,getClass());
		// Row 6 cells are registered even for months needing fewer rows; setRows hides those
		// views.
		b16Intent.setAction(DATE_CLICKED+widgetId);
		b16Intent.putExtra("X",1);
		b16Intent.putExtra("Y",6);
		pendingIntent = PendingIntent.getService(context, 36, b16Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b16, pendingIntent);
		Intent b26Intent = new Intent(context,getClass());
		b26Intent.setAction(DATE_CLICKED+widgetId);
		b26Intent.putExtra("X",2);
		b26Intent.putExtra("Y",6);
		pendingIntent = PendingIntent.getService(context, 37, b26Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b26, pendingIntent);
		Intent b36Intent = new Intent(context,getClass());
		b36Intent.setAction(DATE_CLICKED+widgetId);
		b36Intent.putExtra("X",3);
		b36Intent.putExtra("Y",6);
		pendingIntent = PendingIntent.getService(context, 38, b36Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b36, pendingIntent);
		Intent b46Intent = new Intent(context,getClass());
		b46Intent.setAction(DATE_CLICKED+widgetId);
		b46Intent.putExtra("X",4);
		b46Intent.putExtra("Y",6);
		pendingIntent = PendingIntent.getService(context, 39, b46Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b46, pendingIntent);
		Intent b56Intent = new Intent(context,getClass());
		b56Intent.setAction(DATE_CLICKED+widgetId);
		b56Intent.putExtra("X",5);
		b56Intent.putExtra("Y",6);
		pendingIntent = PendingIntent.getService(context, 40, b56Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b56, pendingIntent);
		Intent b66Intent = new Intent(context,getClass());
		b66Intent.setAction(DATE_CLICKED+widgetId);
		b66Intent.putExtra("X",6);
		b66Intent.putExtra("Y",6);
		pendingIntent = PendingIntent.getService(context, 41, b66Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b66, pendingIntent);
		Intent b76Intent = new Intent(context,getClass());
		b76Intent.setAction(DATE_CLICKED+widgetId);
		b76Intent.putExtra("X",7);
		b76Intent.putExtra("Y",6);
		pendingIntent = PendingIntent.getService(context, 42, b76Intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.b76, pendingIntent);
	}

	/**
	 * Schedules MIDNIGHT for one second past the coming midnight. RTC does not wake a sleeping
	 * device, so the alarm fires at the next wake after that time. Request code 45 must match the
	 * one in cancelAlarms.
	 */
	private void setAlarm() {
		Intent intent = new Intent(this,getClass());
		intent.setAction(MIDNIGHT);
		PendingIntent pendingIntent = PendingIntent.getService(this, 45, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar TIME = Calendar.getInstance();        
		TIME.set(Calendar.HOUR_OF_DAY, 0);
		TIME.set(Calendar.MINUTE, 0);
		TIME.set(Calendar.SECOND, 1);
		TIME.set(Calendar.MILLISECOND,0);        
		TIME.add(Calendar.DATE,1);
		am.set(AlarmManager.RTC, TIME.getTimeInMillis(), pendingIntent);		
	}
	
	/**
	 * Schedules a save one minute from now. Re-arming with the same action and request code 46
	 * replaces the pending alarm, so a burst of taps produces a single save a minute after the
	 * last one.
	 */
	private void setSaveAlarm() {
		Intent intent = new Intent(this,getClass());
		intent.setAction(SAVEALARM);
		intent.putExtra("stop",true);
		PendingIntent pendingIntent = PendingIntent.getService(this, 46, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar TIME = Calendar.getInstance();        
		TIME.add(Calendar.MINUTE,1);
		am.set(AlarmManager.RTC, TIME.getTimeInMillis(), pendingIntent);		
	}

	
	/**
	 * Order matters: settings first (file, slot, week start and lock state), then paints and their
	 * colours, then the data file, which is only read until one load succeeds.
	 */
	private void loadMain(Context context) {
		loadSettings(context);
		is24hour = DateFormat.is24HourFormat(this);			
		initPaint(context);
		setDefaultCols();

		if (!dataLoaded) {			
			dataLoaded = loadMasterData(context);
		}
	}

	/**
	 * Shows a short toast if closing the stream fails, instead of passing the error on.
	 */
	private void closeFile(Context context, FileInputStream fin) {
		try {
			fin.close();
		} catch (IOException e) {
			Toast.makeText(context, "Problem closing file!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads labels, date info, events and shifts from a gzip file into the shared holders and
	 * returns true on success. It returns true without reading while OverWatch.running is set, and
	 * waits while OverWatch.saving is set. A missing or unreadable file, a null or .none name, or
	 * an unexpected header returns false, leaving dataLoaded false.
	 */
	private boolean loadMasterData(Context context) {
		if (OverWatch.running) return true;
		while (OverWatch.saving) {}
		if (currentFile == null) return false;
		if (currentFile.endsWith(".none")) return false;  // disabled
		DataInputStream din = null;
		FileInputStream fin = null;
		String problem = "";
		boolean getCurrent = true;
		labelHolder = LabelHolder.getHolder();
		DateInfoHolder dateHolder = DateInfoHolder.getHolder();
		ShiftHolder shiftHolder = ShiftHolder.getHolder();
		int version = 0;
		int subVersion = 0;
		try {
			if (getCurrent) {
				String dataFile;
				File dir;
				// A positive slot reads an internal file, so slot 2 reads cloud2.shft from the
				// app's files directory; slot 0 reads currentFile from the external
				// ShiftWorkCalendars folder.
				if (currentSlot > 0) {
					dataFile = "cloud" + (currentSlot) + ".shft"; 
					dir = getDir(false);
				}
				else {
					dataFile = currentFile;
					dir = getDir(true);
				}

				// problem records the current step for the IOException handler.
				problem = "New File";

				File loadFile = new File(dir,dataFile);

				problem = "New FileInputStream";
				
				fin = new FileInputStream(loadFile);

				problem = "New GZIPInputStream";

				GZIPInputStream zin = new GZIPInputStream(fin, 65536);

				problem = "New DataInputStream";

				din = new DataInputStream(zin);

				problem = "din.read()";

				// The first two bytes are the format version and subversion. Only version 0 with
				// subversion 0 or 1 is accepted, and -1 means the stream was empty.
				version = din.read();
				subVersion = din.read();
				if (version == -1) {
					return false;
				}

				if (version != 0 || subVersion < 0 || subVersion > 1) {
					return false;
				}
				problem = "Labels";
				// The holders read in this fixed order, which must match the order of sections in
				// the file; eventHolder also receives the subversion.
				labelHolder.loadData(din);
				problem = "dateInfo";
				dateHolder.loadData(din);
				problem = "events";
				eventHolder.loadData(din,subVersion);
				problem = "shifts";
				shiftHolder.loadData(din);
			}

			din.close();
			// Events are mapped only after every section has been read and the stream closed.
			eventHolder.createMap();
		}	
		catch (FileNotFoundException e) {
			return false;

		}
		catch (IOException e) {
			String s = problem + " IOException";
			return false;
		}
		finally {
			// The finally block closes fin on every exit, including the early returns for a bad
			// header.
			if (fin != null) closeFile(context, fin);
		}

		return true;

	}

	/**
	 * External storage yields the ShiftWorkCalendars folder, created if missing, or null when
	 * storage is not mounted. Internal storage yields the app's files directory.
	 */
	private File getDir(boolean external) {
		if (external && !isExternalStorageWritable()) return null;
		File path;
		if (external) path = Environment.getExternalStorageDirectory();
		else path = getFilesDir();
		File dir;
		if (external) {
			dir = new File(path,"ShiftWorkCalendars");
			dir.mkdir();
		}
		else dir = path;
		return dir;			
	}

	/**
	 * Counts storage as writable only in the mounted read-write state; otherwise it shows a toast
	 * and returns false.
	 */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		else {
			Toast.makeText(this, "Storage Unavailable", Toast.LENGTH_SHORT).show();
			return false;
		}
	}


	/**
	 * Reads shiftCalSettings: week start (default 2), lock state (default locked), pay symbol
	 * (default defaultPay), data file and slot. It returns true on every path.
	 */
	public boolean loadSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("shiftCalSettings", MODE_PRIVATE);
		dayStartRef = prefs.getInt("firstDay", 2);
		widgetUnlocked = prefs.getBoolean("proFeaturesTrial", false);
		paySymbol = (char) prefs.getInt("payDaySymbol", defaultPay);
		currentFile = prefs.getString("currentFile", null);
		currentSlot = prefs.getInt("currentSlot", 0);
		return true;
	}

	/**
	 * Colours the paints initPaint created: black text and frame, grey blank cells and today box,
	 * orange selected box, and a white cell background.
	 */
	private void setDefaultCols() {
		sysPaint[0].setColor(Color.rgb(00 ,00,00));
		sysPaint[1].setColor(Color.rgb(200 ,200,200));
		sysPaint[2].setColor(Color.rgb(193, 193, 193)); // Blank cell
		sysPaint[3].setColor(Color.rgb(150 ,150,150));
		sysPaint[4].setColor(Color.rgb(255, 185, 15)); // Orange
		sysPaint[5].setColor(Color.rgb(200, 50, 50)); // Red
		sysPaint[6].setColor(Color.rgb(00, 00, 00)); // Frame
		backgroundPaint.setColor(Color.rgb(255, 255, 255)); // Cell background
	}
	
	/**
	 * Picks the bitmap size: 742 by 780 with an 80-pixel header, halved when the display is
	 * narrower than 742 pixels. The bitmaps and canvases are created only if absent, so every
	 * widget and every redraw reuses them.
	 */
	private void setData() {
		shortWeekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
		shortMonths = new DateFormatSymbols(Locale.getDefault()).getShortMonths();
		
		width = 742;
		height = 780;
		dayNamesWidth = 742;
		dayNamesHeight = 80;
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		if (dm.widthPixels < width) {
			width = 371;
			height = 390;
			dayNamesWidth = 371;
			dayNamesHeight = 40;
			smallWidgetDisplayed = true;
		}
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
			widgetCanvas = new Canvas(bitmap);
		}
		if (dayNamesBitmap == null) {
			dayNamesBitmap = Bitmap.createBitmap(dayNamesWidth,dayNamesHeight,Bitmap.Config.ARGB_8888);
			dayNamesCanvas = new Canvas(dayNamesBitmap);
		}
	}

	/**
	 * Fills the shared date grid for a month: it finds the grid column of the 1st, today's cell
	 * and the number of rows used, then calls getData for labels and events. Cells before the 1st
	 * hold the previous month's last dates, and cells after the last day restart at 1; both kinds
	 * are marked 3.
	 */
	private void newMonth(int viewingMonth, int viewingYear) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(viewingYear,viewingMonth,1);
		int dayStart = cal.get(GregorianCalendar.DAY_OF_WEEK);
		// Converts Calendar's weekday of the 1st, where Sunday is 1, into a grid column. With a
		// Monday start (2), a Wednesday 1st is 4 and becomes column 3. With a Tuesday start (3), a
		// Sunday 1st is 1, becomes 8, then 8 - 2 = 6. With a Saturday start (0), Saturday is
		// column 1 and Sunday column 2.
		if (dayStartRef >= 3) {
			if (dayStart < dayStartRef) dayStart += 7;
			dayStart -= dayStartRef - 1;
		}
		if (dayStartRef == 2) {
			if (dayStart == 1) dayStart = 8;
			dayStart -= 1;
		}
		if (dayStartRef == 0) {
			if (dayStart == 7) dayStart = 0;
			dayStart += 1;
		}
		int lastDay = cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		cal.add(GregorianCalendar.MONTH,-1);
		int prevLastDay = cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		int count = 0;
		int rows = 0;
		int overCount = 1;
		boolean todayFound = false;
		todayX = 0;
		todayY = 0;
		dateInfoHolder = DateInfoHolder.getHolder();
		labelHolder = LabelHolder.getHolder();
		for (int y = 1; y<7; y++) {		// Rows - 1 to 6
			for (int x = 1; x<8; x++) {   // Columns - 1 to 7
				if (y == 1 && x < dayStart) {
					count = 0;
					// With the 1st in column 3 and a 31-day previous month, columns 1 and 2 get 30
					// and 31. count is held at 0 so that counting starts from the 1st.
					calDataDates[x][y] = prevLastDay + 1 - (dayStart - x);
					calDataComments[x][y] = 3;
				}
				else {
					count++;
				}
				// The check runs before the range test below, so count must match today's date
				// exactly. The todayFound flag keeps the first match, so the same number in the following
				// month's cells cannot move the today box.
				if (count == todayDate && viewingYear == todayYear && todayMonth == viewingMonth && !todayFound) {
					todayX = x;
					todayY = y;
					todayFound = true;
				}
				if (count > 0 && count <= lastDay) {
					calDataDates[x][y] = count;
					calDataComments[x][y] = 1; // 1 is value for active date, 3 is value for border/other month date
					// rows ends as the last row holding a date of the viewed month. A 31-day month
					// starting in column 6 puts 2 days in row 1 and 28 in rows 2 to 5, so the 31st
					// lands in row 6.
					rows = y;
				}
				if (count > lastDay) {
					calDataDates[x][y] = overCount;
					overCount++;
					calDataComments[x][y] = 3;
				}
			}
		}
		// bigRows must be set before drawCalendar divides the height by it.
		bigRows = rows;
		getData(viewingMonth,viewingYear);
	}
		
	/**
	 * For each cell, loads date info and event ids from the month the cell belongs to. It resets
	 * the cell's colour, label, pay and holiday flags, and records the selected cell's position.
	 */
	private void getData(int viewingMonth, int viewingYear) {
		if (viewingMonth > 11) return;
		DateInfo dateInfo;
		String comm = null;
		int prevMonth, prevYear, nextMonth, nextYear, date;
		prevMonth	= preMonth(viewingMonth);
		prevYear 	= preYear(viewingMonth, viewingYear);
		nextMonth	= neMonth(viewingMonth);
		nextYear 	= neYear(viewingMonth, viewingYear);
		for (int y = 1; y<7; y++) {		// Rows - 1 to 6
			for (int x = 1; x<8; x++) {   // Columns - 1 to 7
				comm = null;
				date = calDataDates[x][y];
				// Only viewed-month cells, those with a value below 3, can hold the selection, so
				// a filler date with the same number is never picked.
				if (viewingMonth == selectedMonth && viewingYear == selectedYear && (date == selectedDate & calDataComments[x][y] < 3)) {
					selectedX = x;
					selectedY = y;
				}
				ArrayList<Integer> eids = new ArrayList<Integer>();

				// The month is inferred from the date alone: row 1 dates above 7 belong to the
				// previous month, and dates below 7 in rows 5 and 6 to the next.
				if (y == 1 && date > 7) { // prev month
					dateInfo = dateInfoHolder.get(prevYear, prevMonth, date);
					eventHolder.getEvents(prevYear, prevMonth, date, eids);
				}
				else if (y > 4 && date < 7) { // next month
					dateInfo = dateInfoHolder.get(nextYear, nextMonth, date);
					eventHolder.getEvents(nextYear, nextMonth, date, eids);
				}
				else {
					dateInfo = dateInfoHolder.get(viewingYear, viewingMonth, date);
					eventHolder.getEvents(viewingYear, viewingMonth, date, eids);
				}
				
				calendarData[x][y].reset();
				if (eids.size() > 0) calendarData[x][y].setList(eids);
				calDataColours[x][y] = 0;
				calDataLabelText[x][y] = "";
				
				hol[x][y] = false;
				pay[x][y] = false;

				if (dateInfo != null) {
					LabelData labelData = labelHolder.findLabelById(dateInfo.getLabelId());
					hol[x][y] = dateInfo.isHoliday();
					pay[x][y] = dateInfo.isPayday();
					comm = "";
					if (labelData != null) { // label
						calDataColours[x][y] = labelData.getColour();
						calDataLabelText[x][y] = labelData.getLabel();
					}
				}

				if (comm != null) {
					if (!comm.trim().equals("")) calDataComments[x][y]++;
				}
			}
		}		
	}
	
	/**
	 * Year of the following month: December rolls to the next year unless the year is already
	 * 2035, matching increment's upper limit.
	 */
	private int neYear(int month, int year) {
		if (month < 11 ) return year;
		if (year >= 2035) return year;
		return year + 1;
	}

	private int neMonth(int month) {
		if (month < 11) return month + 1;
		else return 0;
	}

	/**
	 * Year of the previous month: January rolls back a year unless the year is already 2013,
	 * matching decrement's lower limit.
	 */
	private int preYear(int month, int year) {
		if (month > 0) return year;
		if (year <= 2013) return year;
		return year - 1;
	}

	private int preMonth(int month) {
		if (month > 0) return month - 1;
		else return 11;
	}

	/**
	 * Writes every cached widget state to WidgetPrefs under selDate, selMonth, selYear, viewMonth
	 * and viewYear with the widget id appended. These are the keys selectDatesFromId reads when
	 * the map has no entry.
	 */
	private void saveHashMap() {
		List<Integer> list = new ArrayList<Integer>();
		SharedPreferences myPrefs = getSharedPreferences("WidgetPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = myPrefs.edit();
		int key;
		for (int n=0; n<hash.size(); n++) {
			key = hash.keyAt(n);
			list = hash.valueAt(n);
			editor.putInt("selDate"+key, list.get(0));
			editor.putInt("selMonth"+key, list.get(1));
			editor.putInt("selYear"+key, list.get(2));
			editor.putInt("viewMonth"+key, list.get(3));
			editor.putInt("viewYear"+key, list.get(4));
		}				
		editor.commit();
	}

	/**
	 * Rebuilds the PendingIntents of setAlarm and setSaveAlarm with the same actions and request
	 * codes 45 and 46, so AlarmManager.cancel matches and removes both.
	 */
	private void cancelAlarms(Context context) {
		Intent intent = new Intent(context,getClass());
		intent.setAction(MIDNIGHT);
		PendingIntent pendingIntent = PendingIntent.getService(context, 45, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		
		Intent intent2 = new Intent(this,getClass());
		intent2.setAction(SAVEALARM);
		intent2.putExtra("stop",true);
		pendingIntent = PendingIntent.getService(this, 46, intent2, 0);
		am.cancel(pendingIntent);
	}

}
