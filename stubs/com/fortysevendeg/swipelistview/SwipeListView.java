package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Stand-in for the SwipeListView library's list (not served): a ListView whose rows can be swiped
 * away sideways. A horizontal swipe over a third of the row's width (or a quick fling) dismisses
 * the row, which calls the listener's onDismiss with that row's position; the adapter removes it.
 */
public class SwipeListView extends ListView {

    private BaseSwipeListViewListener swipeListViewListener;

    private final int touchSlop;
    private final int minFlingVelocity;
    private float downX;
    private float downY;
    private long downTime;
    private int downPosition = INVALID_POSITION;
    private View downView;
    private boolean swiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    /** Dismisses the row at the position, as a swipe over it does. */
    public void dismiss(int position) {
        if (swipeListViewListener != null && position != INVALID_POSITION) {
            swipeListViewListener.onDismiss(new int[] { position });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackSwipe(ev);
        return swiping || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (trackSwipe(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Follows a sideways swipe over a row; returns true while the event belongs to a swipe. */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downTime = ev.getEventTime();
                downPosition = pointToPosition((int) downX, (int) downY);
                downView = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE: {
                if (downView == null) {
                    return false;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(dy)) {
                    swiping = true;
                    requestDisallowInterceptTouchEvent(true);
                    // The list's own tap, long press or scroll started on the way down is cancelled.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(dx);
                }
                return swiping;
            }
            case MotionEvent.ACTION_UP: {
                if (!swiping) {
                    reset();
                    return false;
                }
                float dx = ev.getX() - downX;
                long duration = Math.max(1, ev.getEventTime() - downTime);
                float velocity = Math.abs(dx) * 1000f / duration;
                int position = downPosition;
                boolean dismissed = Math.abs(dx) > downView.getWidth() / 3f || velocity > minFlingVelocity * 8;
                reset();
                if (dismissed) {
                    dismiss(position);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                boolean wasSwiping = swiping;
                reset();
                return wasSwiping;
            }
            default:
                return swiping;
        }
    }

    private void reset() {
        if (downView != null) {
            downView.setTranslationX(0);
        }
        downView = null;
        downPosition = INVALID_POSITION;
        swiping = false;
    }
}
