/*
 * Draws a bar of seven equal cells, each with a short weekday name, starting from a chosen first
 * day and wrapping around the week. Sizes are worked out in onSizeChanged and the names come from
 * the default locale's DateFormatSymbols.
 */
package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import java.text.DateFormatSymbols;

public class NameBar extends View {
	
	/**
	 * Index into the weekday names, using the Calendar day constants 1 (Sunday) to 7 (Saturday).
	 */
	int calendarFirstDay = 2;
	
	Context context;
	
	Paint border;
	Paint background;
	Paint text;
	
	int width;
	int height;
	
	float blockWidth;
	float fontOffset;
	
	String []dayNames;
	DateFormatSymbols dates = new DateFormatSymbols();
	
	public NameBar(Context context) {
		super(context);
		init(context);
	}
	
	public NameBar(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	public NameBar(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		this.context = context;
		
		// The short weekday array is indexed by the Calendar day constants, so only indexes 1 to 7
		// are used here.
		dayNames = dates.getShortWeekdays();
		
		background = new Paint();
		background.setStyle(Style.FILL_AND_STROKE);
		background.setColor(Color.LTGRAY);
		
		border = new Paint();
		border.setStyle(Style.STROKE);
		border.setColor(Color.BLACK);
		
		text = new Paint();
		text.setTextAlign(Paint.Align.CENTER);
		text.setAntiAlias(true);
		text.setColor(Color.BLACK);

	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		// One pixel is taken off the height and width so the border strokes on the bottom and
		// right edges stay inside the view.
		height = h-1;
		blockWidth = (width-1)/7f;
		// Text is as tall as the bar, so the names fill the cells vertically.
		text.setTextSize(height);
		fontOffset = getFontOffset(text);
	}

	private float getFontOffset(Paint paint){
		return (paint.ascent()+paint.descent())/2;
	}
	
	public void setFirstDay(int firstDay){
		calendarFirstDay = firstDay;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int dayPos = calendarFirstDay;
		float t = 0;
		float l = 0;
		float r = width;
		float b = height;
		
		canvas.drawRect(l, t, r, b, background);
		
		for(float i = 0; i < 7; i++){
			l = blockWidth * i;
			r = (blockWidth * i) + blockWidth;
			// The last cell runs to the full width so rounding in blockWidth leaves no gap at the
			// right edge.
			if(i == 6){
				r = width;
			}
			canvas.drawRect(l, t, r, b, border);
			canvas.drawText(dayNames[dayPos], (l+r)/2, ((t+b)/2)-fontOffset, text);
			dayPos++;
			// After Saturday (7) the names wrap to Sunday (1), e.g. starting at 2 gives Monday
			// through Sunday.
			if(dayPos == 8){
				dayPos = 1;
			}
		}
	}
	
}
