/*
 * ViewPager whose swiping can be switched off. While swipeAllowed is false it neither intercepts
 * nor handles touch events, so its pages stop following drags.
 */
package com.evlalor.cashew.activity.fragment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A custom ViewPager class that allows us to lock swipe states */
public class CashewViewPager extends ViewPager {

    /**
     * Starts true, so a new pager swipes normally until it is told otherwise.
     */
    private boolean swipeAllowed = true;

    public CashewViewPager(Context context) {
        super(context);
    }

    public CashewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.swipeAllowed) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here still lets child views receive touches while the pager itself
        // ignores them.
        if (this.swipeAllowed) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setSwipeAllowed(boolean swipeAllowed) {
        this.swipeAllowed = swipeAllowed;
    }

}
