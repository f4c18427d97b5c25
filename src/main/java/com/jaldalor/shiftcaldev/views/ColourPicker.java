/*
 * Draws a square colour field from a 255 by 255 bitmap and reports the colour under a touch to a
 * listener. init paints the bitmap once; setBase and setBaseValue repaint it into the same canvas
 * and invalidate, and onDraw stretches it to the measured size. Measuring records pixels per
 * colour step, which onTouchEvent divides by to turn a touch back into components. The same
 * baseColour switch picks the fixed component in both painting and touch handling. After complete
 * the bitmap is recycled and neither drawing nor repainting runs.
 */
package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColourPicker extends View {

	public int WINDOW_HEIGHT;
	public int WINDOW_WIDTH;
	Paint paint;
	OnNewColourListener onNewColourListener = null;
	Bitmap bitmap;
	Canvas myCanvas;
	/**
	 * Pixels per colour step on each axis, set on each measure pass; onTouchEvent divides by them
	 * to undo the scaling.
	 */
	float stepWidth;
	float stepHeight;
	float WIDTH, HEIGHT;

	// Boolean for when Activity has finished
	boolean complete = false;
	// False when the measured height is too small
	boolean visible = true;

	/**
	 * src covers the whole bitmap and dst the view, so onDraw stretches the 255 pixel square to
	 * fill the measured size.
	 */
	Rect src = new Rect(), dst = new Rect();

	public ColourPicker(Context context) {
		super(context);
		init();
	}

	public ColourPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColourPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Set at the end of init, so onDraw only draws once the bitmap exists and has been painted.
	 */
	boolean setup = false;

	public interface OnNewColourListener {
		void newColour(int r, int g, int b);
	}

	public void init() {
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		paint = new Paint();
		// The bitmap has one pixel per colour step, whatever the view's size.
		bitmap = Bitmap.createBitmap(255, 255, conf);
		src.set(0, 0, 255, 255);
		dst.set(0, 0, 255, 255);
		myCanvas = new Canvas(bitmap);
		updateBitmap(myCanvas);
		setup = true;
	}

	public void complete() {
		bitmap.recycle();
		complete = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		visible = true;
		// Width is measured before height because measureHeight sets dst from WINDOW_WIDTH, which
		// measureWidth has just updated.
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));

	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Without an exact size the default is 200 plus horizontal padding, capped by any
			// AT_MOST limit; AT_MOST 150 with no padding gives 150.
			result = 200 + getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}

		WINDOW_WIDTH = result;
		WIDTH = WINDOW_WIDTH / 4;
		// A width of 510 gives 2 pixels per colour step.
		stepWidth = WINDOW_WIDTH / 255f;
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Default height is 300 plus vertical padding, capped the same way as the width.
			result = 300 + getPaddingTop() + getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		WINDOW_HEIGHT = result;
		HEIGHT = WINDOW_HEIGHT / 512;
		if (WINDOW_HEIGHT < 200)
			visible = false;
		stepHeight = WINDOW_HEIGHT / 255f;
		dst.set(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn after complete, since the bitmap has been recycled.
		if (setup && !complete) {
			canvas.drawBitmap(bitmap, src, dst, null);
		}
	}

	/**
	 * Value of the fixed component in modes 0 to 2; mode 3 ignores it.
	 */
	int baseValue = 255;
	// 0 - Red:Green-Blue
	// 1 - Green:Red-Blue
	// 2 - Blue:Red-Green
	// 3 - B&W:Red=Green=Blue
	int baseColour = 0;

	void updateBitmap(Canvas canvas) {
		if (!complete) {
			int r = 0;
			int g = 0;
			int b = 0;
			int SIZE = 3;
			// Cells are painted in 3x3 blocks, so components step 0, 3, ... 252 and 255 itself is
			// never drawn; the 255 clamps never fire because i and j stay below 255.
			for (int i = 0; i < 255; i += SIZE) {
				int rowValue = i;
				if (i > 255)
					rowValue = 255;
				for (int j = 0; j < 255; j += SIZE) {
					int columnValue = j;
					if (j > 255)
						columnValue = 255;
					// Rows follow y and columns follow x; each mode must match the mapping in
					// onTouchEvent, or a touch reports a colour other than the one shown.
					if (baseColour == 0) {
						r = baseValue;
						g = rowValue;
						b = columnValue;
					}
					if (baseColour == 1) {
						r = columnValue;
						g = baseValue;
						b = rowValue;
					}
					if (baseColour == 2) {
						r = rowValue;
						g = columnValue;
						b = baseValue;
					}
					if (baseColour == 3) {
						r = columnValue;
						g = columnValue;
						b = columnValue;
					}
					paint.setColor(Color.rgb(r, g, b));
					canvas.drawRect(j, i, j + SIZE, i + SIZE, paint);
				}
			}
		}
	}

	/**
	 * b should be 0 to 3; any other value matches no branch, leaves r, g and b at 0 and paints the
	 * square black.
	 */
	public void setBase(int b) {
		baseColour = b;
		updateBitmap(myCanvas);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Return differently depending on where coordinates are in box.
		// baseColour will contain the number of the main component.
		int x = (int) event.getX();
		int y = (int) event.getY();
		int red = 0, green = 0, blue = 0;
		// stepWidth is pixels per colour step, so dividing maps a touch back onto 0..255; at a width
		// of 510, x = 300 gives 150.
		int xc = (int) (x / stepWidth);
		if (xc > 255)
			xc = 255;
		if (xc < 0)
			xc = 0;
		int yc = (int) (y / stepHeight);
		if (yc > 255)
			yc = 255;
		if (yc < 0)
			yc = 0;
		// Same axis assignment as updateBitmap: y gives the row value and x the column value.
		if (baseColour == 0) {
			red = baseValue;
			green = yc;
			blue = xc;
		}
		if (baseColour == 1) {
			red = xc;
			green = baseValue;
			blue = yc;
		}
		if (baseColour == 2) {
			red = yc;
			green = xc;
			blue = baseValue;
		}
		// Grey mode reads only x, so every point in a column reports the same grey.
		if (baseColour == 3) {
			red = xc;
			green = xc;
			blue = xc;
		}

		OnNewColour(red, green, blue);
		return true;
	}

	public void setOnNewColourListener(OnNewColourListener nC) {
		onNewColourListener = nC;
	}

	private void OnNewColour(int r, int g, int b) {
		if (onNewColourListener != null)
			onNewColourListener.newColour(r, g, b);
	}

	public void setBaseValue(int value) {
		// The new value becomes the fixed component both in the repainted bitmap and in colours
		// reported on touch.
		baseValue = value;
		updateBitmap(myCanvas);
		invalidate();
	}

	public Float r, b, t, l = 0f;
}
