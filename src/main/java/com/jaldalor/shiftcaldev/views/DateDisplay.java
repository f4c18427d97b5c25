/*
 * Draws one calendar day cell: a white background, the day number at the top left, an optional
 * rounded label coloured and captioned from LabelHolder, and an optional pay day symbol in the
 * centre. onSizeChanged derives every size and margin from the cell's width and height and fits
 * the label text to the width; setLabelId looks the label up and refits it. A public holiday draws
 * the number in white over a black box. Text is placed by subtracting a font offset, the midpoint
 * of ascent and descent, so it centres vertically on a chosen point.
 */
package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;

public class DateDisplay extends View {

	char payDaySymbol = '!';
	Rect bounds = new Rect();
	/**
	 * Queried by setLabelId; labelData stays null until a label with the requested id is found.
	 */
	LabelHolder labelHolder = LabelHolder.getHolder();
	LabelData labelData = null;
	Paint labelTextPaint; // For text on label
	Paint labelPaint; // For label
	Paint pubHolPaint;
	Paint payPaint; // For pay day symbol
	float dateTextOffset;
	Paint dateText;
	Paint holDateText;
	Paint eventPaint;
	float holDateMargin;
	float fontOffset;
	float labelTextSize;
	float fontScale = 1f;
	/**
	 * Starts at 2, but nothing is drawn until setLabelId finds data for an id.
	 */
	int labelId = 2;
	int year = 2012;
	int month = 0;
	int date = 1;
	RectF rect;
	int width, height;
	float selOffset, padding;
	int borderWidth;
	int labelMarginSide, labelMarginBottom, labelMarginTop;
	float radius, labelHeight;
	boolean publicHoliday, payDay;

	public DateDisplay(Context context) {
		super(context);
		rect = new RectF();
		this.publicHoliday = false;
		this.payDay = false;
		pubHolPaint = new Paint();
		payPaint = new Paint();
		labelTextSize = 35f;
		init(context);
	}

	public DateDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rect = new RectF();
		this.publicHoliday = false;
		this.payDay = false;
		pubHolPaint = new Paint();
		payPaint = new Paint();
		labelTextSize = 35f;
		init(context);
	}

	public DateDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		rect = new RectF();
		this.publicHoliday = false;
		this.payDay = false;
		pubHolPaint = new Paint();
		payPaint = new Paint();
		labelTextSize = 35f;
		init(context);
	}

	private void init(Context context) {
		labelTextPaint = new Paint();
		labelTextPaint.setColor(Color.BLACK);
		labelTextPaint.setTextAlign(Paint.Align.CENTER);
		labelTextPaint.setAntiAlias(true);
		labelPaint = new Paint();
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setColor(Color.GREEN);
		labelPaint.setAntiAlias(true);
		pubHolPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		pubHolPaint.setColor(Color.BLACK);
		payPaint.setAntiAlias(true);
		payPaint.setTextAlign(Paint.Align.CENTER);
		eventPaint = new Paint();
		eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		eventPaint.setColor(Color.argb(180, 0, 100, 255));

		dateText = new Paint();
		dateText.setTextAlign(Paint.Align.LEFT);
		dateText.setColor(Color.BLACK);
		dateText.setAntiAlias(true);
		holDateText = new Paint();
		holDateText.setTextAlign(Paint.Align.LEFT);
		holDateText.setColor(Color.WHITE);
		holDateText.setAntiAlias(true);

		payPaint.setAntiAlias(true);
		payPaint.setAlpha(80);
		payPaint.setTextAlign(Paint.Align.CENTER);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		payPaint.setAlpha(80);
		payPaint.setTextSize(w);
		fontOffset = getFontOffset(payPaint);

		// Sizes scale with the cell: for 100 by 120, padding is 10, holDateMargin 5, labelHeight
		// 84, radius 20, label text 40 and date text 20.
		padding = width / 10f;
		holDateMargin = (int) (padding / 2);
		labelHeight = (height * 0.7f);
		radius = width / 5;
		selOffset = padding;

		// In the same example the pay day symbol is 110 high, the cell height less padding.
		payPaint.setTextSize(height - padding);

		labelTextSize = width / 2.5f;

		dateText.setTextSize(width / 5);
		holDateText.setTextSize(width / 5);
		// ascent is negative, so subtracting it in onDraw puts the date's baseline one ascent
		// below the top edge.
		dateTextOffset = (int) dateText.ascent();

		labelTextPaint.setTextSize(labelTextSize);
		fontOffset = getFontOffset(labelTextPaint);

		// The label is refitted because the width available to it has changed.
		if (labelData != null)
			fontScale = measureFont(labelData.getLabel(), labelTextPaint);
		labelTextPaint.setTextScaleX(fontScale);

		borderWidth = width / 15;
		labelMarginSide = width / 20;
		labelMarginBottom = height / 20;
		// The label spans from labelMarginTop down to the bottom margin: 36 to 114 for a 120 high
		// cell.
		labelMarginTop = (int) (height - labelHeight);
	}

	/**
	 * Resets the horizontal scale to 1 while measuring and then restores it, so the paint is left
	 * as it was; the result is usually negative and is subtracted to centre text on a point.
	 */
	private float getFontOffset(Paint paint) {
		float scaleX = paint.getTextScaleX();
		paint.setTextScaleX(1f);
		float answer = (paint.ascent() + paint.descent()) / 2;
		paint.setTextScaleX(scaleX);
		return answer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawARGB(255, 255, 255, 255);

		int l = 0;
		int t = 0;
		int r = width;
		int b = height;

		// Reapplied on every draw so the paint matches the stored size and the fitted scale.
		labelTextPaint.setTextSize(labelTextSize);
		labelTextPaint.setTextScaleX(fontScale);

		rect.set(0 + labelMarginSide, 0 + labelMarginTop, width
				- labelMarginSide, (height - labelMarginBottom));

		if (labelId > 0 && labelData != null) {
			labelPaint.setColor(labelData.getColour());
			canvas.drawRoundRect(rect, radius, radius, labelPaint);
			// (t + b + labelMarginTop - labelMarginBottom) / 2 is the vertical centre of the label
			// rectangle, so the caption sits centred in it.
			canvas.drawText(labelData.getLabel(), (r + l) / 2, (t + b
					+ labelMarginTop - labelMarginBottom) / 2 - fontOffset,
					labelTextPaint);
		}

		if (publicHoliday) {
			String s = "" + date;
			dateText.getTextBounds(s, 0, s.length(), bounds);
			// bounds.top is negative, so the rectangle reaches above the baseline.
			int textWidth = bounds.right;
			int textTop = bounds.top;
			// The box reaches holDateMargin beyond the text above, to the right and below the
			// baseline, is filled with the black date paint, and white text is drawn over it.
			canvas.drawRect(l + borderWidth, (t - dateTextOffset + textTop
					- holDateMargin), (l + borderWidth + textWidth + holDateMargin),
					(t - dateTextOffset + holDateMargin), dateText);
			canvas.drawText("" + date, l + borderWidth, t - dateTextOffset,
					holDateText);
		} else
			canvas.drawText("" + date, l + borderWidth, t - dateTextOffset,
					dateText);
		if (payDay) {
			// Centred on the cell using payPaint's offset at its current, height-based size.
			canvas.drawText("" + payDaySymbol, (r + l) / 2,
					((b + t) / 2 - getFontOffset(payPaint)), payPaint);
		}
	}

	public void setPayDaySymbol(char s) {
		// No redraw is requested here; the symbol shows on the next draw.
		payDaySymbol = s;
	}

	// Set date label should be drawn for
	public void setDate(int y, int m, int d) {
		// Only stores the values and does not invalidate, so a redraw must be triggered
		// separately.
		year = y;
		month = m;
		date = d;
	}

	// Sets the id of the label to be drawn.
	public void setLabelId(int id) {
		labelId = id;
		// An unknown id leaves labelData null, so no label is drawn, and fontScale keeps its
		// previous value.
		labelData = labelHolder.findLabelById(id);
		if (labelData != null)
			fontScale = measureFont(labelData.getLabel(), labelTextPaint);
		labelTextPaint.setTextScaleX(fontScale);
		invalidate();
	}

	/**
	 * Narrows horizontal scale in 0.1 steps until the label fits within width minus padding. If
	 * the width is zero, or the label will not fit even at its narrowest scale, it stops at 0.1.
	 */
	private float measureFont(String label, Paint p) {
		// Size is reset and the scale restarted at 1 so each fit starts fresh rather than from an
		// earlier squeeze.
		p.setTextSize(labelTextSize);
		p.setTextScaleX(1f);
		float length = 0;
		do {
			length = p.measureText(label);
			if (length > (width - padding))
				reduceFont(p);
		} while (length > (width - padding) && p.getTextScaleX() > 0.15f);
		return p.getTextScaleX();
	}

	private void reduceFont(Paint p) {
		// Steps of 0.1 are float approximations, so the loop's 0.15 bound stops the shrinking near
		// 0.1.
		p.setTextScaleX(p.getTextScaleX() - 0.1f);
	}

	public void setPayDay(boolean payD) {
		payDay = payD;
		invalidate();
	}

	public void setPublicHoliday(boolean pubHol) {
		publicHoliday = pubHol;
		invalidate();
	}

}
