/*
 * A ScrollView whose scrolling can be switched off: with setScrollable(false) it neither
 * intercepts nor handles touches, so they stay with its children and it does not scroll.
 */
package com.jaldalor.shiftcaldev.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScroller extends ScrollView{

    private boolean scrollable = true;

    public VerticalScroller(Context context){
        super(context);
    }

    public VerticalScroller(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public VerticalScroller(Context context,AttributeSet attrs,int defStyle){
        super(context, attrs, defStyle);
    }

    public void setScrollable(boolean set){
        scrollable = set;
    }

    /**
     * Returning false refuses the gesture when scrolling is off.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollable) return false;
        else return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollable) return false;
        else return super.onInterceptTouchEvent(ev);
    }
}
