/*
 * A horizontal pager built on AdapterView. It takes one view per image from the adapter and lays
 * them side by side with a gap of a tenth of the width. It moves between them by scrolling its own
 * content, never by moving the children, so the current page is always derived from scrollX. A
 * counter TextView is added after the pages and laid out again at the scroll offset, so it stays
 * on screen. One listener receives both intercepted and direct touches: it drags the strip while
 * the current image is unzoomed and snaps to the nearest page on release. Zoomed images request
 * page changes through the adapter's drag listener.
 */
package com.evlalor.cashew.item.slideshow;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evlalor.cablepark.R;

public class SlideShowLayout extends AdapterView<SingleImageAdapter> {

    /**
     * Posts the animation frames of smoothScrollTo.
     */
    private Handler handler = new Handler();

    private SingleImageAdapter adapter;

    /**
     * The last specs from onMeasure, reused to measure the children this view adds itself during
     * layout.
     */
    private int measureWidthSpec;
    private int measureHeightSpec;

    /**
     * Created in addPageViews; updatePositionText dereferences it, so the pages must be built
     * before that method runs.
     */
    private TextView positionText;

    /**
     * Set while onLayout runs, so a nested call returns at once instead of loading data and adding
     * pages twice.
     */
    private boolean laying = false;

    /**
     * Slide index scrolled to when the pages are first built.
     */
    private int initialPosition = 0;

    public SlideShowLayout(Context context) {
        this(context, null);
    }

    public SlideShowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideShowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.measureWidthSpec = widthMeasureSpec;
        this.measureHeightSpec = heightMeasureSpec;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(laying) return;
        laying = true;

        super.onLayout(changed, left, top, right, bottom);

        Context context = getContext();
        // Data is loaded on every layout pass, and only when the view is hosted by an Activity.
        if(context instanceof Activity) { adapter.loadData((Activity) context); }

        // With no images every child is dropped, the counter included.
        if(adapter.getCount() == 0) {

            removeAllViewsInLayout();

        }else if (getChildCount() != adapter.getCount() + 1){

            // The children are the pages plus the counter, so any count other than getCount()+1
            // means the pages aren't built yet. With 5 images, 6 children are expected.
            addPageViews();
            // Jumps without animation. At width 1000 and initialPosition 2 this scrolls to
            // (1000+100)*2 = 2200.
            scrollTo(getPageOffset(initialPosition), 0);
            updatePositionText();

        }

        laying = false;
    }

    @Override
    public SingleImageAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(SingleImageAdapter adapter) {
        this.adapter = adapter;
        // A data change redraws the view and requests a new layout, where onLayout compares the
        // child count again.
        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                invalidate();
                requestLayout();
            }

            @Override
            public void onInvalidated() {}

        });

        // Image views call these when a release leaves the image far past an edge, and the strip
        // then animates to the neighbouring page.
        adapter.setDragListener(new TouchImageView.OnImageDraggedListener() {
            public void onDragPrevious() {
                scrollToPreviousPage();
            }

            public void onDragNext() {
                scrollToNextPage();
            }
        });
    }

    @Override
    public View getSelectedView() {
        return adapter.getView(0, null, this);
    }

    @Override
    public void setSelection(int position) { }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both touch paths go to one listener that always returns false. Interception therefore
        // never takes the gesture from the image views, yet the strip still sees every event.
        return touchListener.onTouch(this, event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return touchListener.onTouch(this, event);
    }

    public void setInitialPosition(int initialPosition) {
        this.initialPosition = initialPosition;
    }

    /**
     * Rounds scrollX over a page stride of 1.1 × width and clamps to the last page. For example,
     * width 1000 and scrollX 1700 give round(1.545) = 2.
     */
    public int getCurrentIndex() {
        // Find position
        int index = Math.round(getScrollX() / (getWidth() * 1.1f));
        int maxIndex = adapter.getCount() - 1;

        if (index < 0) {
            index = 0;
        } else if (index > maxIndex) {
            index = maxIndex;
        }

        return index;
    }

    private TouchImageView getCurrentImageView() {
        // Child index equals page index because the pages were added at positions 0..n-1 before
        // the counter.
        return (TouchImageView) getChildAt(getCurrentIndex()).findViewById(R.id.image);
    }

    private int getPageOffset(int page) {
        int width = getWidth();
        // Integer stride of width plus a tenth, for example 1080 + 108 = 1188 per page. This
        // matches the offsets used in addPageViews.
        return (width + width / 10) * page;
    }

    public void snapToCurrentPage() {
        smoothScrollTo( getPageOffset(getCurrentIndex()) );
    }

    public void scrollToPreviousPage() {
        int currentIndex = getCurrentIndex();
        // Does nothing on the first page.
        if (currentIndex-1 >= 0) {
            smoothScrollTo( getPageOffset(currentIndex-1) );
        }
    }

    public void scrollToNextPage() {
        int currentIndex = getCurrentIndex();
        // Does nothing on the last page.
        if (currentIndex+1 < adapter.getCount()) {
            smoothScrollTo( getPageOffset(currentIndex+1) );
        }
    }

    /**
     * A linear 250 ms scroll: each posted frame computes the position from elapsed time and posts
     * itself again until 250 ms have passed. From 0 to 1100 the step is 4.4 px/ms, so scrollX is
     * 440 at 100 ms and 1100 at the end.
     */
    private void smoothScrollTo(final int x) {
        final int startX = getScrollX();
        // Already in place, so no animation is started.
        if(startX != x) {
            final float step = (x - startX) / 250.0f;
            final long startTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                public void run() {
                    float currentGap = Math.min(250.0f, System.currentTimeMillis() - startTime);

                    scrollTo(startX + (int) (step * currentGap), 0);
                    updatePositionText();

                    // Loop while animation not completed
                    if(currentGap < 250.0f) {
                        handler.post(this);
                    }
                }
            });
        }
    }

    /**
     * AdapterView does not position children by itself, so each page is measured with the stored
     * specs and placed by hand at its offset, one screen wide and tall.
     */
    private void addPageViews() {
        int screenWidth = getMeasuredWidth();
        int screenHeight = getMeasuredHeight();
        int pageCount = adapter.getCount();
        for(int i = 0; i < pageCount; i++) {
            View view = adapter.getView(i, null, this);

            int gap = screenWidth / 10;
            // Inserting at index i keeps child order equal to page order.
            addViewInLayout(view, i, generateDefaultLayoutParams());
            int offset = (screenWidth + gap) * i;
            view.measure(
                    ViewGroup.getChildMeasureSpec(measureWidthSpec, 0, view.getLayoutParams().width),
                    ViewGroup.getChildMeasureSpec(measureHeightSpec, 0, view.getLayoutParams().height)
            );
            view.layout(offset, 0, offset + screenWidth, screenHeight);
        }

        positionText = new TextView(getContext());
        positionText.setTextSize(15);
        positionText.setTextColor(0xffffffff);
        positionText.setPadding(5, 5, 5, 5);
        positionText.setBackgroundResource(R.drawable.bg_slideshow_position);
        // Index -1 appends the counter after all the pages.
        addViewInLayout(positionText, -1, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));

        updatePositionText();
    }

    private void updatePositionText() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Children sit in content coordinates, so scrollX is added to keep the counter centred in
        // the visible area. For example, width 1000, text width 80 and scrollX 2200 give left =
        // 2200 + 460 = 2660.
        int scrollOffset = getScrollX();

        int widthMeasureSpec = ViewGroup.getChildMeasureSpec(measureWidthSpec, 0, positionText.getLayoutParams().width);
        int heightMeasureSpec = ViewGroup.getChildMeasureSpec(measureHeightSpec, 0, positionText.getLayoutParams().height);

        // Set text
        positionText.setText((getCurrentIndex() + 1) + "/" + adapter.getCount());
        positionText.measure(widthMeasureSpec, heightMeasureSpec);

        // Place in upper-center
        int left = scrollOffset + (width / 2 - positionText.getMeasuredWidth() / 2);
        int right = left + positionText.getMeasuredWidth();
        // A thirtieth of the height below the top, for example 60 px at a height of 1800.
        int top = height / 30;
        int bottom = top + positionText.getMeasuredHeight();

        positionText.layout(left, top, right, bottom);
    }

    /**
     * Holds the scroll and finger position from ACTION_DOWN, so each move scrolls relative to
     * where the drag started.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        private PointF startPoint = new PointF();
        private int startScrollX = 0;

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    startScrollX = getScrollX();
                    startPoint.set(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    TouchImageView currentImage = getCurrentImageView();
                    // The strip follows the finger only when the image has no drawable yet, or it
                    // is at its fit scale with no gesture of its own. A zoomed or pinching image
                    // keeps the gesture, and the strip snaps back to the current page.
                    if(!currentImage.hasDrawable() || (currentImage.isAtMinScale() && currentImage.getTouchMode() == TouchImageView.NONE)) {
                        float deltaX = startPoint.x - event.getX();
                        // Moving the finger left makes deltaX positive, which scrolls toward the
                        // next page.
                        scrollTo(startScrollX + (int) deltaX, 0);

                        updatePositionText();
                    }else{
                        snapToCurrentPage();
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    // Snaps to the page that getCurrentIndex rounds to, so a drag past about half
                    // a stride moves on a page.
                    snapToCurrentPage();
                    break;
            }
            return false;
        }

    };
}
