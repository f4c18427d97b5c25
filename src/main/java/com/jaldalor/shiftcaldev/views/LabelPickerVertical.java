/*
 * Draws a vertical column of square, rounded, coloured labels, each with centred text, and lets
 * the user select, reorder, insert and remove them. A press starts a one-second timer thread that
 * turns the press into a drag; moves then swap the held label with the slot under the finger in
 * both the view's own list and the backing LabelHolder. Insert and remove run as frame-driven
 * animations in onDraw: a fade on one label plus an offset on the labels after it, with busy
 * blocking other edits until the animation ends. Every outcome reaches the outside through
 * LabelEventListener codes.
 */
package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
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

public class LabelPickerVertical extends View {
	
	/**
	 * Screen density, used to turn the dp sizes below into pixels; the integer ones add 0.5 before
	 * truncating so they round to the nearest pixel.
	 */
	final float deviceScale = getResources().getDisplayMetrics().density;
	final String TAG = "LabelPicker";
	
	LabelPickerDataHolder labelData = new LabelPickerDataHolder();
	LabelHolder labelHolder;
	LabelHolder currentHolder;
	Context context;
	Paint labelPaint;
	Paint pressedPaint;
	Paint selectedPaint;
	Paint textPaint;
	
	/**
	 * True while a drag, insert or remove is in progress; createNewLabel and removeLabel do
	 * nothing while it is set.
	 */
	boolean busy = false;
	boolean deleting = false;
	
	CountThread thread = null;
	LabelEventListener listener = null;
	
	RectF drawRect = new RectF();
	
	/**
	 * Visible part of the view, refreshed on every draw and used to decide when a dragged label
	 * should ask the parent to scroll.
	 */
	float windowBottom;
	float windowTop;
	
	int total = 0;
	int selected = 0;
	/**
	 * Slot index under the finger since ACTION_DOWN, or -1; it may equal total when the touch is
	 * past the last label.
	 */
	int pressed = -1;
	/**
	 * Index of the label being dragged, or -1; only the timer callback sets it.
	 */
	int held = -1;
	/**
	 * Label that is fading in (insert) or out (remove), or -1 when no fade is running.
	 */
	int startLabel = -1;

	/**
	 * Stroke width of the selection outline, about 2dp.
	 */
	private float selWidth = 2 * deviceScale + 0.5f;
	private float selMove;
	/**
	 * Horizontal margin the text must fit inside; measureFont narrows the text until it is no
	 * wider than width minus this.
	 */
	private final int padding = (int) (2 * deviceScale + 0.5f);
	private float fontOffset;
	
	/**
	 * Vertical gap between labels; a label's top is its index times (width + space).
	 */
	final int space = (int) (4 * deviceScale + 0.5f);
	int width;
	float textSize;
	float radius;

	public static final int LABEL_HELD = 0;
	public static final int LABEL_DROPPED = 1;
	public static final int NEW_LABEL = 2;
	public static final int SCROLL_BOTTOM = 3;
	public static final int SCROLL_DOWN = 4;
	public static final int SCROLL_UP = 5;
	public static final int LABEL_SELECTED = 6;
	
	public LabelPickerVertical(Context context) {
		super(context);
		init(context);
	}

	public LabelPickerVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LabelPickerVertical(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setLabelEventListener(LabelEventListener l){
		listener = l;
	}
	
	private void init(Context context) {
		labelHolder = LabelHolder.getHolder();
		this.context = context;
		labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setStyle(Style.FILL_AND_STROKE);
		labelPaint.setAntiAlias(true);
		
		pressedPaint = new Paint();
		pressedPaint.setColor(Color.WHITE);
		pressedPaint.setStyle(Style.FILL_AND_STROKE);
		pressedPaint.setAntiAlias(true);
		
		selectedPaint = new Paint();
		selectedPaint.setColor(Color.WHITE);
		selectedPaint.setStyle(Style.STROKE);
		selectedPaint.setStrokeWidth(selWidth);
		selectedPaint.setAntiAlias(true);
		
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Each label is a width-by-width square plus one gap, so e.g. width 100, space 8 and 5
		// labels give a height of 540.
		int height = (space + width) * total;

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		// Text is half the label width tall before any horizontal squeeze from measureFont.
		textSize = w / 2f;
		textPaint.setTextSize(textSize);
		selMove = selWidth/3f;
		selectedPaint.setStrokeWidth(selWidth);
		setPositions();
		fontOffset = getFontOffset(textPaint);
		radius = w/5f;
		// The corner radius is a fifth of the width, cut to a whole pixel, e.g. width 103 gives
		// 20.
		radius = (int) radius;
		// Set when a label was inserted at the end; the parent is asked to scroll to the bottom
		// once the grown size is known.
		if(newLabel){
			dispatchLabelEvent(SCROLL_BOTTOM, 0, 0);
			newLabel = false;
		}
	}
	
	long time;
	long frameTime;
	int frames = 0;
	float y;
	float alpha;
	/**
	 * Offset for the insert or remove shift: +(width + space) while inserting, -(width + space)
	 * while removing, 0 otherwise.
	 */
	int moveBy = 0;

	@Override
	protected void onDraw(Canvas canvas) {
		
		frames++;
		super.onDraw(canvas);
		Rect outRect = new Rect();
		this.getLocalVisibleRect(outRect);
		
		windowBottom = outRect.bottom;
		windowTop = outRect.top;
		
		if (total != 0) {
			
			int t; // top
			int b; // bottom
			int l = 0; // left
			int r = width; // right
			boolean anyMoving = false;
			
			// Milliseconds since the previous frame, turned into seconds for the animation rates;
			// time is reset when an animation starts so the first step is small.
			float delta = (System.currentTimeMillis() - time);
			frameTime += delta;
			delta /= 1000f;
			
			if(moveBy > 0){
				anyMoving = true;
				// The fade runs at 360 alpha units per second, so 0 to 255 takes about 0.71 s; at
				// the end the new label, which sits at selected+1, becomes selected.
				alpha += 360f*delta;
				if(alpha >= 255){
					alpha = 255;
					anyMoving = false;
					moveBy = 0;
					startLabel = -1;
					selected++;
    				busy = false;
    				dispatchLabelEvent(LABEL_SELECTED, selected, labelData.getLabel(selected).getId());
				}
			}
			
			// The fade-out only advances once removeLabel has set startLabel; reaching alpha 0
			// removes the label and starts the shift-up of the ones below.
			if(removing){
				anyMoving = true;
				if(startLabel >= 0){
					alpha -= 360*delta;
					if(alpha <= 0){
						deleteLabel();
						anyMoving = false;
						alpha = 0;
						removing = false;
					}
				}
			}
			// Move first, iterating through
			for (int count = 0; count < total; count++) {
				LabelPickerData label = labelData.getLabel(count);
				label.move(delta, (width*3));
				if(label.isMoving()){
					anyMoving = true;
				}
			   
				// current top
				t = (int) label.getDrawY();
				// current bottom
				b = t + width;

				labelPaint.setColor(label.getColour());
				drawRect.set(l, t, r, b);
				// The held label is left out here and drawn later at the finger position, so its
				// slot shows as a gap.
				if(count != held){
					if(startLabel == count){
						labelPaint.setAlpha((int)alpha);
					}
					canvas.drawRoundRect(drawRect, radius, radius, labelPaint);
					textPaint.setTextScaleX(label.getTextScale());
					canvas.drawText(label.getLabel(), (l + r) / 2, ((t + b) / 2) - fontOffset, textPaint);
					if(startLabel == count){
						labelPaint.setAlpha(255);
					}
				} 
				
				if (pressed == count) {
					canvas.drawRoundRect(drawRect, radius, radius, pressedPaint);
					textPaint.setTextScaleX(label.getTextScale());
					canvas.drawText(label.getLabel(), (l + r)/2, ((t + b)/2)-fontOffset, textPaint);
				}

				if (selected == count) {
					// The outline is inset by a third of its stroke width so the stroke stays
					// inside the label's square.
					drawRect.set(drawRect.left+selMove, drawRect.top+selMove, 
							drawRect.right-selMove, drawRect.bottom-selMove);
					canvas.drawRoundRect(drawRect, radius, radius, selectedPaint);
				}
				
				t += width + space;
				b = t + width;
			}
			
			// current top
			t = (width + space) * total;
			// current bottom
			b = t + width;
			
			// The dragged label is drawn half transparent, centred vertically on the last touch y.
			if(held > -1){
				LabelPickerData label = labelData.getLabel(held);
				labelPaint.setColor(label.getColour());
				labelPaint.setAlpha(127);
				l = 0;
				r = width;
				t = (int) (y - width / 2);
				b = (int) (y + width / 2);
				drawRect.set(l, t, r, b);
				canvas.drawRoundRect(drawRect, radius, radius, labelPaint);
				textPaint.setTextScaleX(label.getTextScale());
				canvas.drawText(label.getLabel(), (l + r) / 2, ((t + b) / 2) - fontOffset, textPaint);
				
				// Within two label heights of the visible bottom, or one of the top, the listener
				// is asked to scroll on every frame until the finger moves away.
				if((windowBottom - y) < (width*2)){
					dispatchLabelEvent(SCROLL_DOWN, 0, 0);
				}
				if(y < (windowTop + width)){
					dispatchLabelEvent(SCROLL_UP, 0, 0);
				}		
				
				anyMoving = true;
				labelPaint.setAlpha(255);
			}
			
			time = System.currentTimeMillis();
			
			// Redrawing continues as long as any label is still moving, fading or held; once all
			// stop after a removal, the view is laid out again so its height shrinks.
			if(anyMoving){
				invalidate();
			} else if(deleting){
				busy = false;
				deleting = false;
				moveBy = 0;
				requestLayout();
			}
			
			if(frameTime > 1000){
				frames = 0;
				frameTime = 0;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		y = event.getY();

		// Slot under the finger, e.g. width 100 and space 8 put y = 250 in slot 2; max is the same
		// slot clamped to the last label index.
		int ref = (int) (y / (width + space));
		if (ref < 0) {
			ref = 0;
		}
		int max = ref;

		if (max > total - 1) {
			max = total - 1;
		}

		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			stopTiming();
			// A cancelled drag leaves the held label in the slot it was last moved to, selected,
			// as a drop there would.
			if (held > -1) {
				labelData.getLabel(held).setDrawY(held*(width+space));
				selected = held;
				busy = false;
				dispatchLabelEvent(LABEL_DROPPED, 0, 0);
				dispatchLabelEvent(LABEL_SELECTED, selected, labelData.getLabel(held).getId());
			}
			pressed = -1;
			held = -1;
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startTiming();
			ret = true;
			pressed = ref;
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	
			if (held > -1) {
				
				// The label in the target slot is sent towards the held label's old slot, then
				// both lists swap order so the view and the LabelHolder stay in the same sequence.
				if(held != ref){
					LabelPickerData label = labelData.getLabel(held);
					LabelPickerData replace = labelData.getLabel(max);
					replace.setNewY(held*(width+space));
					labelData.moveLabel(label, held, max);
					currentHolder.moveLabel(held, max);
					held = max;
				}
				ret = true;
	
			} else if (pressed != ref) {
				stopTiming();
				pressed = -1;
				invalidate();
			} else {
				ret = super.onTouchEvent(event);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			stopTiming();
			if (held > -1) {
				dispatchLabelEvent(LABEL_DROPPED, 0, 0);
				
				LabelPickerData label = labelData.getLabel(held);
		            // The dropped label snaps to the top of the slot it now occupies.
		            label.setDrawY(held*(width+space));
		    		labelData.moveLabel(label, held, max);
		    		currentHolder.moveLabel(held, max);
				
		    		selected = held;
				dispatchLabelEvent(LABEL_SELECTED, selected, label.getId());
				busy = false;
				held = -1;
				pressed = -1;
				invalidate();
							
			} else if (pressed == ref) {
				selected = pressed;
				// A tap on the slot just past the last label asks the listener to create a new
				// label.
				if (pressed == total) {
					dispatchLabelEvent(NEW_LABEL, 0, 0);
				} else {
	        			LabelPickerData l = labelData.getLabel(pressed);
	        			dispatchLabelEvent(LABEL_SELECTED, pressed, l.getId());
	        		}
				pressed = -1;
				ret = true;
				invalidate();
			}
		} else {
			ret = super.onTouchEvent(event);
		}
		return ret;
	}
	
	/**
	 * Ascent is negative, so this is the distance from the baseline to the text's vertical middle;
	 * e.g. ascent -40 and descent 10 give -15, and subtracting it puts the baseline 15 px below
	 * the label's centre.
	 */
	private float getFontOffset(Paint paint){
		return (paint.ascent()+paint.descent())/2;
	}

	private void setPositions() {
		
		int t = 0;
		
		// With no shift pending, labels are laid out top to bottom at multiples of (width +
		// space); otherwise those after startLabel keep their place and are given moveBy as an
		// offset to animate through.
		if(moveBy == 0){
			for (int count = 0; count < total; count++) {
				LabelPickerData label = labelData.getLabel(count);
	
				label.setDrawY(t);
				
				t += width + space;
				label.setTextScale(measureFont(label.getLabel()));
			}
		} else {
			// labels up to the start label don't need to move
			for (int count = 0; count <= startLabel; count++) {
				LabelPickerData label = labelData.getLabel(count);
				
				label.setDrawY(t);
				
				t += width + space;
				label.setTextScale(measureFont(label.getLabel()));
			}
			// labels after the start label are offset by moveBy
			for(int count = (startLabel+1); count < total; count++){
				LabelPickerData label = labelData.getLabel(count);

				label.setOffsetY(moveBy);
				label.setTextScale(measureFont(label.getLabel()));
				
			}
			// Restarting the frame clock here keeps the first animation step from covering the
			// time since the last draw.
			time = System.currentTimeMillis();
			// For a removal, deleting makes onDraw request a new layout once the labels stop
			// moving.
			if(moveBy < 0){
				deleting = true;
				startLabel = -1;
			}
		}
	}

	/**
	 * Starts from full size and scale 1, then narrows the horizontal scale by 0.1 until the text
	 * fits; e.g. text 120 px wide in a 100 px label with 4 px padding needs scale 0.8 or below.
	 */
	private float measureFont(String label){
		textPaint.setTextSize(textSize);
		textPaint.setTextScaleX(1);
		float compare;
		do{
			compare = textPaint.measureText(label);
			if(compare > (width-padding)){
				reduceFont(textPaint);
			}
		}while(compare > (width-padding));
		
		return textPaint.getTextScaleX();
	}
	
	private void reduceFont(Paint paint){
		paint.setTextScaleX(paint.getTextScaleX() - 0.1f);
	}

	/**
	 * Event types: 
	 * LABEL_HELD - holding label
	 * LABEL_DROPPED - drops label
	 * NEW_LABEL - create a new label
	 * SCROLL_BOTTOM - scroll to bottom of scroll view
	 * SCROLL_DOWN - scroll down (when dragging)
	 * SCROLL_UP - scroll up (when dragging)
	 * LABEL_SELECTED - a label is selected
	 */
	public interface LabelEventListener{
		void labelEvent(int event, int selected, int id);
	}

	/**
	 * Rebuilds the view's list from the holder, keeping id, colour and text, and remembers the
	 * holder so later reorders and inserts are applied to it too.
	 */
	public void useData(LabelHolder labels){
		currentHolder = labels;
		labelData.clear();
		for(int i = 0; i < labels.getCount(); i++){
			LabelData label = labels.getLabel(i);
			LabelPickerData l = new LabelPickerData();
			l.setId(label.getId());
			l.setColour(label.getColour());
			l.setLabel(label.getLabel());
			labelData.addLabel(l);
		}
		total = labelData.getCount();
		// The current selection is announced again only if it still points at an existing label.
		if(selected < total){
			LabelPickerData l = labelData.getLabel(selected);
			dispatchLabelEvent(LABEL_SELECTED, selected, l.getId());
		}
	}

	public void useData(){
		useData(labelHolder);
	}
	
	boolean newLabel = false;
	boolean removing = false;
	
	/**
	 * The new label is appended and then moved to just below the selection in both lists; useData
	 * must have been called first so currentHolder is set.
	 */
	public void createNewLabel(int id, int colour, String label){
		if(!busy){
			busy = true;
		
			LabelPickerData l = new LabelPickerData();
			l.setId(id);
			l.setColour(colour);
			l.setLabel(label);
			labelData.addLabel(l);
			labelData.moveLabel(l, total, selected+1);
			currentHolder.moveLabel(total, selected+1);
			// Inserting after the last label makes the list grow at the bottom, so a scroll there
			// is requested once the size changes.
			if(selected+1 == total){
				newLabel = true;
			}
			total++;
					
			// The layout request changes the height, which runs setPositions with this positive
			// offset to push the labels below the new one down while it fades in.
			moveBy = width + space;		
			startLabel = selected+1;
			alpha = 0;
			requestLayout();
		}
	}
	
	/**
	 * A held label also gives haptic feedback; the event is simply dropped if no listener is set.
	 */
	private void dispatchLabelEvent(int event, int selected, int id){
		if(event == LABEL_HELD){
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		if(listener != null){
			listener.labelEvent(event, selected, id);
		}
	}
	
	private void stopTiming(){
		if(thread != null){
			thread.stopThread();
		}
		thread = null;
	}
	
	private void startTiming(){
		thread = new CountThread();
		thread.start();
	}
	
	public class CountThread extends Thread {
		// Set before the thread starts, so a press that ends at once stays stopped.
		boolean running = true;
		
		@Override
		public void run() {
			try {
				Thread.sleep(1000);
				// The label is picked up on the UI thread, which owns the touch state and the
				// listener.
				post(new Runnable() {
					public void run() {
						// The label is only picked up if the timer was not stopped and the press
						// is on a real label, not on the new-label slot; the selection is cleared
						// while dragging.
						if (running && pressed < total) {
							selected = -1;
							held = pressed;
							pressed = -1;
							postInvalidate();
							busy = true;
							dispatchLabelEvent(LABEL_HELD, 0, 0);
						}
					}
				});
			} catch (InterruptedException ie) {
			}
		}

		synchronized void stopThread() {
			running = false;
		}
	}
	
	/**
	 * Recolours the selected label; nothing happens while a label is held, since selection is -1
	 * then.
	 */
	public void setColour(int col){
		if(selected != -1){
			LabelPickerData selectedLabel = labelData.getLabel(selected);
			selectedLabel.setColour(col);
			invalidate();
		}
	}
	
	/**
	 * Changing the text also recomputes the label's squeeze so it still fits its width.
	 */
	public void setLabelText(String string){
		if(selected != -1){
			LabelPickerData l = labelData.getLabel(selected);
			l.setLabel(string);
			l.setTextScale(measureFont(string));
			invalidate();
		}
	}
	
	public void removeLabel(){
		// The last label is kept, so it is not faded out.
		if(!busy && total > 1){
			busy = true;
			// A negative offset makes setPositions slide the labels below the removed one up by
			// one slot.
			moveBy = width + space;
			moveBy *= -1;
			startLabel = selected;
			alpha = 255;
			time = System.currentTimeMillis();
			invalidate();
			removing = true;
		}
	}
	
	/**
	 * Removes the selected label and selects the one above it, e.g. selected 2 becomes 1; removing
	 * label 0 keeps selection at 0, and startLabel drops to -1 so every remaining label slides up.
	 */
	public void deleteLabel(){
		if(selected != -1){
			if(total == 1){
				// can't delete last label
			} else {
				labelData.remove(selected);
				startLabel--;
				selected--;
				total--;
				if(selected < 0){
					selected = 0;
				}
				LabelPickerData l = labelData.getLabel(selected);
				dispatchLabelEvent(LABEL_SELECTED, selected, l.getId());				
				// moveBy is still negative here, so this starts the slide-up and marks the removal
				// as deleting.
				setPositions();
			}
		}
	}
	
	/**
	 * 
	 * returns true if scrolling / performing operations should be disabled,
	 * false otherwise
	 */
	public boolean busy(){
		return busy;
	}

}
