/*
 * Custom view that draws a vertical list of events and reports which row the user taps; each row
 * is a colour bar beside the title, with a date or time line below it. setEvents stores the list
 * and sizes the view from the widest title, and requestLayout then drives onMeasure. onDraw
 * formats each row's text using one shared StringBuilder and Calendar. init derives the row
 * geometry from screen density, and layout, drawing and hit testing all use the same row pitch of
 * eventHeight plus margin. Touch handling tracks one pressed row and calls the listener with that
 * row's index when the finger lifts on it.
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

public class EventList extends View {

	String TAG = "EventList";

	// App Variables
	Context context;
	/**
	 * onDraw reuses this for the row being drawn; onTouchEvent's parameter of the same name hides
	 * it there.
	 */
	Event event;
	ArrayList<Event> eventList;
	boolean is24hour = true;
	/**
	 * Width reported by onMeasure; refreshList recomputes it from the titles.
	 */
	float widthRequested = 0;
	/**
	 * Actual laid-out width, taken from onSizeChanged, so the pressed highlight spans the whole
	 * view.
	 */
	int width;
	/**
	 * When true, same-day rows get their date in front of the times in parentheses.
	 */
	boolean showAll = false;

	// Dates
	Locale locale = Locale.getDefault();
	/**
	 * onDraw reuses sb and workCal for every row, and sb is cleared before each row is built.
	 */
	StringBuilder sb = new StringBuilder();
	Calendar startCal = Calendar.getInstance();
	Calendar endCal = Calendar.getInstance();
	Calendar workCal = Calendar.getInstance();

	// Click testing
	int pressed = -1;

	// Paints
	Paint textPaint = new Paint();
	Paint datePaint = new Paint();
	Paint pressedPaint = new Paint();
	Paint eventPaint = new Paint();

	// Measurements
	float eventHeight = 50;
	float barWidth;
	float margin = 10;
	float minWidth;
	float fontOffset;

	// Events
	int eventCount = 0;
	EventPickedListener listener = null;

	/*******************************************************************************
	 * Constructors
	 *******************************************************************************/

	public EventList(Context context) {
		super(context);
		init(context);
	}

	public EventList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EventList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;

		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(25);

		datePaint.setColor(Color.LTGRAY);
		datePaint.setAntiAlias(true);
		datePaint.setTextAlign(Paint.Align.LEFT);
		datePaint.setTextSize(20);

		fontOffset = getFontOffset(textPaint);

		// List colour
		eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		// pressed highlight colour
		pressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Semi-transparent white, drawn over the pressed row so the row stays visible underneath.
		pressedPaint.setColor(Color.argb(100, 255, 255, 255));

		// Screen metrics
		float scale = context.getResources().getDisplayMetrics().density;

		// Everything is sized from this value. At density 2, minWidth is 400, eventHeight 80,
		// margin 16 and barWidth about 26.7; the title text is then 32 and the date text about
		// 26.7.
		minWidth = (int) (200 * scale);

		// Text measurements
		eventHeight = minWidth / 5;
		margin = eventHeight / 5;
		barWidth = eventHeight / 3;

		textPaint.setTextSize(eventHeight / 2.5f);
		datePaint.setTextSize(eventHeight / 3f);
		// Recomputed because ascent and descent scale with the text size set just above.
		fontOffset = getFontOffset(textPaint);
	}

	private float getFontOffset(Paint paint) {
		// Ascent is negative and descent positive, so half their sum is the distance from the
		// baseline to the text's vertical middle. Subtracting it from a y value centres text on
		// that y.
		return (paint.ascent() + paint.descent()) / 2;
	}

	/*******************************************************************************
	 * View Overrides
	 *******************************************************************************/

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		float height = eventCount * (eventHeight + margin);

		// The parent's measure specs are overridden; the size comes only from refreshList and the
		// event count. With 3 events, eventHeight 80 and margin 16, the height is 288.
		setMeasuredDimension((int) widthRequested, (int) height);
	}

	/*******************************************************************************
	 * Set List Contents
	 *******************************************************************************/

	public void set24hour(boolean is24Hour) {
		// There is no redraw here, so the new format appears on the next draw.
		this.is24hour = is24Hour;
	}

	public void setEvents(ArrayList<Event> events) {
		eventList = events;
		refreshList();
	}

	private void refreshList() {
		// The width starts at minWidth so short titles still get a row of at least that width.
		widthRequested = minWidth;

		// Null entries are skipped for width, but they still count in eventCount, so each one
		// reserves an empty row.
		for (Event e : eventList) {
			if (e != null) {
				float compWidth = textPaint.measureText(e.getTitle());
				if (compWidth > widthRequested) {
					widthRequested = compWidth;
				}
			}
		}

		// Adds room for the colour bar and the gap before the text, matching textLeft in onDraw.
		widthRequested += barWidth + margin;
		eventCount = eventList.size();

		// Triggers onMeasure so the new height and width take effect.
		requestLayout();
	}

	/*******************************************************************************
	 * Do the Drawing
	 *******************************************************************************/

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float left = 0;
		float right = barWidth;
		// Text starts one margin to the right of the colour bar.
		float textLeft = right + margin;

		for (int i = 0; i < eventList.size(); i++) {
			event = eventList.get(i);

			// Create text
			if (event != null) {
				sb.setLength(0);

				eventPaint.setColor(event.getColour());

				// Coordinates
				float top = i * (eventHeight + margin);
				float bottom = top + eventHeight;
				float centre = (top + bottom) / 2;
				// The title baseline sits at the row's vertical middle and the date baseline at
				// its bottom, so the two lines stack within eventHeight.
				float textTop = centre;
				float textBottom = bottom;

				// Colour box
				canvas.drawRect(left, top, right, bottom, eventPaint);

				// Same-day events show times, or "All Day"; other events show their start and
				// finish dates.
				if (event.isSameDay()) {
					if (showAll) {
						workCal.setTimeInMillis(event.getStartTime());
						sb.append(workCal.get(Calendar.DAY_OF_MONTH));
						sb.append(" ");
						sb.append(workCal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale));
						sb.append(" ");
						sb.append(workCal.get(Calendar.YEAR));
						sb.append(" (");
					}

					// All Day event
					if (event.isAllDay()) {
						sb.append("All Day");
					} else {
						// Start Time
						workCal.setTimeInMillis(event.getStartTime());
						int hour = workCal.get(Calendar.HOUR_OF_DAY);
						boolean am = true;

						// In 12-hour mode, hour 0 becomes 12 AM, 12 stays 12 PM and 13 becomes 1
						// PM.
						if (!is24hour) {
							if (hour >= 12) {
								am = false;
							}
							if (hour > 12) {
								hour -= 12;
							}
							if (hour == 0) {
								hour = 12;
							}
						}
						sb.append(hour);
						sb.append(":");
						int min = workCal.get(Calendar.MINUTE);
						// Pads single-digit minutes, so 9 and 5 give "9:05".
						if (min < 10) {
							sb.append("0");
						}
						sb.append(min);

						if (!is24hour) {
							sb.append(" ");
							if (am) {
								sb.append("AM");
							} else {
								sb.append("PM");
							}
						}

						// Stop time
						sb.append(" to ");

						workCal.setTimeInMillis(event.getFinishTime());
						hour = workCal.get(Calendar.HOUR_OF_DAY);
						am = true;

						if (!is24hour) {
							if (hour >= 12) {
								am = false;
							}
							if (hour > 12) {
								hour -= 12;
							}
							if (hour == 0) {
								hour = 12;
							}
						}
						sb.append(hour);
						sb.append(":");
						min = workCal.get(Calendar.MINUTE);
						if (min < 10) {
							sb.append("0");
						}
						sb.append(min);

						if (!is24hour) {
							sb.append(" ");
							if (am) {
								sb.append("AM");
							} else {
								sb.append("PM");
							}
						}
					}
					if (showAll) {
						sb.append(")");
					}
				} else {
					// Multi-day rows read "day month year to day month year", with month names in
					// the default locale.
					workCal.setTimeInMillis(event.getStartTime());
					sb.append(workCal.get(Calendar.DAY_OF_MONTH));
					sb.append(" ");
					sb.append(workCal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale));
					sb.append(" ");
					sb.append(workCal.get(Calendar.YEAR));
					sb.append(" to ");

					workCal.setTimeInMillis(event.getFinishTime());
					sb.append(workCal.get(Calendar.DAY_OF_MONTH));
					sb.append(" ");
					sb.append(workCal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale));
					sb.append(" ");
					sb.append(workCal.get(Calendar.YEAR));
				}

				// Title and date text
				canvas.drawText(event.getTitle(), textLeft, textTop, textPaint);
				// The title uses the larger white paint and the date or time line the smaller grey
				// one.
				canvas.drawText(sb.toString(), textLeft, textBottom, datePaint);

				// Pressed highlight
				if (i == pressed) {
					// The highlight extends one margin above and below the row and covers the full
					// view width, bar included.
					canvas.drawRect(0, top - margin, width, bottom + margin, pressedPaint);
				}
			}
		}
	}

	/*******************************************************************************
	 * Touch Events
	 *******************************************************************************/

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true keeps this view receiving the rest of the gesture; false is returned once
		// the press ends or is lost.
		boolean ret = true;

		float y = event.getY();
		// Integer division by the row pitch maps y to a row index. A y inside the gap below a row
		// counts as that row.
		int pos = (int) (y / (eventHeight + margin));

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			pressed = pos;
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			pressed = -1;
			invalidate();
			// Cancel clears the press without notifying the listener.
			ret = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (pos != pressed) {
				pressed = -1;
				invalidate();
				ret = false;
			} else {
				invalidate();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A tap counts only if the finger lifts on the same row it went down on and has not
			// moved off it meanwhile.
			if (pressed == pos && listener != null && pos > -1) {
				listener.eventPicked(pos);
			}

			pressed = -1;
			invalidate();
			ret = false;
		} else {
			ret = false;
		}

		return ret;
	}

	/*******************************************************************************
	 * Set Show All
	 *******************************************************************************/

	public void setShowAll(boolean show) {
		// Like set24hour, this takes effect on the next draw.
		showAll = show;
	}

	/*******************************************************************************
	 * Events
	 *******************************************************************************/

	public void setEventPickedListener(EventPickedListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the index of the tapped row in the list given to setEvents.
	 */
	public interface EventPickedListener {
		void eventPicked(int pos);
	}
}
