/*
 * A picker drawn as four side-by-side columns of red, green, blue and grey gradients, with a white
 * outline around the chosen one. The chosen column index, 0 to 3, is held in base and is changed
 * by touch, setBase or setBaseByColour; each change redraws the view and passes the index to the
 * registered OnNewBaseListener. Measuring fills WIDTH, the column width that both drawing and
 * touch handling divide by, so the view must be measured before it draws or takes touches.
 */
package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BaseColour extends View
{
    Context context;

    float HEIGHT;
    /**
     * Column width, a quarter of WINDOW_WIDTH, set in measureWidth.
     */
    float WIDTH;
    public int WINDOW_HEIGHT;
    public int WINDOW_WIDTH;

    public Float l = 0f;
    public Float t;
    public Float r;
    public Float b;
    float stepWidth;
    float stepHeight;

    OnNewBaseListener onNewBaseListener = null;

    int STROKEWIDTH = 4;
    Paint redPaint = new Paint();
    Paint greenPaint = new Paint();
    Paint greyPaint = new Paint();
    Paint bluePaint = new Paint();
    Paint recPaint = new Paint();

    /**
     * Index of the selected column: 0 red, 1 green, 2 blue, 3 grey.
     */
    int base = 0;

    public BaseColour(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    public BaseColour(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public BaseColour(Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    public void init()
    {
        // Only the outline paint is set up here; the four column paints get their gradient shaders
        // on each onDraw.
        recPaint.setStyle(Paint.Style.STROKE);
        recPaint.setColor(Color.WHITE);
        recPaint.setStrokeWidth(STROKEWIDTH);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {

            result = specSize;
        }
        else {

            // Without an exact size the view asks for 200 px plus padding, capped by an AT_MOST
            // limit. For example, AT_MOST 150 with no padding gives 150 and a column WIDTH of 37,
            // since the division is on ints.
            result = 200;
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            result += getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {

                result = Math.min(result, specSize);
            }
        }
        WINDOW_WIDTH = result;
        WIDTH = WINDOW_WIDTH/4;
        stepWidth = WINDOW_WIDTH / 255f;
        return result;
    }

    private int measureHeight(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {

            result = specSize;
        }
        else {

            // Same rule as measureWidth, with a 300 px default height.
            result = 300;
            result += getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {

                result = Math.min(result, specSize);
            }
        }
        WINDOW_HEIGHT = result;
        HEIGHT = WINDOW_HEIGHT/512;
        stepHeight = WINDOW_HEIGHT/255f;
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float ti = 0;
        float li = 0f;

        float ri = li + WIDTH;
        // Columns span from the top to one pixel above the bottom edge.
        float bi = ti + WINDOW_HEIGHT - 1;

        redPaint.setShader(makeLinear(Color.argb(0xff,0xff,0x96,0x96), Color.argb(0xff, 0xff, 0, 0), (int)li, (int)(li + WIDTH)));
        canvas.drawRect(li, ti, ri, bi, redPaint);

        li += WIDTH;
        ri = li + WIDTH;
        greenPaint.setShader(makeLinear(Color.argb(0xff,200,0xff,200), Color.argb(0xff, 0, 0xff, 0), (int)li, (int)(li + WIDTH)));
        canvas.drawRect(li, ti, ri, bi, greenPaint);

        li += WIDTH;
        ri = li + WIDTH;
        bluePaint.setShader(makeLinear(Color.argb(0xff,200,200,0xff), Color.argb(0xff, 0, 0, 0xff), (int)li, (int)(li + WIDTH)));
        canvas.drawRect(li, ti, ri, bi, bluePaint);

        li += WIDTH;
        // The grey column is drawn 10 px wider so it reaches the right edge, which int column
        // widths can fall short of: with width 150, four 37 px columns end at 148.
        ri = li + WIDTH + 10;
        greyPaint.setShader(makeLinear(Color.argb(0xff,0,0,0), Color.argb(0xff, 0xff, 0xff, 0xff), (int)li, (int)(li + WIDTH)));
        canvas.drawRect(li, ti, ri, bi, greyPaint);

        //Draw Selector
        li = base * WIDTH;
        ri = li + WIDTH;
        li += STROKEWIDTH/2;
        bi -= STROKEWIDTH/2;
        ri -= STROKEWIDTH/2;
        ti += STROKEWIDTH/2;

        canvas.drawRect(li, ti, ri, bi, recPaint);
    }

    /**
     * The gradient runs from (startX, endX/2) to (endX, 0). Callers pass the column's right edge
     * as endX, not its width.
     */
    private Shader makeLinear(int col0, int col1, int startX, int endX)
    {
        int startY = endX/2;

        return new LinearGradient(startX, startY, endX, 0, col0, col1,
                Shader.TileMode.MIRROR);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch action, moves included, resets base and notifies even if the column did not
        // change, so a drag reports the column under the finger on each move; x 130 with WIDTH 50
        // gives column 2.
        int x = (int)event.getX();
        // A touch dragged past either edge is kept to the first or fourth column, so the base
        // stays 0 to 3.
        base = Math.max(0, Math.min(3, (int)( x/WIDTH)));
        OnNewBase(base);
        invalidate();

        // Returning true keeps the following move and up events coming to this view.
        return true;
    }

    public void setBase(int b)
    {
        // The value is used as given; onDraw puts the outline at b times WIDTH.
        base = b;
        invalidate();
        OnNewBase(base);
    }

    public interface OnNewBaseListener
    {
        void newBase(int newBase);
    }

    public void setOnNewBaseListener(OnNewBaseListener listener)
    {
        this.onNewBaseListener = listener;
    }

    private void OnNewBase(int base)
    {
        // Without a listener, changes only redraw the view.
        if(this.onNewBaseListener != null) {
            this.onNewBaseListener.newBase(base);
        }
    }

    public void setBaseByColour(int colour)
    {
        int r = Color.red(colour);
        int g = Color.green(colour);
        int b = Color.blue(colour);

        // Checks run in order and a later match overrides an earlier one. Equal red, green and
        // blue picks grey (3), otherwise the strictly largest channel picks its column. When the
        // two largest channels tie, as with red 200, green 200, blue 0, no check matches and red
        // (0) is chosen.
        int newBase = 0;

        if(r == g && g == b && r == b) {
            newBase = 3;
        }

        if(r > g && r > b) {
            newBase = 0;
        }

        if(g > b && g > r) {
            newBase = 1;
        }

        if(b > r && b > g) {
            newBase = 2;
        }

        base = newBase;
        invalidate();
        OnNewBase(newBase);
    }
}
