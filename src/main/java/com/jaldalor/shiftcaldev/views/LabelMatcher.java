/*
 * Draws a horizontal strip of rounded square labels copied from a LabelHolder, and lets the user
 * tap them on and off to build a multiple selection. useData() copies the holder into a private
 * LabelPickerDataHolder, sets total, requests layout and assigns each label an x position and a
 * horizontal text scale. onSizeChanged repeats that placement once the height is known, because
 * positions and text fit depend on it. onDraw and onTouchEvent map between x and label index with
 * the same stride of height plus space. getPressedItems and getPressedCount read the selection
 * back, and getPressedItems looks up ids in the holder by the copy's index.
 */
package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;
import com.jaldalor.shiftcaldev.data.LabelPickerData;
import com.jaldalor.shiftcaldev.data.LabelPickerDataHolder;

import java.util.ArrayList;

public class LabelMatcher extends View {
	Paint labelPaint;
	Paint textPaint;
	Paint pressedPaint;
	boolean sizeSet=false;
	int height;
	float radius;
	float textSize;
	/**
	 * Read while fields are initialised, before the constructor body runs; padding and space are
	 * declared further down, so they see this density and turn dp into pixels.
	 */
	final float deviceScale=getResources().getDisplayMetrics().density;
	Context context;
	final String TAG="LabelPicker";
	/**
	 * Per-view copy of the labels that carries draw x, text scale and the chosen flag; useData()
	 * refills it.
	 */
	LabelPickerDataHolder labelPickerDataHolder=new LabelPickerDataHolder();
	/**
	 * Source for useData(); getPressedItems also reads ids from it by the same index as the copy.
	 */
	LabelHolder mainLabelHolder;
	int localX=0;
	float x,windowBottom,windowTop;
	/**
	 * While true, onTouchEvent returns false for every event.
	 */
	boolean busy=false;
	boolean deleting=false;
	
	public interface LabelEventListener {
		public void labelEvent(int event,int position, int itemId, int left, int top);
	}
	LabelEventListener listener=null;
	
	public void setLabelEventListener(LabelEventListener l) {
		listener=l;
	}
	
	public static final int LABEL_HELD=0;
	public static final int LABEL_DROPPED=1;
	public static final int NEW_LABEL=2;
	public static final int SCROLL_BOTTOM=3;
	public static final int SCROLL_DOWN=4;
	public static final int SCROLL_UP=5;
	public static final int LABEL_SELECTED=6;
	
	/*
	 * After useData() copies the labels from the holder, this view draws them as a row of square buttons.
	 */
	public LabelMatcher(Context c){
		super(c);
		init(c);
	}
	
	public LabelMatcher(Context c, AttributeSet attrSet){
		super(c,attrSet);
		init(c);
	}
	
	
	public LabelMatcher(Context c, AttributeSet attrSet, int defStyle) {
		super(c, attrSet, defStyle);
		init(c);
	}
	
	private void init(Context c) {
		mainLabelHolder=LabelHolder.getHolder();
		context=c;
		labelPaint = new Paint();
		labelPaint.setColor(0xffffffff);
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setAntiAlias(true);
		pressedPaint = new Paint();
		pressedPaint.setColor(0xffffffff);
		pressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		pressedPaint.setAntiAlias(true);
		textPaint = new Paint();
		textPaint.setColor(0xff000000);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
	}
	
	public void setOtherHolder (LabelHolder h){
		mainLabelHolder=h;
	}
	
	/**
	 * true selects LabelHolder.getHolder(), false getHolder2(); the labels shown only change on
	 * the next useData().
	 */
	public void setHolder(boolean h){
		if(h) mainLabelHolder=LabelHolder.getHolder();
		else mainLabelHolder=LabelHolder.getHolder2();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Each label is a square of the available height, followed by a gap.
		int measureSpecHeight=MeasureSpec.getSize(heightMeasureSpec);
		// The width spec is ignored; e.g. height 48, space 8 and 5 labels give (48+8)*5 = 280 px,
		// with a trailing gap after the last label.
		int measureSpecWidth=(measureSpecHeight+space)*total;
		setMeasuredDimension(measureSpecWidth, measureSpecHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Setting sizeSet lets setPositions run; text is half the height and the corner radius a
		// fifth, so h=48 gives 24 px text and radius 9 after integer division.
		sizeSet=true;
		height=h;
		textSize=height/2f;
		textPaint.setTextSize(textSize);
		setPositions();
		fontOffset=getFontOffset(textPaint);
		radius=h/5;
		radius=(int)radius;
	}
	
	boolean pressable=true;
	
	public void setPressable(boolean b) {
		pressable=b;
	}
	
	/**
	 * Number of chosen labels: onTouchEvent keeps it in step with each toggle, it is clamped at
	 * zero, and useData() resets it.
	 */
	int pressedCount=0;
	
	@Override
	protected void onDraw(Canvas canvas) {
		frames++;
		super.onDraw(canvas);
		// Visible part of the view in its own coordinates; its left edge is kept in localX.
		getLocalVisibleRect(outRect);
		localX=outRect.left;
		windowBottom=outRect.bottom;
		windowTop=outRect.top;
		if(total!=0){
			int utop=0;
			int lbottom=height;
			int bottom=height;
			int top=0;
			int right=0;
			int left=0;
			LabelPickerData data;
			float ms=System.currentTimeMillis()-time;
			frameTime+=ms;
			float sec=ms/1000f;
			boolean chosen;
			for(int i=0;i<total;i++){
				data=labelPickerDataHolder.getLabel(i);
				chosen=data.isChosen();
				left=(int) data.getDrawX();
				right=left+height;
				// With pressable set, a chosen label turns white; otherwise the label keeps its
				// own colour, so a non-pressable view shows no selection.
				if(chosen&&pressable) labelPaint.setColor(0xffffffff);
				else labelPaint.setColor(data.getColour());
				drawRect.set(left, top, right, bottom);
				canvas.drawRoundRect(drawRect, radius, radius, labelPaint);
				textPaint.setTextScaleX(data.getTextScale());
				if(pressable) canvas.drawText(data.getLabel(), (left+right)/2, (utop+lbottom)/2-fontOffset, textPaint);
				else {
					// Label text in the upper half, count in the lower half.
					float middle=((utop+lbottom)/2f);
					// Example with height 48: middle 24, upperMiddle 12, lowerMiddle 36, so the
					// label sits at a quarter of the height and the count at three quarters.
					float upperMiddle=(middle-utop)/2;
					float lowerMiddle=bottom-upperMiddle;
					canvas.drawText(data.getLabel(), (left+right)/2, upperMiddle-fontOffset, textPaint);
					canvas.drawText(""+data.getCount(), (left+right)/2, lowerMiddle-fontOffset, textPaint);
				}
				// The label being touched gets a white rounded overlay with its text redrawn on
				// top.
				if(pressed==i&&pressable){
					canvas.drawRoundRect(drawRect, radius, radius, pressedPaint);
					textPaint.setTextScaleX(data.getTextScale());
					canvas.drawText(data.getLabel(), (left+right)/2, (utop+lbottom)/2-fontOffset, textPaint);
				}
				left+=height;
				left+=space;
				right=left+height;
			}
			left=total*(height+space);
			right=left+height;
			time=System.currentTimeMillis();
			if(frameTime>1000){
				frames=0;
				frameTime=0;
			}
		}
	}
	/*
	 * Tap a label to toggle whether it is chosen.
	 */
	
	int pressed=-1;
	
	@Override
	public boolean onTouchEvent(MotionEvent e){
		if(busy) return false;
		x=e.getX();
		// Index from x with the same stride as setPositions: height 48 and space 8 make x=120 give
		// 120/56 = 2; a touch in the gap after a label counts for that label.
		int pressLabel=(int)(x/(height+space));
		if(pressLabel<0) pressLabel=0;
		if(e.getAction()==MotionEvent.ACTION_CANCEL){
			pressed=-1;
			invalidate();
			return false;
		}
		else if(e.getAction()==MotionEvent.ACTION_DOWN){
			pressed=pressLabel;
			invalidate();
			return true;
		}
		else if(e.getAction()==MotionEvent.ACTION_MOVE&&pressed!=pressLabel){
			pressed=-1;
			invalidate();
			return false;
		}
		else if (e.getAction()==MotionEvent.ACTION_UP){
			// The flip happens only when the finger lifts over the label it went down on, and
			// pressedCount moves with it.
			if(pressed==pressLabel) {
				LabelPickerData label=labelPickerDataHolder.getLabel(pressed);
				if(label.isChosen()) {
					pressedCount--;
					if(pressedCount<0) pressedCount=0;
				}
				else pressedCount++;
				label.setChosen(!label.isChosen());
				pressed=-1;
				invalidate();
				return true;
			}
			return false;
		}
		
		// Other actions are handled by the default View implementation.
		return super.onTouchEvent(e);
	}
	
	
	/**
	 * Ascent is negative, so ascent -22 and descent 6 give -8; subtracting this from a centre y
	 * moves the baseline down 8 so the glyphs sit centred on that y.
	 */
	private float getFontOffset(Paint p) {
		float fontOffset;
		fontOffset=p.ascent()+p.descent();
		fontOffset/=2;
		return fontOffset;
	}
	
	long time=0;
	long frameTime=0;
	int frames=0;
	
	private void setPositions()
	{
		// Does nothing until onSizeChanged has supplied a height; onSizeChanged calls it again at
		// that point.
		if (sizeSet)
		{
			int next = 0;
			LabelPickerData data;
			for (int i = 0; i < total; i++)
			{
				data = labelPickerDataHolder.getLabel(i);
				data.setDrawX(next);
				next += height + space;
				data.setTextScale(measureFont(data.getLabel()));
			}
		}
	}
	
	/**
	 * Clears array, then adds the holder id of each chosen label, found by index in
	 * mainLabelHolder; null entries are skipped.
	 */
	public void getPressedItems(ArrayList<Integer> array){
		array.clear();
		LabelPickerData data;
		for(int i=0;i<total;i++){
			data=labelPickerDataHolder.getLabel(i);
			if(data.isChosen()){
				LabelData mainData=mainLabelHolder.getLabel(i);
				if(mainData!=null){
					array.add(mainData.getId());
				}
			}
		}
	}
	
	/**
	 * Starts at full size and scale 1 and lowers the scale by 0.1 until the text fits the label
	 * minus padding; with a limit of 44 px, 60 px text fails at 0.8 (48) and is kept at 0.7 (42).
	 */
	private float measureFont(String data){
		float size;
		textPaint.setTextSize(textSize);
		textPaint.setTextScaleX(1f);
		do
		{
			size=textPaint.measureText(data);
			if(size>height-padding) reduceFont(textPaint);
		}
		while(size>height-padding);
		return textPaint.getTextScaleX();
	}
	
	private void reduceFont(Paint p)
	{
		p.setTextScaleX(p.getTextScaleX()-0.1f);
	}
	
	/**
	 * 2 dp rounded to pixels, e.g. density 2 gives (int)4.5 = 4.
	 */
	private final int padding=(int) (2*deviceScale+0.5f);
	
	RectF drawRect=new RectF();
	Rect outRect=new Rect();
	int total=0;
	private float fontOffset;
	
	/**
	 * 4 dp gap between labels, e.g. 8 px at density 2.
	 */
	final int space=(int) (4*deviceScale+0.5f);
	
	/**
	 * Rebuilds the copy, which drops every chosen flag; the count drawn in non-pressable mode
	 * comes from getHour(). total must be set before requestLayout, because onMeasure multiplies
	 * by it, and before setPositions.
	 */
	public void useData() {
		labelPickerDataHolder.clear();
		pressedCount=0;
		LabelData labelData;
		LabelPickerData pickerData;
		for(int i=0;i<mainLabelHolder.getCount();i++){
			labelData=mainLabelHolder.getLabel(i);
			pickerData=new LabelPickerData();
			pickerData.setId(labelData.getId());
			pickerData.setColour(labelData.getColour());
			pickerData.setLabel(labelData.getLabel());
			pickerData.setCount(labelData.getHour());
			labelPickerDataHolder.addLabel(pickerData);
		}
		total=labelPickerDataHolder.getCount();
		requestLayout();
		setPositions();
		invalidate();
	}

	public LabelPickerDataHolder getHolder() {
		return labelPickerDataHolder;
	}

	public int getSize() {
		return height;
	}

	public float getRadius() {
		return radius;
	}
	
	private void dispatchLabelEvent(int id, int position, int itemId, int left, int top) {
		if (id==LABEL_HELD) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		if (listener!=null) listener.labelEvent(id, position, itemId,left,top);
	}

	public boolean busy() {
		return busy;
	}
	
	public int getPressedCount(){
		return pressedCount;
	}
}
