/*
 * Draws a list of label ids as a grid of square cells, seven to a row, each filled with its
 * label's colour and text, with a border and, in selectable mode, a white outline on the chosen
 * cell. setShift, addShift and addLabel build ShiftDisplayData entries from LabelHolder.
 * removeLabel and clear start fade-outs that onDraw advances each frame, and labelGone drops
 * finished cells from the list. Height follows width: width/7 per row, and checkRows requests a
 * new layout when the row count changes. hintVisible reports whether the list is empty, and
 * resized fires after a size change or a requested scroll.
 */
package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;
import com.jaldalor.shiftcaldev.data.Shift;
import com.jaldalor.shiftcaldev.data.ShiftDisplayData;

import java.util.ArrayList;

public class ShiftDisplay extends View {

    //Listener notified when the view has been resized or a scroll has been requested
    public interface ResizedListener {
        public void resized();
    }

    /**
     * Told whether the grid is empty; addLabel always reports false.
     */
    public interface ShiftDisplayListener {
        public void hintVisible(boolean visible);
    }

    //members
    ShiftDisplayListener shiftListener;
    ResizedListener listener;
    LabelHolder labelHolder;
    Paint paint, borderPaint, blackPaint, textPaint, selectPaint;
    /**
     * animate decides whether new cells fade in; sendResize makes the next onDraw call resized;
     * allDeleting makes the first finished fade empty the whole list.
     */
    boolean animate = true, sendResize = false, allDeleting = false;

    /**
     * max is the highest index a touch may select; -1 when no shift is set, so no cell qualifies.
     */
    int strokeWidth = 5, max = 0;

    Shift referenceShift;
    boolean selectable = false;
    /**
     * position is the selected cell index; prevPosition is the cell under ACTION_DOWN, or -1 when
     * no tap is pending.
     */
    int position = 0, prevPosition = -1;

    /**
     * Timestamp of the last animation step; onDraw turns the time since it into seconds.
     */
    long time;
    Context context;

    /**
     * 2dp rounded to whole pixels, kept free inside a cell when fitting text.
     */
    private final int padding=(int)(2*getResources().getDisplayMetrics().density+0.5f);
    float textSize = 50, labelSize, fontOffset;
    float width, height;
    /**
     * Never below 1: checkRows gives 1 for an empty list.
     */
    int rows = 1;
    String TAG = "ShiftDisplay";
    /**
     * Cells in display order; index i sits at row i/7, column i%7.
     */
    ArrayList<ShiftDisplayData> holder = new ArrayList<ShiftDisplayData>();

    public void setShiftDisplayListener(ShiftDisplayListener l) {
        shiftListener = l;
    }

    public ShiftDisplay(Context context) {
        super(context);
        init(context);
    }

    public ShiftDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShiftDisplay(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        init(context);
    }

    private void init(Context ctx){
        labelHolder = LabelHolder.getHolder();
        context = ctx;
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.rgb(51,181,229));
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        selectPaint = new Paint();
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setColor(Color.WHITE);
        selectPaint.setStrokeWidth(strokeWidth);
        blackPaint = new Paint();
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setColor(Color.BLACK);
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Ignores the height spec so cells stay square, e.g. width 700 with 3 rows measures 700x300.
     */
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = (width/7) * rows;
        setMeasuredDimension((int)width,(int)height);
    }

    protected void onSizeChanged(int w,int h,int oldw,int oldh){
        super.onSizeChanged(w,h,oldw,oldh);
        width = w;
        height = h;
        // Cell side from width, e.g. w=701 gives 100; text is half a cell high.
        labelSize = (w-1)/7.0f;
        textSize = labelSize/2.0f;
        textPaint.setTextSize(textSize);
        fontOffset = getFontOffset(textPaint);
        // Text scales depend on labelSize and textSize, so every cell is refitted after a resize.
        recalculateScale();
        resize();
    }

    private void resize(){
        if(listener!=null)
            listener.resized();
    }

    /**
     * ascent is negative and descent positive, so half their sum is the baseline's offset from the
     * text's middle; subtracting it from a cell's centre y centres the text.
     */
    private float getFontOffset(Paint paint){
        return (paint.ascent()+ paint.descent())/2;
    }

    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // measureFont leaves its last scale on textPaint, so this resets it before drawing.
        textPaint.setTextScaleX(1.0f);
        float r,t,b,l=0,deltaTime,selRow,selCol;
        int row=0,col=0,offset;
        boolean animating=false;
        deltaTime = (System.currentTimeMillis()-time)/1000.0f;
        for(int i=0;i<holder.size();i++){
            ShiftDisplayData sdd = holder.get(i);
            paint.setColor(sdd.getColour());
            paint.setAlpha(sdd.getAlpha());
            // Advances each fading cell by the elapsed time; a cell that has fully disappeared
            // triggers labelGone.
            if(sdd.animating()){
                animating = true;
                sdd.animate(deltaTime);
                if(sdd.disappeared())
                    labelGone();
            }
            String text = sdd.getLabel();
            textPaint.setTextScaleX(sdd.getTextScale());
            // Wraps to the next row after seven columns.
            if(col==7){
                col=0;
                l=0;
                row++;
            }
            r = l + labelSize;
            t = row*labelSize;
            b = row*labelSize + labelSize;
            canvas.drawRect(l,t,r,b,paint);
            canvas.drawRect(l,t,r,b,blackPaint);
            canvas.drawText(text,(l+r)/2,(t+b)/2 - fontOffset,textPaint);
            l+=labelSize;
            col++;
        }
        // Inset by one pixel so the whole border stroke stays on the view.
        canvas.drawRect(1,1,width-1,height-1,borderPaint);
        if(selectable){
            // Integer division picks row and column, e.g. position 9 gives row 1, column 2.
            selRow = position/7;
            selCol = position - selRow*7;
            l = selCol * labelSize;
            r = l + labelSize;
            t = selRow * labelSize;
            b = selRow * labelSize + labelSize;
            // Inset by half the 5px stroke so the outline lies fully inside the cell.
            offset = strokeWidth/2;
            canvas.drawRect(l+offset,t+offset,r-offset,b-offset,selectPaint);
        }
        // While any cell animates, the clock restarts and the view redraws itself, forming the
        // frame loop.
        if(animating) {
            startAnim();
            invalidate();
        }
        // requestScroll sets this flag, so resized is sent only after the next draw.
        if(sendResize) {
            sendResize = false;
            resize();
        }
    }

    int nextX = 0, nextY = 0;

    public int getNextX(){
        return nextX;
    }

    public int getNextY(){
        return nextY;
    }

    /**
     * Appends one cell: id 0 is a blank white cell, any other id takes colour and text from its
     * label. It fades in when animate is set, then rows are updated and the hint hidden.
     */
    public void addLabel(int id){
        ShiftDisplayData sdd = new ShiftDisplayData();
        sdd.setId(id);
        if(id==0){
            sdd.setColour(Color.WHITE);
            sdd.setLabel("");
        } else {
            LabelData label = labelHolder.findLabelById(id);
            sdd.setColour(label.getColour());
            sdd.setLabel(label.getLabel());
            sdd.setTextScale(measureFont(label.getLabel()));
        }
        if(animate)
            sdd.appear();
        holder.add(sdd);
        startAnim();
        checkRows();
        invalidate();
        if(shiftListener!=null)
            shiftListener.hintVisible(false);
    }

    /**
     * Starts from full size and scale 1 and lowers the horizontal scale 0.1 at a time until the
     * measured width fits within the cell minus padding, returning that scale; e.g. with labelSize
     * 100 and padding 3, text must measure under 97.
     */
    private float measureFont(String label) {
        float compare;
        textPaint.setTextSize(textSize);
        textPaint.setTextScaleX(1.0f);
        do{
            compare = textPaint.measureText(label);
            if(compare > labelSize-padding)
                reduceFont(textPaint);
        } while(compare > labelSize-padding);
        return textPaint.getTextScaleX();
    }

    private void reduceFont(Paint paint){
        paint.setTextScaleX(paint.getTextScaleX() - 0.1f);
    }

    //set the selected day
    public boolean onTouchEvent(MotionEvent event){
        boolean consumed = false;
        if(selectable){
            float x = event.getX();
            float y = event.getY();
            int posX = (int)(x/labelSize);
            int posY = (int)(y/labelSize);
            int posTouched = posY*7 + posX;
            if(posTouched<=max){
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    prevPosition = posTouched;
                    consumed = true;
                } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Moving onto another cell drops the pending tap.
                    if(posTouched!=prevPosition)
                        prevPosition = -1;
                    else consumed = true;
                } else if(event.getAction() == MotionEvent.ACTION_CANCEL){
                    prevPosition = -1;
                } else if(event.getAction() == MotionEvent.ACTION_UP){
                    if(posTouched == prevPosition){
                        prevPosition = -1;
                        position = posTouched;
                        invalidate();
                        consumed = true;
                    } else
                        consumed = super.onTouchEvent(event);
                } else
                    consumed = super.onTouchEvent(event);
            }
        }
        return consumed;
    }

    /**
     * Replaces the contents and returns the selection to the first cell; null leaves an empty
     * one-row grid.
     */
    public void setShift(Shift shift){
        position = 0;
        holder.clear();
        // No cell is left to finish a clear that was under way.
        allDeleting = false;
        if(shift==null) {
            max = -1;
            checkRows();
            invalidate();
        } else addShift(shift);
    }

    /**
     * Appends every item of the shift, sets max to the last index and shows the hint only when
     * nothing was added.
     */
    public void addShift(Shift shift) {
        for(int i=0;i<shift.getSize();i++){
            ShiftDisplayData sdd = new ShiftDisplayData();
            int id = shift.getShiftItem(i);
            if(id==0){
                sdd.setId(0);
                sdd.setColour(Color.WHITE);
                sdd.setLabel("");
            } else {
                LabelData label = labelHolder.findLabelById(id);
                sdd.setId(id);
                sdd.setColour(label.getColour());
                sdd.setLabel(label.getLabel());
                sdd.setTextScale(measureFont(label.getLabel()));
            }
            if(animate)
                sdd.appear();
            startAnim();
            holder.add(sdd);
        }
        checkRows();
        max = holder.size()-1;
        invalidate();
        if(shiftListener!=null)
            shiftListener.hintVisible(holder.size() == 0);
    }

    /**
     * Rows are ceil(size/7), e.g. 15 cells give 14/7+1 = 3. Layout is requested only on a change
     * so onMeasure recomputes the height.
     */
    private void checkRows(){
        int calcRows = ((holder.size()-1) / 7 + 1);
        if(calcRows!=rows) {
            rows = calcRows;
            requestLayout();
        }
    }

    /**
     * Restarts the animation clock so the next frame's step is measured from now.
     */
    void startAnim(){
        time = System.currentTimeMillis();
    }

    private void recalculateScale(){
        for(int i=0;i<holder.size();i++){
            ShiftDisplayData sdd = holder.get(i);
            sdd.setTextScale(measureFont(sdd.getLabel()));
        }
    }

    public void setResizedListener(ResizedListener l){
        listener = l;
    }

    /**
     * Walks back from the end past cells already fading and starts fading the nearest one that is
     * not, e.g. with 5 cells and the last two fading it picks index 2. The hint reflects the size
     * before the cell is removed.
     */
    public void removeLabel(){
        int del = 1;
        ShiftDisplayData sdd = new ShiftDisplayData();
        do{
            if(del<=holder.size()){
                sdd = holder.get(holder.size()-del);
                del++;
            }
            else
                del = 0;
        } while(del>0 && sdd.disappearing());
        sdd.disappear();
        startAnim();
        invalidate();
        if(shiftListener!=null)
            shiftListener.hintVisible(holder.size() == 0);
    }

    /**
     * After clear, empties the list at once. Otherwise it removes the last cell, since removeLabel
     * fades cells from the end.
     */
    private void labelGone(){
        if(allDeleting){
            allDeleting=false;
            holder.clear();
            checkRows();
            invalidate();
            if(shiftListener!=null)
                shiftListener.hintVisible(holder.size() == 0);
        } else {
            int removal = holder.size()-1;
            if(removal >= 0){
                holder.remove(removal);
                checkRows();
                invalidate();
                if(shiftListener!=null)
                    shiftListener.hintVisible(holder.size() == 0);
            }
        }
    }

    /**
     * Starts every item disappearing; the first one to finish empties the whole list through
     * labelGone. An empty view has none to finish, so it is left as it is.
     */
    public void clear(){
        allDeleting = holder.size() > 0;
        // Walks from the last cell to the first, starting each one's fade.
        int del = 1;
        ShiftDisplayData sdd = new ShiftDisplayData();
        do{
            if(del<=holder.size()){
                sdd = holder.get(holder.size()-del);
                sdd.disappear();
                del++;
            } else
                del = 0;
        } while(del>0);
        startAnim();
        invalidate();
    }

    /**
     * Selection mode turns off fade-in for cells added afterwards.
     */
    public void setSelectable(boolean sel){
        selectable = sel;
        animate = !sel;
    }

    public int getOffset(){
        return position;
    }

    /**
     * Clears the caller's list and fills it with cell ids in display order, including cells still
     * fading out.
     */
    public void getShift(ArrayList<Integer> list){
        list.clear();
        for(int i=0;i<holder.size();i++) {
            list.add(holder.get(i).getId());
        }
    }

    /**
     * Defers the resized callback until after the next draw.
     */
    public void requestScroll(){
        sendResize = true;
        invalidate();
    }
}
