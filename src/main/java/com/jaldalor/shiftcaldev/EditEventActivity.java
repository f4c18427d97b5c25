/*
 * Screen for creating or editing one calendar event held in the shared EventHolder, with an
 * optional reminder and an optional repeating series. onCreate reads the event index and date
 * extras from the launching intent. It fills four Calendar fields with defaults or with the stored
 * event's times, then binds the switches, spinners and date/time text views. Picker dialogs write
 * back into those calendars through shared fields that record which view opened them. The done
 * button checks that start is not after finish, then writes the form into the event, expands it
 * into a repeat series, or asks whether a change applies to one event or the whole series;
 * createEvent copies form values into whichever Event the event field points to.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jaldalor.shiftcaldev.data.Event;
import com.jaldalor.shiftcaldev.data.EventHolder;
import com.jaldalor.shiftcaldev.views.ColourViewer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * The activity itself listens for clicks and switch changes, and onClick and onCheckedChanged tell
 * the widgets apart by comparing view identity.
 */
public class EditEventActivity extends Activity implements OnClickListener, OnCheckedChangeListener {

	LinearLayout reminderLayout, repeatLayout;
	ImageView imageView;
	Switch reminderSwitch, repeatSwitch, allDay;
	ImageButton discard, done, cancel;
	ColourViewer colourViewer;
	TextView startDate, startTime, finishDate, finishTime, textViewCalledDialog, repeatEndDate;
	/**
	 * Set by dateChange and timeChange just before a picker opens, and read by datePicked and
	 * timeSet to know which view and calendar to update.
	 */
	Calendar calendarCalledDialog;
	Spinner reminderSpinner, repeatSpinner;
	boolean is24hour = true;
	ArrayAdapter<String> adapter;
	ArrayList<String> adapterList = new ArrayList<String>();
	ArrayAdapter<String> repeatAdapter;
	ArrayList<String> repeatAdapterList = new ArrayList<String>();
	String TAG = "EditEvent";
	EditText title, description, reminderNumber, eventRepeatNumber;
	EventHolder eventHolder = EventHolder.getHolder();
	Event event;
	boolean today = false, newEvent = false;
	Random rand = new Random();
	/**
	 * index is the event's position in the EventHolder, taken from the intent and reused by cancel
	 * and by the delete and change dialogs.
	 */
	int index, colour, imageRef;
	Locale locale = Locale.getDefault();
	/**
	 * reminderCal starts as the default reminder time but is also reused as the stepping cursor
	 * when a repeat series is built.
	 */
	Calendar startCal = Calendar.getInstance(), finishCal = Calendar.getInstance(),
			reminderCal = Calendar.getInstance(), repeatCal = Calendar.getInstance();
	/**
	 * Repeat id captured when the screen opens, so the done button can tell that the event
	 * belonged to a series.
	 */
	int eventRepeatId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.event_edit);

		// Calendar.getInstance carries the current seconds and milliseconds, so they are cleared
		// to keep every stored time on a whole minute.
		startCal.set(Calendar.SECOND, 0);
		startCal.set(Calendar.MILLISECOND, 0);
		finishCal.set(Calendar.SECOND, 0);
		finishCal.set(Calendar.MILLISECOND, 0);
		reminderCal.set(Calendar.SECOND, 0);
		reminderCal.set(Calendar.MILLISECOND, 0);
		repeatCal.set(Calendar.SECOND, 0);
		repeatCal.set(Calendar.MILLISECOND, 0);

		reminderLayout = (LinearLayout) findViewById(R.id.reminderLayout);
		repeatLayout = (LinearLayout) findViewById(R.id.repeatLayout);
		imageView = (ImageView) findViewById(R.id.imageView);
		colourViewer = (ColourViewer) findViewById(R.id.colourViewer);

		colourViewer.setOnClickListener(this);
		imageView.setOnClickListener(this);

		discard = (ImageButton) findViewById(R.id.buttonDiscard);
		discard.setOnClickListener(this);
		done = (ImageButton) findViewById(R.id.buttonDone);
		done.setOnClickListener(this);
		cancel = (ImageButton) findViewById(R.id.buttonCancel);
		cancel.setOnClickListener(this);

		reminderSwitch = (Switch) findViewById(R.id.reminderSwitch);
		reminderSwitch.setOnCheckedChangeListener(this);

		startDate = (TextView) findViewById(R.id.eventStartDateEdit);
		startDate.setOnFocusChangeListener(dateListener);
		startDate.setOnClickListener(dateClickListener);
		startTime = (TextView) findViewById(R.id.eventStartTimeEdit);
		startTime.setOnFocusChangeListener(timeListener);
		startTime.setOnClickListener(timeClickListener);

		finishDate = (TextView) findViewById(R.id.eventFinishDateEdit);
		finishDate.setOnFocusChangeListener(dateListener);
		finishDate.setOnClickListener(dateClickListener);
		finishTime = (TextView) findViewById(R.id.eventFinishTimeEdit);
		finishTime.setOnFocusChangeListener(timeListener);
		finishTime.setOnClickListener(timeClickListener);

		reminderNumber = (EditText) findViewById(R.id.eventReminderNumber);
		eventRepeatNumber = (EditText) findViewById(R.id.eventRepeatNumber);

		reminderSpinner = (Spinner) findViewById(R.id.eventReminderSpinner);
		// The adapter keeps a reference to adapterList, so items added after construction still
		// appear; positions 0 to 3 are the values stored as the event's period of time.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, adapterList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterList.add("Minutes");
		adapterList.add("Hours");
		adapterList.add("Days");
		adapterList.add("Weeks");
		reminderSpinner.setAdapter(adapter);

		repeatSpinner = (Spinner) findViewById(R.id.eventRepeatSpinner);
		repeatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, repeatAdapterList);
		repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Item positions are the field codes that getNextOffset understands: 0 days, 1 weeks, 2
		// months, 3 years.
		repeatAdapterList.add("Days");
		repeatAdapterList.add("Weeks");
		repeatAdapterList.add("Months");
		repeatAdapterList.add("Years");
		repeatSpinner.setAdapter(repeatAdapter);

		repeatEndDate = (TextView) findViewById(R.id.repeatEndDate);
		repeatEndDate.setOnFocusChangeListener(dateListener);
		repeatEndDate.setOnClickListener(dateClickListener);

		allDay = (Switch) findViewById(R.id.allDaySwitch);
		allDay.setOnCheckedChangeListener(this);
		repeatSwitch = (Switch) findViewById(R.id.repeatSwitch);
		repeatSwitch.setOnCheckedChangeListener(this);

		title = (EditText) findViewById(R.id.eventTitle);
		description = (EditText) findViewById(R.id.eventDescription);

		Intent i = getIntent();
		is24hour = i.getBooleanExtra("is24hour", true);
		index = i.getIntExtra("eventIndex", 0);
		// The event must already be in the holder at this index, even for a new event; a missing
		// extra means index 0.
		event = eventHolder.get(index);
		eventRepeatId = event.getRepeatId();

		newEvent = i.getBooleanExtra("new", false);

		reminderNumber.setText((event.getNumberBefore()) + "");
		reminderSpinner.setSelection(event.getPeriodOfTime());

		// Only new events can be turned into a series here, so the repeat switch is hidden when
		// editing.
		if (newEvent == false) {
			repeatSwitch.setVisibility(View.GONE);
		}

		boolean selected = i.getBooleanExtra("selected", false);
		int year = i.getIntExtra("year", 0);
		int month = i.getIntExtra("month", 0);
		int date = i.getIntExtra("date", 0);
		// The "from" extras default to the plain date, so a launch with one date starts and
		// finishes on the same day.
		int yearFrom = i.getIntExtra("yearFrom", year);
		int monthFrom = i.getIntExtra("monthFrom", month);
		int dateFrom = i.getIntExtra("dateFrom", date);
		// Only the date is set here, so finishCal still holds the current time of day, and
		// startCal still holds the current moment.
		finishCal.set(year, month, date);

		if (selected == false) {
			// today is true only when no selection was flagged and the requested date is the
			// current date.
			today = sameDay(startCal, finishCal);
		}

		startCal.set(yearFrom, monthFrom, dateFrom);
		repeatCal.set(yearFrom, monthFrom, dateFrom);
		reminderCal.set(yearFrom, monthFrom, dateFrom);

		// Example: at 14:37 today, start becomes 15:00, finish 16:00 and the reminder 14:55; on
		// any other day the defaults are 08:00, 09:00 and 07:55.
		if (today == true) {
			startCal.add(Calendar.HOUR, 1);
			startCal.set(Calendar.MINUTE, 0);
			finishCal.add(Calendar.HOUR_OF_DAY, 2);
			finishCal.set(Calendar.MINUTE, 0);

			reminderCal.add(Calendar.HOUR, 1);
			reminderCal.set(Calendar.MINUTE, 0);
			reminderCal.add(Calendar.MINUTE, -5);
		} else {
			startCal.set(Calendar.HOUR_OF_DAY, 8);
			startCal.set(Calendar.MINUTE, 0);
			finishCal.set(Calendar.HOUR_OF_DAY, 9);
			finishCal.set(Calendar.MINUTE, 0);

			reminderCal.set(Calendar.HOUR_OF_DAY, 7);
			reminderCal.set(Calendar.MINUTE, 55);
		}

		if (event.getTitle() != null) {
			title.setText(event.getTitle());
		}
		reminderSwitch.setChecked(event.isAlarmSet());
		setReminderLayout(event.isAlarmSet());
		if (event.getDescription() != null) {
			description.setText(event.getDescription());
		}

		// A stored time of 0 means unset, so the defaults above stay in place.
		if (event.getStartTime() != 0) {
			startCal.setTimeInMillis(event.getStartTime());
		}
		if (event.getFinishTime() != 0) {
			finishCal.setTimeInMillis(event.getFinishTime());
		}
		if (event.getAlarmTime() != 0) {
			reminderCal.setTimeInMillis(event.getAlarmTime());
		}

		allDay.setChecked(event.isAllDay());

		// A colour of 0 is treated as unset and replaced by a random bright colour.
		if (event.getColour() == 0) {
			colourViewer.setColour(brightColour(rand));
		} else {
			colourViewer.setColour(event.getColour());
		}

		startDate.setText(dateText(startCal));
		startTime.setText(timeText(startCal));
		finishDate.setText(dateText(finishCal));
		finishTime.setText(timeText(finishCal));

		// The default repeat end date is one month after the start date.
		repeatCal.add(Calendar.MONTH, 1);
		repeatEndDate.setText(dateText(repeatCal));

	}

	private boolean sameDay(Calendar start, Calendar finish) {
		// Compares only day, month and year, ignoring the time of day.
		return (finish.get(Calendar.DATE) == start.get(Calendar.DATE)
				&& finish.get(Calendar.MONTH) == start.get(Calendar.MONTH) && finish.get(Calendar.YEAR) == start
					.get(Calendar.YEAR));
	}

	private String dateText(Calendar cal) {
		// Produces short day name, day number, short month name and year, using the device's
		// default locale.
		String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
		String date = cal.get(Calendar.DATE) + " " +
				cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale) + " " + cal.get(Calendar.YEAR);
		return dayName + " " + date;
	}

	private String timeText(Calendar cal) {
		StringBuilder sb = new StringBuilder();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		boolean am = true;
		// In 12-hour mode, hour 0 shows as 12 AM, 12 as 12 PM and 13 as 01 PM; hours are
		// zero-padded in both modes, so 9:05 shows as 09:05.
		if(is24hour == false)
		{
			am = hour < 12;
			if(hour > 12) {
				hour -= 12;
			}
			if(hour == 0){
				hour = 12;
			}
		}

		if (hour < 10) {
			sb.append("0");
		}
		sb.append(hour);
		sb.append(":");
		if (minute < 10) {
			sb.append("0");
		}
		sb.append(minute);
		if(is24hour == false)
		{
			sb.append(" ");
			if(am){
				sb.append("AM");
			} else {
				sb.append("PM");
			}
		}
		return sb.toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request code 100 matches the colour picker launch in onClick; a cancelled result
			// leaves the current colour.
			if (requestCode == 100) {
				colourViewer.setColour(data.getIntExtra("colour", Color.RED));
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == colourViewer) {
			Intent i = new Intent(this, ColourPickerActivity.class);
			i.putExtra("colour", colourViewer.getColour());
			startActivityForResult(i, 100);
		}
		if (v == imageView) {
			Toast.makeText(this, "Image", Toast.LENGTH_SHORT).show();
		}

		if (v == cancel) {
			// A new event was already added to the holder before this screen opened, so cancelling
			// removes it again.
			if (newEvent) {
				eventHolder.remove(index);
			}
			finish();
		}
		if (v == discard) {
			// A repeat id of 0 means a standalone event; in the series dialog, "This event only"
			// uses the same handler as the single delete.
			if (event.getRepeatId() == 0) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle("Delete this Event?");
				alertBuilder.setMessage(title.getText().toString());
				alertBuilder.setNegativeButton(android.R.string.cancel, null);
				alertBuilder.setPositiveButton(android.R.string.ok, dialogOk);
				alertBuilder.create().show();
			} else {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle("Delete all future Events in Series?");
				alertBuilder.setMessage(title.getText().toString());
				alertBuilder.setNegativeButton(android.R.string.cancel, null);
				alertBuilder.setNeutralButton("This event only", dialogOk);
				alertBuilder.setPositiveButton("All", dialogAll);
				alertBuilder.create().show();
			}
		}
		if (v == done) {
			// after() is strict, so a start equal to the finish is accepted.
			if(startCal.after(finishCal)) {
				Toast.makeText(this, "Event cannot finish before start", Toast.LENGTH_SHORT).show();
			} else {
				if (repeatSwitch.isChecked()) {
					// Moving the end to 23:59 lets a copy that starts at any time on the end date
					// still fit in the series.
					repeatCal.set(Calendar.HOUR_OF_DAY, 23);
					repeatCal.set(Calendar.MINUTE, 59);
					int id = eventHolder.getNextRepeatId();
					// The cursor starts at the event's start time, which the loop condition below
					// compares against the end date.
					reminderCal.setTimeInMillis(startCal.getTimeInMillis());

					int amount, field;
					try {
						amount = Integer.parseInt(eventRepeatNumber.getText().toString());
						// A count of zero or a non-numeric count returns without saving anything,
						// and the screen stays open.
						if (amount == 0) {
							return;
						}
					} catch (NumberFormatException e) {
						return;
					}

					field = repeatSpinner.getSelectedItemPosition();


					long startOffset = 0;
					// The event already in the holder becomes the first member of the series, with
					// no offset.
					event.setFirstRepeater(true);
					createEvent(id, startOffset);

					// Each pass steps reminderCal forward by the chosen period and stops once the
					// next copy would start after the repeat end date. reminderCal is reused here
					// as the cursor, so its reminder value is lost. Each copy is counted from
					// startCal, so a series from the 31st is back on the 31st after a shorter month.
					int steps = 0;
					while (reminderCal.before(repeatCal)) {
						reminderCal.setTimeInMillis(startCal.getTimeInMillis());
						long offset = getNextOffset(field, amount * ++steps);
						if (startCal.getTimeInMillis() + offset > repeatCal.getTimeInMillis()) {
							break;
						}
						// Each further copy is a new Event appended to the holder; the event field
						// now points at it, so createEvent fills it with the same form values
						// shifted by the offset, e.g. every 2 weeks with steps 3 gives start plus
						// 6 weeks.
						event = new Event();
						eventHolder.add(event);
						createEvent(id, offset);
						reminderCal.setTimeInMillis(startCal.getTimeInMillis() + offset);
					}
				} else {
					// The event came from a series, so the dialog decides between one and all; its
					// handlers save and finish, which is why sorting and the result below are
					// skipped.
					if (eventRepeatId != 0) {
						alterFutureEvents();
						return;
					} else {
						createEvent(0, 0);
					}
				}

				// Sorting runs after all copies have been appended.
				eventHolder.sort();
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	private void alterFutureEvents(){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Change All Events in Series?");
		alertBuilder.setMessage(title.getText().toString());
		alertBuilder.setNegativeButton(android.R.string.cancel, null);
		alertBuilder.setNeutralButton("This event only", dialogOkChange);
		alertBuilder.setPositiveButton("All", dialogAllChange);
		alertBuilder.create().show();
	}

	private long getNextOffset(int field, int amount) {
		// Adds to reminderCal in place, so callers reset it to startCal first; otherwise the
		// offsets would pile up. A field code outside 0 to 3 adds nothing and returns 0.
		if (field == 0) {
			reminderCal.add(Calendar.DATE, amount);
		}
		if (field == 1) {
			reminderCal.add(Calendar.WEEK_OF_YEAR, amount);
		}
		if (field == 2) {
			reminderCal.add(Calendar.MONTH, amount);
		}
		if (field == 3) {
			reminderCal.add(Calendar.YEAR, amount);
		}
		// The offset is a millisecond difference, later added to both the start and the finish so
		// each copy keeps the same length.
		return reminderCal.getTimeInMillis() - startCal.getTimeInMillis();

	}

	private void createEvent(int id, long offsetMillis) {
		// Compares the displayed date strings, which match only when both fall on the same
		// calendar day.
		if (startDate.getText().toString().equalsIgnoreCase(finishDate.getText().toString())) {
			event.setSameDay(true);
		} else {
			event.setSameDay(false);
		}

		event.setAllDay(allDay.isChecked());
		event.setStartTime(startCal.getTimeInMillis() + offsetMillis);
		event.setFinishTime(finishCal.getTimeInMillis() + offsetMillis);

		event.setPeriodOfTime(reminderSpinner.getSelectedItemPosition());
		
		// An id of 0 leaves the event's existing repeat id unchanged.
		if (id > 0) {
			event.setRepeatId(id);
		}

		int numberBefore;
		try {
			numberBefore = Integer.parseInt(reminderNumber.getText().toString());
		} catch (NumberFormatException e) {
			// A non-numeric reminder count is stored as 0 and the field is updated to show it.
			numberBefore = 0;
			reminderNumber.setText("0");
		}
		event.setNumberBefore(numberBefore);
		// calculateAlarm is called only after the start time, period and count have been written
		// to the event.
		event.calculateAlarm();
		event.setAlarmSet(reminderSwitch.isChecked());
		// An empty title is written back into the field as well, so later copies in a series reuse
		// the same text.
		if (title.getText().toString().trim().equalsIgnoreCase("")) {
			title.setText("No Title");
		}
		event.setTitle(title.getText().toString().trim());
		event.setDescription(description.getText().toString().trim());

		event.setColour(colourViewer.getColour());
	}

	private int brightColour(Random rand) {
		// One channel is fixed at 255 and the other two are random from 0 to 254; e.g. fullChannel
		// 1 with c1 10 and c2 200 gives opaque (10, 255, 200).
		int c1 = rand.nextInt(255);
		int c2 = rand.nextInt(255);
		int fullChannel = rand.nextInt(3);
		int colour = 0;

		if (fullChannel == 0) {
			colour = Color.argb(255, 255, c1, c2);
		} else if (fullChannel == 1) {
			colour = Color.argb(255, c1, 255, c2);
		} else {
			colour = Color.argb(255, c1, c2, 255);
		}
		return colour;
	}

	private void dateChange(View v){
		TextView tv = (TextView) v;
		textViewCalledDialog = tv;
		// Any other view falls back to startCal.
		calendarCalledDialog = startCal;
		if (tv == startDate) {
			calendarCalledDialog = startCal;
		}
		if (tv == finishDate) {
			calendarCalledDialog = finishCal;
		}
		if (tv == repeatEndDate) {
			calendarCalledDialog = repeatCal;
		}

		DatePickerDialog datePicker = new DatePickerDialog(this,
				datePicked,
				calendarCalledDialog.get(Calendar.YEAR),
				calendarCalledDialog.get(Calendar.MONTH),
				calendarCalledDialog.get(Calendar.DATE));
		datePicker.getDatePicker().setMaxDate(2082690000000l);
		datePicker.getDatePicker().setMinDate(1357016400000l);
		datePicker.show();
	}

	OnFocusChangeListener dateListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				dateChange(v);
			}

		}
	};

	OnClickListener dateClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			dateChange(v);
		}
	};

	DatePickerDialog.OnDateSetListener datePicked = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// set() changes only the date, so the time of day already in the calendar is kept.
			calendarCalledDialog.set(year, monthOfYear, dayOfMonth);
			textViewCalledDialog.setText(dateText(calendarCalledDialog));
		}
	};

	private void timeChange(View v){
		int mins = 0, hours = 0;
		TextView tv = (TextView) v;
		textViewCalledDialog = tv;

		if (tv == startTime) {
			mins = startCal.get(Calendar.MINUTE);
			hours = startCal.get(Calendar.HOUR_OF_DAY);
		}

		// Any other view opens the picker at 00:00.
		if (tv == finishTime) {
			mins = finishCal.get(Calendar.MINUTE);
			hours = finishCal.get(Calendar.HOUR_OF_DAY);
		}

		TimePickerDialog timePicker = new TimePickerDialog(this,
				timeSet,
				hours,
				mins,
				is24hour);

		timePicker.setTitle("Select Time");
		timePicker.show();
	}

	OnFocusChangeListener timeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				timeChange(v);
			}
		}
	};

	OnClickListener timeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			timeChange(v);
		}
	};

	TimePickerDialog.OnTimeSetListener timeSet = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			TextView tv = textViewCalledDialog;
			// startCal is the fallback when the opening view matches none of the checks below.
			Calendar cal = startCal;
			if (tv == startTime) {
				startCal.set(Calendar.MINUTE, minute);
				startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal = startCal;
			}
			if (tv == finishTime) {
				finishCal.set(Calendar.MINUTE, minute);
				finishCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal = finishCal;
			}
			if (tv == repeatEndDate) {
				repeatCal.set(Calendar.MINUTE, minute);
				repeatCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal = repeatCal;
			}
			tv.setText(timeText(cal));
		}
	};

	DialogInterface.OnClickListener dialogOkChange = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The old series id is read first, because createEvent with id 0 would not clear it;
			// the event is detached explicitly before being saved as a standalone event.
			int id = eventHolder.get(index).getRepeatId();
			event.setRepeatId(0);
			createEvent(0, 0);
			eventHolder.ensure(id);
			finish();
		}
		
	};
	
	DialogInterface.OnClickListener dialogAllChange = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A fresh Event receives the form values with the series id, so the object being
			// edited is untouched; the field is restored before copyAll gets the copy.
			Event oldEvent = event;
			Event copyEvent = new Event();
			event = copyEvent;
			createEvent(eventRepeatId, 0);
			event = oldEvent;
			eventHolder.copyAll(eventRepeatId, copyEvent);
			finish();
		}
		
	};

	DialogInterface.OnClickListener dialogOk = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The repeat id is read before removal, because the index may refer to a different
			// event afterwards.
			int id = eventHolder.get(index).getRepeatId();
			eventHolder.remove(index);
			eventHolder.ensure(id);
			eventHolder.sort();
			finish();
		}
	};

	DialogInterface.OnClickListener dialogAll = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Works from the event's index and is followed by a sort, like the single delete.
			eventHolder.removeAllFuture(index);
			eventHolder.sort();
			finish();
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == reminderSwitch) {
			setReminderLayout(isChecked);
		}
		if (buttonView == repeatSwitch) {
			setRepeatLayout(isChecked);
		}
		if (buttonView == allDay) {
			// Only the time views are hidden; the calendars keep their times, and those times are
			// still saved.
			if (isChecked) {
				startTime.setVisibility(View.GONE);
				finishTime.setVisibility(View.GONE);
			} else {
				startTime.setVisibility(View.VISIBLE);
				finishTime.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setReminderLayout(boolean show) {
		if (show) {
			reminderLayout.setVisibility(View.VISIBLE);
		} else {
			reminderLayout.setVisibility(View.GONE);
		}
	}

	private void setRepeatLayout(boolean show) {
		if (show) {
			repeatLayout.setVisibility(View.VISIBLE);
		} else {
			repeatLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// Runs the normal back handling, then the cancel path so a new event added before this
		// screen opened is removed from the holder.
		super.onBackPressed();
		onClick(cancel);
	}

}
