package com.fortysevendeg.swipelistview;

/**
 * Stand-in for SwipeListView's BaseSwipeListViewListener (the library is not served): the
 * callbacks of a {@link SwipeListView}, empty until overridden.
 */
public class BaseSwipeListViewListener {

    /** Rows swiped away, their positions in descending order. */
    public void onDismiss(int[] reverseSortedPositions) {
    }
}
