/*
 * Shows the shared calendars parsed from cloud file names and reports which one the user taps.
 * setFiles strips the .shft suffix and add parses each name of the form slot,field,field into a
 * SharedCloudItem. refreshList then widens the view for the longest entry and requests a new
 * layout, and onMeasure makes the view one row high per shown item. onDraw stacks the items in
 * rows of eventHeight and sets itemShown, which onTouchEvent checks before handling touches. The
 * touch height gives a row, findSlot turns it into a list index, and lifting the finger on the row
 * it went down on calls the CloudFilePickedListener with that item's slot, owner and name.
 */
package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcaldev.data.SharedCloudItem;

import java.util.ArrayList;

public class CloudList extends View
{
    String TAG = "CloudList";
    Context context;

    float minWidth;
    float margin = 5f;
    float widthRequested = 0f;
    float eventHeight = 50f;

    int width;

    /**
     * True when fileList has at least one entry, the placeholder included; touches are ignored
     * while false.
     */
    boolean files = false;

    /**
     * List indexes drawn as grey numbered rows; -1 means none.
     */
    int current = -1;
    int compare = -1;
    ArrayList<String> defaultList = new ArrayList<String>();
    ArrayList<String> fileList;
    ArrayList<SharedCloudItem> sharedCloudList = new ArrayList<SharedCloudItem>();
    boolean itemShown = false;

    /**
     * Row number under a finger that went down, or -1 when no press is active.
     */
    int pressed = -1;
    Paint textPaint = new Paint();
    Paint disablePaint = new Paint();
    Paint pressedPaint = new Paint();

    /**
     * Half of ascent plus descent; since ascent is negative, subtracting this from a row's middle
     * y centres the text vertically.
     */
    float fontOffset;

    CloudFilePickedListener listener = null;

    public CloudList(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        init(context);
    }

    public CloudList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public CloudList(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        this.context = context;

        //event list colors
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(25);

        disablePaint.setColor(Color.GRAY);
        disablePaint.setAntiAlias(true);
        disablePaint.setTextAlign(Paint.Align.LEFT);
        disablePaint.setTextSize(25);

        fontOffset = getFontOffset(textPaint);

        //Paint when an item is being pressed
        pressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pressedPaint.setColor(Color.argb(100, 255, 255, 255));

        float scale = context.getResources().getDisplayMetrics().density;
        //change the pixel value for min width here
        minWidth = (int)(200 * scale);
        eventHeight = minWidth/5f;
        margin = eventHeight/5f;

        textPaint.setTextSize(eventHeight / 2.5f);
        disablePaint.setTextSize(eventHeight / 2.5f);
        fontOffset = getFontOffset(textPaint);

        defaultList.add("Waiting for sync...");
        // fileList starts as the placeholder list, so getSlotName(0) gives the waiting text until
        // setFiles replaces it.
        fileList = defaultList;

        refreshList();
    }

    public String getSlotName(int index)
    {
        // Indexes into fileList, the stripped file names, not the parsed items; out-of-range
        // indexes and "(Empty)" entries, in any case, give null.
        if(index < 0) {
            return null;
        }
        if(fileList.size() <= index) {
            return  null;
        }

        return (fileList.get(index).equalsIgnoreCase("(Empty)")) ? null : fileList.get(index);
    }

    private float getFontOffset(Paint paint)
    {
        return (paint.ascent() + paint.descent())/2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float h = 0;
        int shownCount = 0;
        for (int i = 0; i < sharedCloudList.size(); i++) {
            if (sharedCloudList.get(i).isShown()) {
                shownCount++;
            }
        }
        //keep room for one row when nothing is shown
        if (shownCount == 0) {
            shownCount++;
        }
        // At least one row is kept so the "No Shared Calendars found" text has room.
        h = shownCount * eventHeight;

        // The width spec is ignored in favour of the width worked out in refreshList.
        setMeasuredDimension((int)widthRequested,(int)h);
    }

    public void setFiles(ArrayList<String> files)
    {
        // Items from an earlier call are dropped before the new names are parsed.
        sharedCloudList.clear();

        // The caller's list is kept and changed in place, with the ".shft" suffix taken out. The
        // stripped name is what gets parsed.
        fileList = files;
        for (int i = 0; i < fileList.size(); i++) {

            String file = fileList.get(i);
            if (file.endsWith(".shft")) {
                fileList.set(i, file.replace(".shft", ""));
            }
            //check it is a shared file
            //create a SharedCloudItem
            //add to the list
            add(fileList.get(i));
        }
        refreshList();
    }

    private void add(String fileInput) {

        // Only names with at least three comma fields and a whole-number first field become items.
        // "3,Rota,owner" gives slot 3, while "(Empty)" or "x,Rota,owner" is skipped, and fields
        // past the third are ignored.
        String[] input = fileInput.split(",");
        if (input.length < 3) {
            return;
        }
        int inpSlot = -1;
        try {
            inpSlot = Integer.parseInt(input[0]);
        } catch (NumberFormatException nfe) {
            return;
        }
        sharedCloudList.add(new SharedCloudItem(inpSlot, input[1], input[2]));
    }

    private void refreshList()
    {
        // The width starts at minWidth and grows to the widest name-plus-owner text measured with
        // the text paint.
        widthRequested = minWidth;

        for (int i = 0; i < sharedCloudList.size(); i++) {
            String tempStr = sharedCloudList.get(i).getName() + sharedCloudList.get(i).getOwner() + "() ";
            if (tempStr != null) {
                float compWidth = textPaint.measureText(tempStr);

                if (compWidth > widthRequested) {
                    widthRequested = compWidth;
                }
            }
        }
        if(fileList.size() > 0) {
            files = true;
        }
        else {
            // An empty list is swapped for the placeholder and files set false, which turns off
            // touch handling.
            fileList = defaultList;
            files = false;
        }
        // requestLayout makes onMeasure run again with the new width and row count.
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float top = 0;
        float left = 0;
        float bottom = 0;
        float yText = 0;
        // Reset on each draw and set again only if an ordinary shown row is drawn. onTouchEvent
        // reads it, so touches do nothing until a draw has shown an item.
        itemShown = false;

        for (int i = 0; i < sharedCloudList.size(); i++) {

            bottom = top + eventHeight;
            // yText centres the text between the row's top and bottom.
            yText = ((top + bottom) / 2) - fontOffset;

            // Rows for the current and compare indexes are drawn grey and take their own row.
            if (i == compare || i == current) {
                if (i == current) {
                    canvas.drawText((i + 1) + ". " + sharedCloudList.get(i).getName(), left, yText, disablePaint);
                }
                if (i == compare) {
                    canvas.drawText((i + 1) + ". " + sharedCloudList.get(i).getName(), left, yText, disablePaint);
                }
                top += eventHeight;
            } else {
                if (sharedCloudList.get(i).isShown()) {
                    //Put code for drawing the name and the sub details
                    canvas.drawText(sharedCloudList.get(i).getName() + " ("+ sharedCloudList.get(i).getOwner() + ")", left, yText, textPaint);
                    top += eventHeight;
                    itemShown = true;
                }
            }

            // The pressed row is counted in shown rows; its highlight covers the row just drawn.
            if (i == findSlot(pressed))
            {
                canvas.drawRect(0, bottom - eventHeight, width, bottom, pressedPaint);
            }
        }
        if (!itemShown) {
            // The message sits in the next free row, below any grey rows already drawn.
            canvas.drawText("No Shared Calendars found", left, ((top + eventHeight) + top)/2 - fontOffset, textPaint);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        boolean eventHandled = true;

        if (!files) {
            eventHandled = false;
            return eventHandled;
        }
        if (!itemShown) {
            eventHandled = false;
            return eventHandled;
        }

        float touchY = event.getY();
        // The row is the touch height divided by the row height; with 80 px rows, y 170 gives row
        // 2, which findSlot later maps to an item.
        int touched = (int)((touchY)/eventHeight);

        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            pressed = touched;
            // Returning true for the down event keeps the later move and up events coming to this
            // view.
            invalidate();
        }

        else if(event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            pressed = -1;
            invalidate();
            eventHandled = false;
        }

        else if(event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Sliding off the pressed row cancels the press, so lifting the finger later picks
            // nothing.
            if(touched != pressed) {
                pressed = -1;
                invalidate();
                eventHandled = false;

            } else {
                invalidate();
            }
        }

        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
            // A pick needs the finger to lift on the row it went down on, a listener, and a shown
            // item in that row.
            if (pressed == touched && listener != null && findSlot(touched) > -1) {

                if (touched != current && touched == compare) {
                }

                int itemIndex = findSlot(touched);
                int slot = sharedCloudList.get(itemIndex).getSlot();
                String name = sharedCloudList.get(itemIndex).getName();
                String owner = sharedCloudList.get(itemIndex).getOwner();

                listener.cloudFilePicked(slot, owner, name);
                // After the listener runs, any long-click listener on the view is fired as well.
                performLongClick();
            }

            // Every up event clears the press highlight, whether or not an item was picked.
            pressed = -1;
            invalidate();
            eventHandled = false;
        }

        else
        {
            eventHandled = false;
        }

        return eventHandled;
    }

    /**
     * Returns the list index of the shown item in row touchPos, or -1 when no shown item is in
     * that row.
     */
    private int findSlot(int touchPos) {

        int i = 0;
        for (; i < sharedCloudList.size(); i++) {
            // touchPos counts down only on shown items, because && skips the decrement for hidden
            // ones. With shown flags true, false, true and touchPos 1, index 0 brings it to 0,
            // index 1 is skipped, and index 2 is returned.
            if (sharedCloudList.get(i).isShown() && touchPos-- == 0) {
                return i;
            }
        }
        return -1;
    }

    public void setFilePickedListener(CloudFilePickedListener listener)
    {
        this.listener = listener;
    }

    public interface CloudFilePickedListener
    {
        void cloudFilePicked(int slot, String owner, String name);
    }

    public void setDisable(int cur, int com) {

        // Only stores the indexes; they take effect in drawing at the next redraw.
        current = cur;
        compare = com;
    }

    public void enableCompare() {
        // Clears only the compare index and redraws at once.
        compare = -1;
        invalidate();
    }
}
