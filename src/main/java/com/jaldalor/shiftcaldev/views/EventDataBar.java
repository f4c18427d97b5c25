/*
 * Shows one event at a time as a coloured bar beside its title, time or date range and
 * description, cycling through a list. setEventList copies the list and pauses or resumes a
 * background CountThread that, every two seconds, posts an advance to the UI thread. getEvent
 * formats the chosen event into sb and description, which onDraw reads. A tap pauses automatic
 * cycling if it is running, otherwise steps to the next event. The thread is started from the
 * constructors and ends only after releaseResources, on its next wake.
 */
package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcaldev.data.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class EventDataBar extends View {
	Paint textPaint;
	Paint datePaint;
	Event event;
	int events;
	ArrayList<Event> eventList = new ArrayList<Event>();
	float width, height;
	float eventHeight = 50;
	float margin = 10f;
	boolean showAll = false;
	/**
	 * sb holds the formatted time or date range and description the event's description; getEvent
	 * rebuilds both for each event.
	 */
	StringBuilder sb = new StringBuilder();
	StringBuilder description = new StringBuilder();
	Paint eventPaint = new Paint();
	/**
	 * Read in getEvent, so a change affects only events formatted afterwards.
	 */
	boolean is24hour = true;
	Calendar workCal;
	Locale locale;
	CountThread thread;
	int currentI = 0;
	float fontOffset;
	Context context;

	public EventDataBar(Context context) {
		super(context);
		workCal = Calendar.getInstance();
		locale = Locale.getDefault();
		thread = null;
		init(context);
	}

	public EventDataBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		workCal = Calendar.getInstance();
		locale = Locale.getDefault();
		thread = null;
		init(context);
	}

	public EventDataBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		workCal = Calendar.getInstance();
		locale = Locale.getDefault();
		thread = null;
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(25);
		datePaint = new Paint();
		datePaint.setColor(Color.DKGRAY);
		datePaint.setAntiAlias(true);
		datePaint.setTextAlign(Paint.Align.LEFT);
		datePaint.setTextSize(20);
		eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		startThread();
	}

	private float getFontOffset(Paint paint) {
		return (paint.ascent() + paint.descent()) / 2;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// Sizes follow the view height: for 90, the margin is 10, the bar 22.5 wide, title text 45
		// and date text 36.
		eventHeight = height;
		margin = eventHeight / 9f;
		barWidth = eventHeight / 4;
		textPaint.setTextSize(eventHeight / 2f);
		datePaint.setTextSize(eventHeight / 2.5f);
		fontOffset = getFontOffset(textPaint);
	}

	float barWidth;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRGB(255, 255, 255);
		if (event != null) {
			// draw the colour bar and the data of the event.
			float left = 0;
			float top = 0;
			float right = barWidth;
			float bottom = height;
			canvas.drawRect(left, top, right, bottom, eventPaint);
			float middle = (top + bottom) / 2f;
			float textLeft = left + barWidth + margin;
			// quarter is a quarter of the height, so the two text lines are centred at one quarter
			// and three quarters of the height.
			float quarter = middle / 2f;
			// Without a description the title and range fill the two lines; with one, the range
			// moves into brackets after the title.
			if (description.length() == 0) {
				canvas.drawText(event.getTitle(), textLeft, quarter - fontOffset,
						textPaint);
				canvas.drawText(sb.toString(), textLeft, middle + quarter - fontOffset,
						datePaint);
			} else {
				canvas.drawText(event.getTitle() + " (" + sb.toString() + ")",
						textLeft, quarter - fontOffset, textPaint);
				canvas.drawText(description.toString(), textLeft,
						middle + quarter - fontOffset, datePaint);
			}
		}
	}

	public void set24hour(boolean b) {
		is24hour = b;
	}

	public void setEventList(ArrayList<Event> list) {
		if (list != null) {
			// Cloned so later changes to the caller's list do not alter what is shown; the Event
			// objects themselves are shared.
			eventList = (ArrayList<Event>) list.clone();
			events = eventList.size();
			// Cycling runs only with two or more events; zero or one leaves it paused.
			if (events < 2) {
				thread.pauseThread();
			} else
				thread.resumeThread();
			// Reset so a new list always starts from its first event.
			currentI = 0;
			getEvent(currentI);
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a press is handled: while cycling it pauses and returns false, so the rest of that
		// gesture is not delivered here; when paused each press steps forward one event, wrapping
		// to the first.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (thread.running) {
				thread.pauseThread();
				return false;
			} else {
				currentI++;
				getEvent(currentI);
				invalidate();
			}
		}

		return super.onTouchEvent(event);
	}

	public class CountThread extends Thread {
		volatile boolean running;
		volatile boolean alive = true;

		@Override
		public void run() {
			// InterruptedException is ignored; the loop exits once alive is false at the end of an
			// iteration, up to two seconds after stopThread.
			do {
				try {
					// Every two seconds the next event is shown while running is true; the step
					// is posted to the UI thread, which owns currentI, eventList and the text.
					Thread.sleep(2000);
					if (running) {
						post(new Runnable() {
							public void run() {
								// Checked again on the UI thread because a pause may arrive
								// between posting and running the step.
								if (running) {
									currentI++;
									getEvent(currentI);
									invalidate();
								}
							}
						});
					}
				} catch (InterruptedException e) {
				}
			} while (alive);
		}

		/**
		 * Only the setters lock; the flags are volatile, so run sees them without the lock.
		 */
		synchronized void resumeThread() {
			running = true;
		}

		synchronized void stopThread() {
			alive = false;
		}

		synchronized void pauseThread() {
			running = false;
		}

	}

	public void startThread() {
		// Starts at most one thread per view; after releaseResources thread is still set, so a
		// later call starts no new one.
		if (thread == null) {
			thread = new CountThread();
			thread.start();
		}
	}

	public void releaseResources() {
		// Cycling is not paused here, so a step may still be posted during the thread's final
		// sleep.
		thread.stopThread();
	}

	public void getEvent(int i) {
		// An index past the end wraps to 0 and resets currentI, so calls with currentI + 1 cycle
		// through the list; an empty list leaves the previous event in place.
		if (i >= eventList.size()) {
			// loop again
			i = 0;
			currentI = 0;
		}
		if (i < eventList.size()) {
			event = eventList.get(i);
			// A null entry skips formatting, and onDraw then draws only the background.
			if (event != null) {
				sb.setLength(0);
				description.setLength(0);
				eventPaint.setColor(event.getColour());
				// Same-day events show "All Day" or a start to finish time; others show start and
				// finish as day, short month name in the default locale, and year.
				if (event.isSameDay()) {
					if (event.isAllDay()) {
						sb.append("All Day");
					} else {
						workCal.setTimeInMillis(event.getStartTime());
						boolean am = true;
						int hour = workCal.get(Calendar.HOUR_OF_DAY);
						// 12-hour conversion: hour 0 becomes 12 AM, 12 stays 12 PM and 15 becomes
						// 3 PM; minutes under 10 get a leading zero, as in 3:05.
						if (!is24hour) {
							if (hour >= 12)
								am = false;
							if (hour > 12)
								hour -= 12;
							if (hour == 0)
								hour = 12;
						}
						sb.append(hour);
						sb.append(":");
						int minute = workCal.get(Calendar.MINUTE);
						if (minute < 10) {
							sb.append("0");
						}
						sb.append(minute);
						if (!is24hour) {
							sb.append(" ");
							if (am)
								sb.append("AM");
							else
								sb.append("PM");
						}
						sb.append(" to ");
						// The finish time is formatted the same way as the start.
						workCal.setTimeInMillis(event.getFinishTime());
						am = true;
						hour = workCal.get(Calendar.HOUR_OF_DAY);
						if (!is24hour) {
							if (hour >= 12)
								am = false;
							if (hour > 12)
								hour -= 12;
							if (hour == 0)
								hour = 12;
						}
						sb.append(hour);
						sb.append(":");
						minute = workCal.get(Calendar.MINUTE);
						if (minute < 10) {
							sb.append("0");
						}
						sb.append(minute);
						if (!is24hour) {
							sb.append(" ");
							if (am)
								sb.append("AM");
							else
								sb.append("PM");
						}
					}
				} else {
					workCal.setTimeInMillis(event.getStartTime());
					sb.append(workCal.get(Calendar.DATE));
					sb.append(" ");
					sb.append(workCal.getDisplayName(Calendar.MONTH,
							Calendar.SHORT, locale));
					sb.append(" ");
					sb.append(workCal.get(Calendar.YEAR));
					sb.append(" to ");
					workCal.setTimeInMillis(event.getFinishTime());
					sb.append(workCal.get(Calendar.DATE));
					sb.append(" ");
					sb.append(workCal.getDisplayName(Calendar.MONTH,
							Calendar.SHORT, locale));
					sb.append(" ");
					sb.append(workCal.get(Calendar.YEAR));
				}
				// A null or empty description leaves description empty, which selects the two-line
				// layout in onDraw.
				if (event.getDescription() != null
						&& !event.getDescription().equalsIgnoreCase(""))
					description.append(event.getDescription());
			}
		}
	}

	/**
	 * Pauses cycling without stopping the thread and drops the list, so a tap shows no earlier
	 * day's event; setEventList with two or more events resumes it.
	 */
	public void clear() {
		// Only the list is cleared; events keeps its old size until the next setEventList.
		thread.pauseThread();
		eventList.clear();
		event = null;
		invalidate();
	}
}
