/*
 * Slide-to-unlock control: a key bitmap rests at the left edge and a padlock at the right, both
 * vertically centred, with an instruction line across the middle. Either can be dragged sideways;
 * when keyPos plus the padlock's width passes lockPos by more than 20 px, contact is set and
 * unlocked fires. From then touches are ignored and nothing slides until reset. A released item
 * slides back to rest, driven by onDraw redrawing while moveItems reports movement.
 */
package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalor.shiftcaldev.R;

public class Unlock extends View {

    public interface UnlockListener {
        public void unlocked();
    }

    Context context;
    UnlockListener listener;
    /**
     * speed is pixels per second, set to the view width, so a return slide takes at most about a
     * second.
     */
    float keyPos,lockPos,topOffset,rightOffset,width,height,speed = 5.0f,textPosition,fontOffset;
    boolean contact = false;
    Bitmap padlock, key;
    Paint textPaint = new Paint();
    long time = System.currentTimeMillis();
    /**
     * keyMove and lockMove mark items sliding back to rest; keyHeld and lockHeld mark the one
     * being dragged.
     */
    boolean keyMove = false, lockMove = false, keyHeld = false, lockHeld = false;

    Paint drawPaint = new Paint();

    public Unlock(Context context){
        super(context);
        init(context);
    }

    public Unlock(Context context,AttributeSet attrs){
        super(context,attrs);
        init(context);
    }

    public Unlock(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
        init(context);
    }

    private void init(Context context){
        this.context = context;
        padlock = BitmapFactory.decodeResource(getResources(), R.drawable.padlock);
        key = BitmapFactory.decodeResource(getResources(), R.drawable.key);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
    }

    /**
     * Centres the bitmaps vertically, e.g. height 200 and a 80px-high padlock give topOffset 60,
     * and puts both items at rest.
     */
    protected void onSizeChanged(int w,int h,int oldw,int oldh){
        super.onSizeChanged(w,h,oldw,oldh);
        width = w;
        height = h;
        float halfway = height/2;
        float halfBitmap = padlock.getHeight()/2;
        topOffset = halfway - halfBitmap;
        rightOffset = width - padlock.getWidth();
        keyPos = 0;
        lockPos = rightOffset;
        speed = width;
        textPosition = width/2;
        // Text height is one twentieth of the width.
        textPaint.setTextSize(width/20);
        fontOffset = getFontOffset(textPaint);
    }

    private float getFontOffset(Paint paint){
        return (paint.ascent()+ paint.descent())/2;
    }

    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        boolean moving = false;
        // Once unlocked, any return slide stops.
        if(contact){
            lockMove = false;
            keyMove = false;
        }
        if(lockMove || keyMove){
            float deltaTime = (System.currentTimeMillis()-time)/1000.0f;
            moving = moveItems(deltaTime);
        }
        canvas.drawBitmap(padlock,lockPos,topOffset,drawPaint);
        canvas.drawBitmap(key,keyPos,topOffset,drawPaint);
        canvas.drawText("Slide Key to Unlock Edit Mode",textPosition,height/2-fontOffset,textPaint);
        // Restarts the clock and redraws while something still moves.
        if(moving) {
            time = System.currentTimeMillis();
            invalidate();
        }
    }

    /**
     * Moves the lock right toward rightOffset and the key left toward 0, each by speed*deltaTime
     * and clamped at its end, e.g. width 1000 and 0.016 s give 16 px. Returns whether either is
     * still moving.
     */
    private boolean moveItems(float deltaTime){
        boolean lockMoving = false, keyMoving = false;
        float distance = speed * deltaTime;
        if(lockPos<rightOffset){
            lockPos += distance;
            lockMoving = true;
            if(lockPos >= rightOffset){
                lockPos = rightOffset;
                lockMoving = false;
                lockMove = false;
            }
        }
        if(keyPos>0){
            keyPos -= distance;
            keyMoving = true;
            if(keyPos <= 0) {
                keyPos = 0;
                keyMoving = false;
                keyMove = false;
            }
        }
        if(keyMoving || lockMoving)
            return true;
        return false;
    }

    /**
     * On ACTION_DOWN the key is checked before the lock. While dragging, the item's left edge
     * follows the finger, with only the lock clamped at the right. ACTION_UP starts its slide
     * back.
     */
    public boolean onTouchEvent(MotionEvent event){
        if(contact)
            return false;
        float x = event.getX();
        boolean consumed = false;
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            keyHeld = false;
            lockHeld = false;
            if(x>keyPos && x<keyPos+key.getWidth()) {
                keyHeld = true;
                consumed = true;
            }
            else if(x>lockPos && x<lockPos+padlock.getWidth()) {
                lockHeld = true;
                consumed = true;
            }
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            if(keyHeld) {
                keyPos = x;
                checkCollision();
                invalidate();
                return true;
            } else if(lockHeld) {
                lockPos = x;
                if(lockPos > rightOffset)
                    lockPos = rightOffset;
                checkCollision();
                invalidate();
                return true;
            }
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            if(keyHeld) {
                keyHeld = false;
                keyMove = true;
                time = System.currentTimeMillis();
                invalidate();
                consumed = true;
            } else if(lockHeld) {
                lockHeld = false;
                lockMove = true;
                time = System.currentTimeMillis();
                invalidate();
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Touches return early once contact is set, so unlocked fires once per contact until reset.
     */
    private void checkCollision(){
        if(keyPos+padlock.getWidth()>lockPos+20) {
            contact = true;
            if(listener!=null)
                listener.unlocked();
        }
    }

    public void setUnlockListener(UnlockListener l){
        listener = l;
    }

    /**
     * Puts both items back at rest and accepts touches again.
     */
    public void reset(){
        contact = false;
        keyPos = 0;
        lockPos=rightOffset;
        invalidate();
    }

}
