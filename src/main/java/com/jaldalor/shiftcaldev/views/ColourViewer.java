package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class ColourViewer extends View {

	int colour;

	public ColourViewer(Context context) {
		super(context);
		colour = 0xFFFF0000;
	}

	public ColourViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		colour = 0xFFFF0000;
	}

	public ColourViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		colour = 0xFFFF0000;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Alpha is forced to 255, so a translucent colour is shown opaque.
		canvas.drawARGB(255, Color.red(colour), Color.green(colour),
				Color.blue(colour));
	}

	public void setColour(int c) {
		colour = c;
		invalidate();
	}

	public int getColour() {
		return colour;
	}

	/**
	 * Two channels tied for the largest give their shared value: for r = g = 200, b = 10, 200 is
	 * returned.
	 */
	public int getMax() {
		// This will return the value of the largest RGB component.
		// A grey colour (all components equal) returns 255.
		int r = Color.red(colour);
		int g = Color.green(colour);
		int b = Color.blue(colour);
		int max = r;
		if (r == g && r == b && g == b) {
			// Pure grey - full brightness
			max = 255;
		} else if (r >= g && r >= b) {
			// Red
			max = r;
		} else if (g > r && g > b) {
			// Green
			max = g;
		} else {
			// Blue
			max = b;
		}

		return max;
	}

}
