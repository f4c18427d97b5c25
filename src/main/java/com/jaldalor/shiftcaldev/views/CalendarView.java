package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcaldev.R;
import com.jaldalor.shiftcaldev.data.CalendarData;
import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.data.EventHolder;
import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarView extends View {

    final String TAG = "CalendarView";
    Context context;
    // interactive threading
    CountThread thread;
    // display information
    float fullWidth, fullHeight;
    float blockWidth, blockHeight, prevBlockHeight, standardBlockHeight, labelHeight, radius, padding = 0;
    float selOffset;
    Paint dateText, border, labelTextPaint, labelPaint, hoursText, holDateText, payPaint;
    float labelTextSize = 20f, fontOffset;
    Rect bounds;
    RectF rect;
    Paint alpha;
    Bitmap primary, secondary, eventImage;
    Paint bitmapPaint, eventPaint;
    boolean fullDisplay = true;
    Paint chosenPaint, selectedPaint, todayPaint;
    // paydays
    char payDaySymbol = (char) 0x20AC;
    // display data
    CalendarData drawData[][] = new CalendarData[7][6];
    Canvas primaryCanvas, secondaryCanvas;
    // calendar modes
    boolean singleCalendar = true;
    int calendarFirstDay = 2;
    int nowDate, nowMonth, nowYear;


    // date data for this display
    int startSelection, endSelection;
    // date presets
    int chosenYear = -1, chosenMonth = -1, chosenDate = -1;
    int selectedYear = -1, selectedMonth = -1, selectedDate = -1;
    // working calendar instance
    Calendar calendar;
    // interface
    CalendarEventListener listener;
    // date info
    DateInfo dateInfo;
    DateInfoHolder dateInfoHolder;
    EventHolder eventHolder;
    boolean selected;
    int dateTextOffset, labelMarginSide = 2, rows = 6;
    // year and month of displayed calendar
    int displayedYear, displayedMonth;
    // dynamic date color markers
    int borderWidth = 10;
    // interaction controls
    float initialX = -1, initialY = -1;
    int pressedX = -1, pressedY = -1;
    // swipe thresholds
    float xSpec = 200f, ySpec = 200f;
    float xMax = 20f, yMax = 20f;
    LabelHolder labelHolder, labelHolder2;
    // label display information
    int labelMarginTop, labelMarginBottom, secondLabelMarginTop, secondLabelMarginBottom;
    ArrayList<Integer> idList = new ArrayList<Integer>();
    boolean ready = false;
    // animation moves (only move by one row where the edge row is not full)
    boolean topRowFull = false, bottomRowFull = false;
    LabelData labelData = new LabelData();
    // long press details
    int longX = -1, longY = -1;
    boolean longPressed = false;
    int animDirection = 0;
    float animSpeed = 0, stage = 0;
    boolean animating = false;
    long time;
    int holDateMargin = 3;
    // work calendar instance
    GregorianCalendar workCalendar;
    String holText;

    public CalendarView(Context context) {
        super(context);
        init(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setCalendarEventListener(CalendarEventListener listener) {
        this.listener = listener;
    }

    private void init(Context context) {
        eventImage = BitmapFactory.decodeResource(getResources(), R.drawable.content);
        labelHolder = LabelHolder.getHolder();
        labelHolder2 = LabelHolder.getHolder2();
        eventHolder = EventHolder.getHolder();
        dateInfoHolder = DateInfoHolder.getHolder();
        dateInfo = new DateInfo();
        bounds = new Rect();
        // label drawing information
        labelTextPaint = new Paint();

        labelTextPaint.setColor(Color.BLACK);
        labelTextPaint.setTextAlign(Paint.Align.CENTER);
        labelTextPaint.setAntiAlias(true);
        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setColor(Color.GREEN);
        labelPaint.setAntiAlias(true);
        // initiate calendar information
        this.context = context;
        calendar = Calendar.getInstance();
        nowYear = calendar.get(Calendar.YEAR);
        nowMonth = calendar.get(Calendar.MONTH);
        nowDate = calendar.get(Calendar.DATE);
        // initiate working calendar
        workCalendar = new GregorianCalendar();
        border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.BLACK);
        chosenPaint = new Paint();
        chosenPaint.setStyle(Paint.Style.STROKE);
        chosenPaint.setColor(Color.argb(255, 255, 180, 0));
        // default border widths to remain until calendarview knows about screen dimensions
        chosenPaint.setStrokeWidth(borderWidth);
        selectedPaint = new Paint();
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setColor(Color.argb(255, 255, 0, 0));
        selectedPaint.setStrokeWidth(borderWidth);
        todayPaint = new Paint();
        todayPaint.setStyle(Paint.Style.STROKE);
        todayPaint.setColor(Color.GRAY);
        todayPaint.setAlpha(180);
        todayPaint.setStrokeWidth(borderWidth);
        bitmapPaint = new Paint();
        alpha = new Paint();
        alpha.setAntiAlias(true);
        alpha.setStyle(Paint.Style.FILL_AND_STROKE);
        alpha.setColor(Color.argb(100, 0, 0, 0));
        eventPaint = new Paint();
        eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        eventPaint.setColor(Color.argb(180, 0, 100, 255));
        dateText = new Paint();
        dateText.setTextAlign(Paint.Align.LEFT);
        dateText.setColor(Color.BLACK);
        dateText.setAntiAlias(true);
        hoursText = new Paint();
        hoursText.setTextAlign(Paint.Align.LEFT);
        hoursText.setColor(Color.DKGRAY);
        hoursText.setAntiAlias(true);
        holDateText = new Paint();
        holDateText.setTextAlign(Paint.Align.LEFT);
        holDateText.setColor(Color.WHITE);
        holDateText.setAntiAlias(true);
        payPaint = new Paint();
        payPaint.setAntiAlias(true);
        payPaint.setAlpha(80);
        payPaint.setTextAlign(Paint.Align.CENTER);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 7; x++) {
                drawData[x][y] = new CalendarData();
            }
        }
        rect = new RectF();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // remember the size and calculate swipe thresholds
        fullWidth = w;
        fullHeight = h;
        // A swipe must move a third of the view; for a 900 px wide view xSpec is 300 px.
        xSpec = fullWidth / 3f;
        ySpec = fullHeight / 3f;
        // work out block size for calendars
        blockWidth = (fullWidth - 1) / 7;
        padding = blockWidth / 10f;
        holDateMargin = (int) (padding / 2f);
        standardBlockHeight = (fullHeight - 1) / 5f;
        // make label space a fixed fraction of height
        labelHeight = standardBlockHeight * 0.6f;
        radius = blockWidth / 5f;
        selOffset = padding;
        // depending on output, resize fonts and re-measure height available to labels
        payPaint.setTextSize(standardBlockHeight - padding);
        if (singleCalendar) {
            labelTextSize = blockWidth / 2.5f;
            // scale font based on block size
            dateText.setTextSize(blockWidth / 3f);
            holDateText.setTextSize(blockWidth / 3f);
            // calculate potential overhang
            dateTextOffset = (int) dateText.ascent();
        } else {
            radius /= 2f;
            labelTextSize = blockWidth / 3.5f;
            // scale font based on block size
            dateText.setTextSize(blockWidth / 3.5f);
            holDateText.setTextSize(blockWidth / 3.5f);
            // calculate potential overhang
            dateTextOffset = (int) dateText.ascent();
        }
        hoursText.setTextSize(blockWidth / 6f);
        labelTextPaint.setTextSize(labelTextSize);
        // vertical offset to centre label text
        fontOffset = getFontOffset(labelTextPaint);
        // change the display settings
        resize();
        // update border widths, within reason
        borderWidth = (int) (blockWidth / 15f);
        // maximum border selector width is from resource file
        float maxBorder = getResources().getDimension(R.dimen.selectorMax);
        if (borderWidth > maxBorder) {
            borderWidth = (int) maxBorder;
        }
        // The selectorMax-clamped width computed just above is overwritten here, so the stroke
        // width always comes from the calendar_selector dimension.
        borderWidth = (int) getResources().getDimension(R.dimen.calendar_selector);
        selectedPaint.setStrokeWidth(borderWidth);
        chosenPaint.setStrokeWidth(borderWidth);
        todayPaint.setStrokeWidth(borderWidth);
        // animation speed is twice the width in 1 second
        animSpeed = fullWidth;
        animSpeed *= 2f;
        // label boundary
        labelMarginSide = (int) (blockWidth / 20f);
        // create bitmaps for interactivity
        createBitmaps(w, h);
        // calendarReady fires only once, on the first size change, when the bitmaps exist for the
        // first time.
        if (!ready) {
            ready = true;
            if (listener != null) {
                listener.calendarReady();
            }
        }
    }

    private float getFontOffset(Paint paint) {
        float answer;
        float x = paint.getTextScaleX();
        paint.setTextScaleX(1f);
        // The average of ascent (negative) and descent gives the offset from baseline to the text
        // centre; subtracting it from a box centre centres the text vertically. The scale is set
        // to 1 only while measuring and then restored.
        answer = (paint.ascent() + paint.descent()) / 2f;
        paint.setTextScaleX(x);
        return answer;
    }

    /**
     * Create the drawing bitmaps, recreating them when the view gets taller or wider.
     *
     * @param w width
     * @param h height
     */
    private void createBitmaps(int w, int h) {
        // The bitmaps are kept when the view shrinks and are recreated when it gets taller or
        // wider.
        if (primary != null) {
            if (primary.getHeight() < h || primary.getWidth() < w) {
                primary = null;
                secondary = null;
            }
        }
        // if the primary bitmap has not been created, or is too small (taller or wider), recreate
        if (primary == null) {
            primary = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            primaryCanvas = new Canvas(primary);
        }
        // if the secondary bitmap has not been created, recreate
        // (they will be the same size - there's no permanent taller bitmap used)
        if (secondary == null) {
            secondary = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            secondaryCanvas = new Canvas(secondary);
        }
    }

    /**
     * Change the block height and margins depending on what should be displayed.
     */
    private void resize() {
        // prevBlockHeight keeps the height of the calendar being animated away, used as the
        // overlap when an edge row is shared.
        prevBlockHeight = blockHeight;
        // One pixel is taken from the height so the bottom border stroke stays on the bitmap; with
        // 1201 px and 6 rows each block is 200 px.
        blockHeight = ((fullHeight - 1) / rows);
        if (singleCalendar) {
            // work out label top and bottom common to canvas and bitmap calendar drawing
            // labels are a fixed fraction of standard block height (regardless of rows)
            labelMarginBottom = (int) (standardBlockHeight / 20f);
            // In single view the label occupies the lowest labelHeight of a block (0.6 of a
            // five-row block), whatever the row count.
            labelMarginTop = (int) (blockHeight - labelHeight);
        } else {
            // Dual view splits the space below the date text in half: the first label takes the
            // upper half and the second label the lower half.
            labelMarginTop = (int) dateText.ascent();
            labelMarginTop *= -1;
            labelMarginTop += padding;
            int availableSpace = (int) (blockHeight - labelMarginTop);
            int halfway = availableSpace / 2;
            labelMarginBottom = (int) (halfway + padding);
            secondLabelMarginBottom = (int) (padding);
            secondLabelMarginTop = labelMarginTop + halfway;
        }
    }

    /**
     * Simply redraw calendar using its existing year and month values.
     */
    public void refreshData() {
        setData();
        invalidate();
    }

    /**
     * Set the symbol used to indicate a payday. Defaults to Euro symbol. Could be £ or $
     * or others.
     *
     * @param c symbol which indicates a payday.
     */
    public void setPayDaySymbol(char c) {
        payDaySymbol = c;
    }

    public void cancelSelection() {
        selected = false;
        selectedYear = -1;
        selectedMonth = -1;
        selectedDate = -1;
        if (listener != null) {
            listener.cancelSelection();
        }
    }

    public void dataChanged(final int year, final int month) {
        displayedYear = year;
        displayedMonth = month;
        setData();
        invalidate();
    }

    /**
     * Activity organiser function - allows displayed calendar to be specified off-screen while the primary canvas is updated.
     * @param year year of calendar to display
     * @param month month of calendar to display
     */
    public void setCalendar(final int year, final int month) {
        // The current month is drawn to the secondary bitmap before the data changes, so the old
        // month can slide out while the new one is drawn to primary.
        lockCanvas();
        displayedYear = year;
        displayedMonth = month;
        setData();
        myDraw(primaryCanvas);
        invalidate();
    }

    /**
     * Prepare the view for animating as the displayed month is either incremented or decremented.
     * @param direction animation direction
     */
    public void animateCalendar(final int direction) {
        if (direction != 0) {
            // primary is redrawn here, so setCalendar's new data must already be in place before
            // this is called.
            myDraw(primaryCanvas);
            animDirection = direction;
            animating = true;
            stage = 0;
            time = System.currentTimeMillis();
            invalidate();
        }
    }

    /**
     * Measure the input string against available blocksize for text.
     *
     * @param label the string to be measured
     * @param paint which paint (with associated font size) to measure it against
     * @return the text scale which will fit it into the label size
     */
    private float measureFont(final String label, Paint paint) {
        float answer = 1f;
        // protection against rounding errors
        if (blockWidth - padding < 0.1f) {
            return answer;
        }
        paint.setTextSize(labelTextSize);
        paint.setTextScaleX(1f);
        float compare;
        // The label text scale drops by 0.1 until the label fits in blockWidth - padding, but not
        // below 0.1. Each pass narrows the text, so measurement is redone with the new scale.
        do {
            compare = paint.measureText(label);
            if (compare > blockWidth - padding) {
                reduceFont(paint);
            }
        } while (compare > blockWidth - padding && paint.getTextScaleX() > 0.15f);

        answer = paint.getTextScaleX();

        return answer;
    }

    /**
     * Reduce the given paint's text scale by one tenth.
     * @param paint which paint to reduce
     */
    private void reduceFont(Paint paint) {
        float x = paint.getTextScaleX();
        x -= 0.1f;
        paint.setTextScaleX(x);
    }

    /**
     * Load the display data for a given calendar. First, set up the relevant data from
     * the holders, and then assess the blocksize required.
     *
     */
    private void setData() {
        workCalendar.set(displayedYear, displayedMonth, 1);
        int lastDate = workCalendar.getActualMaximum(Calendar.DATE);
        int firstDay = workCalendar.get(Calendar.DAY_OF_WEEK);
        // Calendar.DAY_OF_WEEK is 1 for Sunday to 7 for Saturday. With calendarFirstDay 2 (Monday)
        // and the 1st on a Sunday (1), difference is -1 + 7 = 6, so the grid starts six days
        // earlier.
        int difference = firstDay - calendarFirstDay;
        if (difference < 0) {
            difference += 7;
        }
        difference *= -1;
        workCalendar.add(Calendar.DATE, difference);
        topRowFull = false;
        bottomRowFull = false;
        // The grid always fills all 42 cells with consecutive dates, including days from the
        // neighbouring months, even when fewer rows are drawn.
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 7; x++) {
                int date, month, year;
                date = workCalendar.get(Calendar.DATE);
                month = workCalendar.get(Calendar.MONTH);
                year = workCalendar.get(Calendar.YEAR);
                // remember information about this date
                drawData[x][y].reset();
                drawData[x][y].setYearMonthDate(year, month, date);
                // always set events regardless of displayed month
                eventHolder.getEvents(year, month, date, idList);
                if (idList.size() > 0) {
                    drawData[x][y].setList(idList);
                }
                // With no DateInfo the label ids are set to -1 so myDraw draws no label for the
                // cell.
                dateInfo = dateInfoHolder.get(year, month, date);
                if (dateInfo != null) {
                    drawData[x][y].setPayday(dateInfo.isPayday());
                    drawData[x][y].setHoliday(dateInfo.isHoliday());
                    drawData[x][y].setLabelId(dateInfo.getLabelId());
                    drawData[x][y].setLabel2Id(dateInfo.getLabel2Id());
                    drawData[x][y].setMinutesAdjust(dateInfo.getMinutesAdjust());
                    labelData = labelHolder.findLabelById(dateInfo.getLabelId());
                    if (labelData != null) {
                        drawData[x][y].setTextScaleX(measureFont(labelData.getLabel(), labelTextPaint));
                    }
                    labelData = labelHolder2.findLabelById(dateInfo.getLabel2Id());
                    if (labelData != null) {

                        drawData[x][y].setTextScaleX2(measureFont(labelData.getLabel(), labelTextPaint));
                    }
                } else {
                    drawData[x][y].setLabelId(-1);
                    drawData[x][y].setLabel2Id(-1);
                }
                // remember which rows are complete
                if (y == 0 && x == 0) {
                    if (workCalendar.get(Calendar.DAY_OF_MONTH) == 1) {
                        topRowFull = true;
                    }
                }
                // adjust where bottom row complete and mark bottom row accordingly
                // essentially, reduce rows if this is 6th or 5th row with last date
                if (y > 2) {
                    if (workCalendar.get(Calendar.DAY_OF_MONTH) == lastDate) {
                        rows = y + 1;
                    }
                }
                // bottomRowFull means the last date sits in the last column, so the bottom row
                // holds no following-month days.
                if (y > 2 && x == 6) {
                    if (workCalendar.get(Calendar.DAY_OF_MONTH) == lastDate) {
                        bottomRowFull = true;
                    }
                }
                workCalendar.add(Calendar.DATE, 1);
            }
        }
        resize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean answer;
        if (!fullDisplay) {
            answer = true;
        } else {
            float x = event.getX();
            float y = event.getY();
            // Touch positions are clamped to the 7 x 6 grid, so touches beyond the drawn rows map
            // onto the last cell in that column.
            int blockX = (int) (x / blockWidth);
            int blockY = (int) (y / blockHeight);
            if (blockX < 0) blockX = 0;
            if (blockY < 0) blockY = 0;
            if (blockX > 6) blockX = 6;
            if (blockY > 5) blockY = 5;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressedX = blockX;
                pressedY = blockY;
                initialX = x;
                initialY = y;
                startTiming();
                answer = true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                pressedX = -1;
                pressedY = -1;
                stopTiming();
                answer = false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moving to another cell ends the press, so neither a tap nor a long press fires
                // for it.
                if (blockX != pressedX || blockY != pressedY) {
                    pressedX = -1;
                    pressedY = -1;
                    stopTiming();
                }
                answer = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                stopTiming();
                if (pressedX == blockX && pressedY == blockY) {
                    // box must be same as starting box to prevent spurious events
                    // when finger lack of accuracy starts 1 and ends on another
                    pressedX = -1;
                    pressedY = -1;
                    int year, month, date, yearMonth, calYearMonth;
                    year = drawData[blockX][blockY].getYear();
                    month = drawData[blockX][blockY].getMonth();
                    date = drawData[blockX][blockY].getDate();
                    yearMonth = drawData[blockX][blockY].getYearMonth();
                    // Packed as year*100 + month to match getYearMonth, so 2024 month 11 is
                    // 202411; a tapped cell outside the displayed month asks the listener to move
                    // backwards or forwards.
                    calYearMonth = displayedYear * 100 + displayedMonth;
                    if (selectedYear == year && selectedMonth == month && selectedDate == date) {
                        selectedYear = -1;
                        selectedMonth = -1;
                        selectedDate = -1;
                        selected = false;
                        if (listener != null) {
                            listener.cancelSelection();
                        }
                    } else if (chosenYear == year && chosenMonth == month && chosenDate == date) {
                        // this date is already chosen, so nominate as startselect
                        selectedYear = year;
                        selectedMonth = month;
                        selectedDate = date;
                        selected = true;
                        // Dates are packed as year*10000 + month*100 + date so they compare in
                        // calendar order; 2024, month 0, day 15 gives 20240015. Month is the
                        // zero-based Calendar month.
                        startSelection = year * 10000 + month * 100 + date;
                        if (listener != null) {
                            listener.startSelection(year, month, date);
                        }
                    }
                    // Runs after the branches above, so a tap on the already chosen date makes it
                    // the selection start without firing newDate again, and any other tap moves
                    // the chosen date.
                    if (chosenYear != year || chosenMonth != month || chosenDate != date) {
                        chosenYear = year;
                        chosenMonth = month;
                        chosenDate = date;
                        endSelection = year * 10000 + month * 100 + date;
                        if (listener != null) {
                            // An end event fires only after the start, so tapping an earlier date
                            // while selecting just moves the chosen date.
                            if (selected && endSelection > startSelection) {
                                listener.endSelection(year, month, date);
                            }
                            listener.newDate(chosenYear, chosenMonth, chosenDate);
                        }
                    }

                    if (yearMonth < calYearMonth) {
                        if (listener != null) {
                            listener.verticalSwipe(false);
                        }
                    }
                    if (yearMonth > calYearMonth) {
                        if (listener != null) {
                            listener.verticalSwipe(true);
                        }
                    }
                    // invalidate here to allow for displaying of a different month than is really being shown
                    // and selection clearing
                    invalidate();
                    answer = true;
                } else {
                    // swipe or vertical swipe code
                    float xDif = initialX - x;
                    float yDif = initialY - y;
                    if (xDif > xSpec) {
                        if (listener != null) {
                            listener.swipe(true);
                        }
                        answer = true;
                    } else if (-1 * xDif > xSpec) {
                        if (listener != null) {
                            listener.swipe(false);
                        }
                        answer = true;
                    } else if (yDif > ySpec) {
                        if (listener != null) {
                            listener.verticalSwipe(true);
                        }
                        answer = true;
                    } else if (-1 * yDif > ySpec) {
                        if (listener != null) {
                            listener.verticalSwipe(false);
                        }
                        answer = true;
                    } else {
                        answer = false;
                    }
                }
            } else {
                answer = false;
            }
        }
        return answer;
    }

    private void stopTiming() {
        if (thread != null) {
            thread.stopThread();
        }
        thread = null;
    }

    private void startTiming() {
        thread = new CountThread();
        thread.start();
    }

    /**
     * Sets the first day of the week (1 = Sun, 2 = Mon, etc).
     *
     * @param day day to use for calendar first day of week
     */
    public void setFirstDay(int day) {
        calendarFirstDay = day;
    }

    /**
     * Set whether or not to display full calendar view.
     * @param b true => fulldisplay
     */
    public void setFullDisplay(boolean b) {
        fullDisplay = b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // if long pressed, simulate a cancel event and execute long press code here
        if (longPressed) {
            if (listener != null) {
                if (longX >= 0 && longY >= 0) {
                    chosenYear = drawData[longX][longY].getYear();
                    chosenMonth = drawData[longX][longY].getMonth();
                    chosenDate = drawData[longX][longY].getDate();
                    endSelection = chosenYear * 10000 + chosenMonth * 100 + chosenDate;
                    if (selected && endSelection > startSelection) {
                        listener.endSelection(chosenYear, chosenMonth, chosenDate);
                    }
                    listener.newDate(chosenYear, chosenMonth, chosenDate);
                    listener.longPress(drawData[longX][longY].getYear(), drawData[longX][longY].getMonth(), drawData[longX][longY].getDate());
                }
            }
            longPressed = false;
        }
        if (!animating) {
            myDraw(primaryCanvas);
            canvas.drawBitmap(primary, 0, 0, bitmapPaint);
        } else {
            // Progress depends on elapsed time, not frame count, so the slide lasts the same time
            // at any frame rate; invalidate keeps frames coming until updateAnimations clears
            // animating.
            float deltaTime = (System.currentTimeMillis() - time) / 1000f;
            updateAnimations(canvas, deltaTime);
            time = System.currentTimeMillis();
            invalidate();
        }
    }

    private void updateAnimations(Canvas canvas, float deltaTime) {
        stage += animSpeed * deltaTime;

        if (animDirection == 1) { // slide left
            if (stage > fullWidth) {
                stage = fullWidth;
                animating = false;
            }
            canvas.drawBitmap(primary, 0, 0, bitmapPaint);
            canvas.drawBitmap(secondary, -stage, 0, bitmapPaint);
        }
        if (animDirection == 2) { // slide right
            if (stage > fullWidth) {
                stage = fullWidth;
                animating = false;
            }
            canvas.drawBitmap(secondary, 0, 0, bitmapPaint);
            canvas.drawBitmap(primary, stage - fullWidth, 0, bitmapPaint);
        }
        if (animDirection == 3) { // slide up the screen
            float compare;
            if (topRowFull) {
                compare = 0;
            } else {
                compare = prevBlockHeight;
            }
            // When an edge row is shared between both months, the slide stops one previous block
            // height short so that row stays in place.
            if (stage > fullHeight - compare) {
                stage = fullHeight - compare;
                animating = false;
            }
            canvas.drawBitmap(secondary, 0, -stage, bitmapPaint);
            canvas.drawBitmap(primary, 0, -stage + fullHeight - compare, bitmapPaint);
        }
        if (animDirection == 4) { // slide down the screen
            float compare;
            if (bottomRowFull) {
                compare = 0;
            } else {
                compare = prevBlockHeight;
            }
            if (stage > fullHeight - compare) {
                stage = fullHeight - compare;
                animating = false;
            }
            canvas.drawBitmap(secondary, 0, stage, bitmapPaint);
            canvas.drawBitmap(primary, 0, stage - fullHeight + compare, bitmapPaint);
        }
    }

    /**
     * Draw the calendar to the secondary hidden canvas (off-screen) while displaying
     * whatever is on the primary.
     */
    public void lockCanvas() {
        myDraw(secondaryCanvas);
    }

    private void myDraw(Canvas canvas) {
        if (canvas != null) {
            // entire canvas is filled
            canvas.drawARGB(255, 255, 255, 255);
            float l, r, t, b;
            for (int y = 0; y < 6; y++) {
                for (int x = 0; x < 7; x++) {
                    int yearMonthDate;
                    yearMonthDate = drawData[x][y].getYearMonthDate();
                    l = x * blockWidth;
                    r = l + blockWidth;
                    t = y * blockHeight;
                    b = t + blockHeight;
                    // draw all events
                    if (fullDisplay && drawData[x][y].hasEvent()) {
                        idList = drawData[x][y].getList();
                        float eventWidth, evL, evR;
                        float ebT, ebB;
                        ebT = 0;
                        ebB = padding * 2;
                        boolean imageShown = false;
                        for (int i = 0; i < idList.size(); i++) {
                            eventWidth = (r - l) / idList.size();
                            if (eventHolder.get(idList.get(i)) != null) {
                                if (eventHolder.get(idList.get(i)).getImageRef() > 0) {
                                    // draw image on the first occurrence
                                    if (!imageShown) {
                                        canvas.drawBitmap(eventImage, r - eventImage.getWidth(), t, bitmapPaint);
                                        imageShown = true;
                                    }
                                } else {
                                    if (eventHolder.get(idList.get(i)) != null) {
                                        eventPaint.setColor(eventHolder.get(idList.get(i)).getColour());
                                        eventPaint.setAlpha(180);
                                        evL = l + (i * eventWidth);
                                        evR = l + ((i + 1) * eventWidth);
                                        canvas.drawRect(evL, t + ebT, evR, t + ebB, eventPaint);
                                    }
                                }
                            }

                        }
                    }
                    // draw the base cell border
                    canvas.drawRect(l, t, r, b, border);
                    // only draw second label if it is a dual month view
                    if (!singleCalendar) {
                        labelData = labelHolder2.findLabelById(drawData[x][y].getLabel2Id());
                        if (labelData != null) {
                            labelPaint.setColor(labelData.getColour());
                            rect.set(l + labelMarginSide, secondLabelMarginTop + t, r - labelMarginSide, b - secondLabelMarginBottom);
                            canvas.drawRoundRect(rect, radius, radius, labelPaint);
                            labelTextPaint.setTextScaleX(drawData[x][y].getTextScaleX2());
                            canvas.drawText(labelData.getLabel(), (l + r) / 2f, (secondLabelMarginTop + t + b
                                    - secondLabelMarginBottom) / 2f - fontOffset, labelTextPaint);

                        }
                    }
                    // draw the label if there is one
                    rect.set(l + labelMarginSide, labelMarginTop + t, r - labelMarginSide, b - labelMarginBottom);
                    if (drawData[x][y].getLabelId() > 0) {
                        labelData = labelHolder.findLabelById(drawData[x][y].getLabelId());
                        if (labelData != null) {
                            labelPaint.setColor(labelData.getColour());
                            canvas.drawRoundRect(rect, radius, radius, labelPaint);
                            labelTextPaint.setTextScaleX(drawData[x][y].getTextScaleX());
                            canvas.drawText(labelData.getLabel(), (l + r) / 2f, (labelMarginTop + t + b
                                    - labelMarginBottom) / 2f - fontOffset, labelTextPaint);

                        }
                    }
                    holText = "" + drawData[x][y].getDate();
                    dateText.getTextBounds(holText, 0, holText.length(), bounds);
                    int w, h, width, height;
                    w = bounds.right;
                    h = bounds.top;
                    height = bounds.height();
                    width = bounds.right;

                    if (drawData[x][y].isHoliday()) {
                        // Holiday dates are drawn white on a box filled with dateText, sized from
                        // the text bounds with holDateMargin around it.
                        canvas.drawRect(l + borderWidth, t - dateTextOffset + h - holDateMargin, l + borderWidth + w + holDateMargin, t
                                - dateTextOffset + holDateMargin, dateText);
                        canvas.drawText(holText, l + borderWidth, t - dateTextOffset, holDateText);
                    } else {
                        canvas.drawText("" + drawData[x][y].getDate(), l + borderWidth, t - dateTextOffset, dateText);
                    }
                    String minutesAdjust = drawData[x][y].getMinutesAdjust();
                    if (fullDisplay && minutesAdjust != null) {
                        canvas.drawText("" + minutesAdjust, l + borderWidth + width, t - dateTextOffset, hoursText);
                    }
                    // draw the now border
                    if (fullDisplay && drawData[x][y].getYear() == nowYear && drawData[x][y].getMonth() == nowMonth
                            && drawData[x][y].getDate() == nowDate) {
                        drawDateBorder(canvas, l, t, r, b, todayPaint);
                    }
                    // draw the chosen border if applicable
                    if (fullDisplay && drawData[x][y].getYear() == chosenYear && drawData[x][y].getMonth() == chosenMonth
                            && drawData[x][y].getDate() == chosenDate) {
                        drawDateBorder(canvas, l, t, r, b, chosenPaint);
                    }
                    // draw the displaySelect border if applicable
                    if (fullDisplay && drawData[x][y].getYear() == selectedYear && drawData[x][y].getMonth() == selectedMonth
                            && drawData[x][y].getDate() == selectedDate) {
                        drawDateBorder(canvas, l, t, r, b, selectedPaint);
                    }
                    // add alpha only if this is an other month calendar
                    if (drawData[x][y].getMonth() != displayedMonth) {
                        canvas.drawRect(l, t, r, b, alpha);
                    }
                    // draw pay symbol if this is a payday
                    if (fullDisplay && drawData[x][y].isPayday()) {
                        canvas.drawText("" + payDaySymbol, (l + r) / 2f, (t + b) / 2f - getFontOffset(payPaint), payPaint);
                    }
                    if (selected) {
                        // Cells whose packed date lies between the selection start and end get a
                        // shaded inset rounded box.
                        if (yearMonthDate >= startSelection && yearMonthDate <= endSelection) {
                            rect.set(rect.left + selOffset, rect.top + selOffset, rect.right - selOffset, rect.bottom - selOffset);
                            canvas.drawRoundRect(rect, radius, radius, alpha);
                        }
                    }
                }
            }
        }
    }

    private void drawDateBorder(Canvas canvas, float l, float t, float r, float b, Paint paint) {
        // The stroke is centred on the rectangle edge, so insetting by half the width keeps the
        // border inside the cell.
        int halfBorder = borderWidth / 2;
        canvas.drawRect(l + halfBorder, t + halfBorder, r - halfBorder, b - halfBorder, paint);
    }

    /**
     * Toggle between single month and dual month view.
     */
    public void toggleSingle() {
        setSingle(!singleCalendar);
    }

    /**
     * Set the chosen date for display.
     *
     * @param year  year of chosen date
     * @param month month of chosen date
     * @param date  date of chosen date
     */
    public void selectDate(int year, int month, int date) {
        chosenYear = year;
        chosenMonth = month;
        chosenDate = date;
    }

    /**
     * The bitmaps are dropped here but not recycled; drawing after this would use null bitmaps
     * until a size change recreates them.
     */
    public void releaseResources() {
        primary = null;
        secondary = null;
        eventImage = null;
    }

    /**
     * Get the primary bitmap.
     *
     * @return primary Bitmap for this calendar
     */
    public Bitmap getBitmap() {
        return primary;
    }

    /**
     * Set the date of the view and fire a newDate event on the listener.
     *
     * @param year  year to display
     * @param month month to display
     * @param date  date to choose
     */
    public void setManualDate(int year, int month, int date) {
        chosenYear = year;
        chosenMonth = month;
        chosenDate = date;
        if (selected) {
            endSelection = year * 10000 + month * 100 + date;
        }
        if (listener != null) {
            if (selected && endSelection > startSelection) {
                listener.endSelection(year, month, date);
            }
            listener.newDate(chosenYear, chosenMonth, chosenDate);
        }

    }

    public void setSingle(boolean b) {
        singleCalendar = b;
        // Mirrors the font sizing in onSizeChanged; before the first layout blockWidth is 0 so
        // sizes are 0 until onSizeChanged runs.
        radius = blockWidth / 5f;
        if (singleCalendar) {
            labelTextSize = blockWidth / 2.5f;
            // scale font based on block size
            dateText.setTextSize(blockWidth / 3f);
            holDateText.setTextSize(blockWidth / 3f);
            // calculate potential overhang
            dateTextOffset = (int) dateText.ascent();
        } else {
            radius /= 2f;
            labelTextSize = blockWidth / 3.5f;
            // scale font based on block size
            dateText.setTextSize(blockWidth / 3.5f);
            holDateText.setTextSize(blockWidth / 3.5f);
            // calculate potential overhang
            dateTextOffset = (int) dateText.ascent();
        }

        labelTextPaint.setTextSize(labelTextSize);
        // vertical offset to centre label text
        fontOffset = getFontOffset(labelTextPaint);
        // change the display settings
        resize();
        invalidate();
    }

    public interface CalendarEventListener {
        public void calendarReady();

        public void newDate(int y, int m, int d);

        public void longPress(int y, int m, int d);

        public void swipe(boolean right);

        public void verticalSwipe(boolean down);

        public void startSelection(int y, int m, int d);

        public void endSelection(int y, int m, int d);

        public void cancelSelection();
    }

    public class CountThread extends Thread {
        // set before the thread starts, so a stopThread that comes before run is kept
        boolean running = true;

        @Override
        public void run() {
            try {
                // a 750 ms hold counts as a long press
                sleep(750);
                // running is cleared by stopThread when the finger moves to another cell, lifts or
                // is cancelled, so only an unbroken 750 ms hold on one cell sets longPressed. The
                // check and the press handling run on the UI thread, where the touches are handled.
                post(new Runnable() {
                    public void run() {
                        if (running) {
                            longPressed = true;
                            // longX/longY are copied before the cancel event resets pressedX/pressedY
                            // to -1; onDraw checks for non-negative values before indexing drawData.
                            longX = pressedX;
                            longY = pressedY;
                            // Dispatching a synthetic ACTION_CANCEL clears pressedX/pressedY and stops
                            // timing, so the following ACTION_UP is treated as a swipe check rather
                            // than a tap on the same cell.
                            MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
                            dispatchTouchEvent(cancelEvent);
                            postInvalidate();
                        }
                    }
                });
            } catch (InterruptedException ignored) {

            }
        }

        synchronized void stopThread() {
            running = false;
        }
    }

}
