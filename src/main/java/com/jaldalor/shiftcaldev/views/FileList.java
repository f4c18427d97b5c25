/*
 * Custom view that lists file names one per row and reports which name the user taps; a "No Files"
 * placeholder stands in for an empty list. setFiles strips the ".shft" suffix, and refreshList
 * sizes the view and decides whether touches are accepted. onMeasure and onDraw then use a row
 * pitch of eventHeight with no gap between rows. The rows at the indexes current and compare, set
 * by setDisable, are drawn grey and reported as not picked.
 */
package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class FileList extends View {

	String TAG = "FileList";

	// App Variables
	Context context;
	ArrayList<String> fileList;
	float widthRequested = 0;
	int width;
	/**
	 * True only when a real, non-empty list is shown; onTouchEvent ignores touches while it is
	 * false.
	 */
	boolean files = false;
	/**
	 * current and compare are row indexes drawn with disablePaint; -1 matches no row.
	 */
	int current = -1;
	int compare = -1;
	/**
	 * Placeholder list; refreshList compares fileList against it by reference.
	 */
	ArrayList<String> defaultList = new ArrayList<String>();

	// Click testing
	int pressed = -1;

	// Paints
	Paint textPaint = new Paint();
	Paint disablePaint = new Paint();
	Paint pressedPaint = new Paint();

	// Measurements
	float eventHeight = 50;
	float margin = 5;
	float minWidth;
	float fontOffset;

	// Events
	FilePickedListener listener = null;

	/*******************************************************************************
	 * Constructors
	 *******************************************************************************/

	public FileList(Context context) {
		super(context);
		init(context);
	}

	public FileList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FileList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;

		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(25);

		disablePaint.setColor(Color.GRAY);
		disablePaint.setAntiAlias(true);
		disablePaint.setTextAlign(Paint.Align.LEFT);
		disablePaint.setTextSize(25);

		fontOffset = getFontOffset(textPaint);

		// pressed highlight colour
		pressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		pressedPaint.setColor(Color.argb(100, 255, 255, 255));

		// Screen metrics
		float scale = context.getResources().getDisplayMetrics().density;

		// At density 2, minWidth is 400, eventHeight 80 and margin 16; onDraw and onMeasure never
		// use margin.
		minWidth = (int) (200 * scale);

		// Text measurements
		eventHeight = minWidth / 5;
		margin = eventHeight / 5;

		textPaint.setTextSize(eventHeight / 2.5f);
		disablePaint.setTextSize(eventHeight / 2.5f);
		fontOffset = getFontOffset(textPaint);

		// Starts with the placeholder so that drawing and measuring work before setFiles is
		// called.
		defaultList.add("No Files");
		fileList = defaultList;
		refreshList();
	}

	private float getFontOffset(Paint paint) {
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

		// Rows are packed with no gap; 4 names at eventHeight 80 give a height of 320.
		float height = fileList.size() * eventHeight;

		setMeasuredDimension((int) widthRequested, (int) height);
	}

	/*******************************************************************************
	 * Set List Contents
	 *******************************************************************************/

	public void setFiles(ArrayList<String> strings) {
		// The caller's list is kept and edited in place, so the caller sees the stripped names.
		fileList = strings;
		for (int i = 0; i < fileList.size(); i++) {
			String s = fileList.get(i);
			// "rota.shft" becomes "rota"; replace removes every ".shft" in the name, not only the
			// trailing one.
			if (s.endsWith(".shft"))
				fileList.set(i, s.replace(".shft", ""));
		}
		refreshList();
	}

	private void refreshList() {
		widthRequested = minWidth;

		for (String s : fileList) {
			if (s != null) {
				float compWidth = textPaint.measureText(s);
				if (compWidth > widthRequested) {
					widthRequested = compWidth;
				}
			}
		}

		// An empty list is swapped for the placeholder and files is cleared, which disables touch
		// handling; so does the placeholder itself.
		if (fileList != defaultList && fileList.size() > 0) {
			files = true;
		} else {
			fileList = defaultList;
			files = false;
		}

		requestLayout();
	}

	/*******************************************************************************
	 * Do the Drawing
	 *******************************************************************************/

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float leftBound = 0, textStart = 0;

		for (int i = 0; i < fileList.size(); i++) {
			// Coordinates
			float top = i * eventHeight;
			float bottom = top + eventHeight;
			float centre = (top + bottom) / 2;
			// Subtracting the negative-centred font offset puts the text's vertical middle on the
			// row centre.
			float texttop = centre - fontOffset;

			// current and compare rows use the grey paint; all other rows use white.
			if (i == compare || i == current) {
				if (i == current)
					canvas.drawText(fileList.get(i), textStart, texttop, disablePaint);
				if (i == compare)
					canvas.drawText(fileList.get(i), textStart, texttop, disablePaint);
			} else {
				canvas.drawText(fileList.get(i), textStart, texttop, textPaint);
			}

			// Pressed highlight
			if (i == pressed) {
				// The highlight is drawn after the text, so it tints the text beneath it.
				canvas.drawRect(leftBound, top, width, bottom, pressedPaint);
			}
		}
	}

	/*******************************************************************************
	 * Touch Events
	 *******************************************************************************/

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
		// Returning false on the placeholder lets the touch pass to other views.
		if (!files) {
			ret = false;
		} else {
			float y = event.getY();
			// With no gap between rows, y divided by eventHeight gives the row directly: y = 170
			// at eventHeight 80 is row 2.
			int pos = (int) (y / eventHeight);

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = pos;
				invalidate();
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				pressed = -1;
				invalidate();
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
				if (pressed == pos && listener != null && pos > -1) {
					boolean picked = true;
					// Disabled rows still notify the listener, but with picked set to false.
					if (pos == current || pos == compare) {
						picked = false;
					}
					listener.filePicked(fileList.get(pos), picked);
					// After the listener runs, the view's long-click handling is also fired.
					performLongClick();
				}

				pressed = -1;
				invalidate();
				ret = false;
			} else {
				ret = false;
			}
		}

		return ret;
	}

	/*******************************************************************************
	 * Events
	 *******************************************************************************/

	public void setFilePickedListener(FilePickedListener listener) {
		this.listener = listener;
	}

	public interface FilePickedListener {
		void filePicked(String name, boolean picked);
	}

	/*******************************************************************************
	 * Set Current
	 *******************************************************************************/

	public void setDisable(int current, int compare) {
		// This does not redraw; the grey rows appear on the next invalidate.
		this.current = current;
		this.compare = compare;
	}

	public void enableCompare() {
		// Clears only the compare row and redraws; current stays disabled.
		this.compare = -1;
		invalidate();
	}
}
