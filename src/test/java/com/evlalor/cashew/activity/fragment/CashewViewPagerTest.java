/*
 * Checks that a pager holding two plain pages takes a touch-down while swiping is allowed, and
 * that after setSwipeAllowed(false) it refuses that same event both when intercepting and in its
 * own touch handling.
 */
package com.evlalor.cashew.activity.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CashewViewPagerTest {

    /** A map tab locks the pager: its touches then stay with the map. */
    @Test
    public void lockedPagerIgnoresSwipes() {
        CashewViewPager pager = new CashewViewPager(RuntimeEnvironment.getApplication());
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 2; }
            @Override public boolean isViewFromObject(View view, Object o) { return view == o; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        // Laid out at 480 by 800 so that the down event at 10, 10 falls inside the pager.
        pager.layout(0, 0, 480, 800);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // While unlocked, either method may claim the down event, so only one of them has to
        // accept it.
        assertTrue(pager.onInterceptTouchEvent(down) || pager.onTouchEvent(down));
        pager.setSwipeAllowed(false);
        // The same event object is offered again after locking.
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));
    }
}
