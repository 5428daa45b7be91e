/*
 * An ImageView whose image matrix is driven by touch. The bitmap is fitted inside the view and
 * centred; that fit scale becomes the minimum and five times it the maximum. One finger pans a
 * zoomed image and two fingers zoom about their midpoint. Moves rebuild the matrix from
 * savedMatrix, the snapshot taken when the gesture started. On release the image is animated back
 * inside its bounds over 250 ms. If it was left more than half a view beyond an edge, the scale
 * resets instead and the drag listener is asked for the previous or next page. SlideShowLayout
 * reads touchMode and isAtMinScale to decide whether the strip may scroll.
 */
package com.evlalor.cashew.item.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    /**
     * WAIT is set when one of two fingers lifts, so later moves neither pan nor zoom until the
     * next ACTION_DOWN.
     */
    int touchMode = NONE;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int WAIT = 3;

    /**
     * Bitmap size in pixels, set in fitImageToView and multiplied by the current scale to get the
     * displayed size.
     */
    private float imageWidth;
    private float imageHeight;
    private float minScale;
    private float maxScale;

    /**
     * Must be set before a release can request a page change, because ACTION_UP calls it directly.
     */
    private OnImageDraggedListener draggedListener = null;

    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger spacing when the second finger went down; the zoom factor of each move is newDist /
     * oldDistance.
     */
    private float oldDistance = 1f;

    private Handler handler;

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        super.setClickable(true);
        handler = new Handler();

        matrix.setTranslate(1f, 1f);
        setImageMatrix(matrix);
        // MATRIX scale type makes setImageMatrix alone decide how the bitmap is drawn.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setImageBitmap(Bitmap bitmap){
        super.setImageBitmap(bitmap);

        // Each new bitmap is fitted again, which also drops any zoom.
        fitImageToView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The fit depends on the measured size, so it is redone on every layout pass, resetting
        // zoom and pan.
        fitImageToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = NONE;

                // Only a zoomed image starts a pan. At the fit scale touchMode stays NONE, which
                // lets SlideShowLayout scroll the strip.
                if(!isAtMinScale()) {
                    Log.d("Touch", "mode=DRAG");
                    touchMode = DRAG;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = spacing(event);
                Log.d("Touch", "oldDist=" + oldDistance);
                // Fingers closer than 10 px don't start a zoom, since a tiny starting distance
                // would make the ratio jump.
                if (oldDistance > 10f) {
                    savedMatrix.set(matrix);
                    computeMidPoint(midPoint, event);
                    touchMode = ZOOM;
                    Log.d("Touch", "mode=ZOOM");
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                touchMode = WAIT;
                Log.d("Touch", "mode=WAIT");
                break;

            case MotionEvent.ACTION_UP: {
                // Check whether the image was dragged far enough to change page
                PointF translation = getCurrentTranslation();
                int containerWidth = getWidth();
                int containerHeight = getHeight();
                float scale = getCurrentScale();

                float imageWidth = this.imageWidth * scale;
                float imageHeight = this.imageHeight * scale;

                float widthOffset = (containerWidth - imageWidth) / 2.0f;
                float heightOffset = (containerHeight - imageHeight) / 2.0f;

                // When the scaled image is narrower than the view, both bounds equal the centring
                // offset. When it is wider, x ranges from view-minus-image (right edges aligned)
                // to 0 (left edges aligned). For example, view 1000 and image 2000 give minX -1000
                // and maxX 0.
                float minX = widthOffset > 0 ? widthOffset : (containerWidth - imageWidth);
                float maxX = widthOffset > 0 ? widthOffset : 0;
                float minY = heightOffset > 0 ? heightOffset : (containerHeight - imageHeight);
                float maxY = heightOffset > 0 ? heightOffset : 0;

                // A page change needs the image half a view past its bound. With width 1000, x ≥
                // 500 + maxX goes to the previous page and x ≤ minX - 500 to the next. Returning
                // here skips the clamping, the click check and the touchMode reset below.
                if(translation.x >= containerWidth / 2 + maxX) {
                    animateScale(minScale);
                    draggedListener.onDragPrevious();
                    return true;
                }else if(translation.x <= minX - containerWidth / 2) {
                    animateScale(minScale);
                    draggedListener.onDragNext();
                    return true;
                }

                // Set translation to limits :
                PointF newTranslation = new PointF(translation.x, translation.y);

                // Clamps each axis into its range; the move to the clamped point is animated.
                if(translation.x < minX) {
                    newTranslation.x = minX;
                }else if(translation.x > maxX){
                    newTranslation.x = maxX;
                }

                if(translation.y < minY) {
                    newTranslation.y = minY;
                }else if(translation.y > maxY){
                    newTranslation.y = maxY;
                }

                animateTranslate(newTranslation);

                // Treat a nearly motionless touch as a click
                int xDiff = (int) Math.abs(event.getX() - startPoint.x);
                int yDiff = (int) Math.abs(event.getY() - startPoint.y);
                // A release within 8 px of the start point on both axes counts as a click.
                if(xDiff < 8 && yDiff < 8) performClick();
                touchMode = NONE;
                Log.d("Touch", "mode=NONE");
                break;
            }

            case MotionEvent.ACTION_MOVE:

                if (touchMode == DRAG) {
                    if(getCurrentScale() != minScale) {
                        // Rebuilding from the snapshot and offsetting by the total finger movement
                        // keeps moves from accumulating.
                        matrix.set(savedMatrix);
                        float dx = event.getX() - startPoint.x;
                        float dy = event.getY() - startPoint.y;
                        matrix.postTranslate(dx, dy);
                    }
                } else if (touchMode == ZOOM) {
                    float newDist = spacing(event);
                    Log.d("Touch", "newDist=" + newDist);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);

                        float currentScale = getCurrentScale();
                        // currentScale is read after restoring the snapshot, so it is the scale at
                        // gesture start. With minScale 0.5, current 1.0 and a ratio of 0.4,
                        // newScale 0.4 is below the minimum, so the factor becomes 0.5.
                        float scale = newDist / oldDistance;
                        float newScale = currentScale * scale;
                        if(newScale < minScale) {
                            scale = minScale / currentScale;
                        }else if(newScale > maxScale) {
                            scale = maxScale / currentScale;
                        }
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        // Writing minScale exactly lets the exact comparison in isAtMinScale match
                        // after a zoom out.
                        if(newScale < minScale) snapScale(minScale);
                    }
                }
                break;

        }
        // Applied after every event, so the view always draws the current matrix.
        setImageMatrix(matrix);

        return true;
    }

    /**
     * Reads only the x scale; scaling is always uniform, so x and y are equal.
     */
    public float getCurrentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public PointF getCurrentTranslation() {
        float[] values = new float[9];
        matrix.getValues(values);
        return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    /**
     * Overwrites both diagonal entries and leaves the translation alone.
     */
    private void snapScale(float scale) {
        float[] values = new float[9];
        matrix.getValues(values);
        values[Matrix.MSCALE_X] = scale;
        values[Matrix.MSCALE_Y] = scale;
        matrix.setValues(values);
    }

    public boolean isAtMinScale() {
        // Exact float equality, which holds because fitImageToView and snapScale assign minScale
        // directly.
        return getCurrentScale() == minScale;
    }

    public int getTouchMode() {
        return touchMode;
    }

    public boolean hasDrawable() {
        return (getDrawable() != null);
    }

    /**
     * Moves linearly over 250 ms. Each frame applies the difference between the target point and
     * the current translation, so it ends on the absolute target. From x -1200 to -1000 the step
     * is 0.8 px/ms, giving -1120 at 100 ms.
     */
    private void animateTranslate(final PointF newTranslation) {
        // Animate translation
        final PointF start = getCurrentTranslation();

        final float stepX = (newTranslation.x - start.x) / 250.0f;
        final float stepY = (newTranslation.y - start.y) / 250.0f;
        final long startTime = System.currentTimeMillis();

        handler.post(new Runnable() {
            public void run() {
                float currentTime = Math.min(250.0f, System.currentTimeMillis() - startTime);
                float currentX = start.x + stepX * currentTime;
                float currentY = start.y + stepY * currentTime;

                PointF oldTranslation = getCurrentTranslation();
                float dx = currentX - oldTranslation.x;
                float dy = currentY - oldTranslation.y;

                matrix.postTranslate(dx, dy);

                setImageMatrix(matrix);

                // Loop while animation not completed
                if(currentTime < 250.0f) {
                    handler.post(this);
                }
            }
        });
    }

    /**
     * Each frame post-scales by the ratio of the wanted scale to the current one, then recentres
     * the image. The last frame writes newScale exactly. From 2.0 to 0.5 the step is -0.006 per
     * ms, so the wanted scale is 1.25 at 125 ms.
     */
    private void animateScale(final float newScale) {
        // Animate scale
        final float start = getCurrentScale();

        final float step = (newScale - start) / 250.0f;
        final long startTime = System.currentTimeMillis();

        handler.post(new Runnable() {
            public void run() {

                float currentTime = Math.min(250.0f, System.currentTimeMillis() - startTime);
                float currentScale = start + step * currentTime;

                float oldScale = getCurrentScale();
                float scaleGap = currentScale / oldScale;

                matrix.postScale(scaleGap, scaleGap);
                if(currentTime >= 250.0f) snapScale(newScale);

                setImageMatrix(matrix);

                centerImage();

                // Loop while animation not completed
                if(currentTime < 250.0f) {
                    handler.post(this);
                }
            }
        });
    }

    private void centerImage() {
        Matrix matrix = getImageMatrix();
        // Maps the bitmap's rectangle through the displayed matrix to get its on-screen box. Each
        // axis is then shifted by (view - size)/2 - edge; for example, view height 1800, image
        // height 900 and top 100 give deltaY 350.
        RectF rect = new RectF(0f, 0f, imageWidth, imageHeight);
        matrix.mapRect(rect);

        float height = rect.height();
        float width = rect.width();

        float deltaX = 0, deltaY = 0;

        int viewHeight = getHeight();
        if (height < viewHeight) {
            // A smaller image is centred. A larger one is centred too, its overflow split
            // evenly, with rect.top subtracted.
            deltaY = (viewHeight - height)/2 - rect.top;
        } else {
            deltaY = (viewHeight - height) / 2 - rect.top;
        }

        int viewWidth = getWidth();
        if (width < viewWidth) {
            deltaX = (viewWidth - width)/2 - rect.left;
        } else {
            deltaX = (viewWidth - width) / 2 - rect.left;
        }
        this.matrix.postTranslate(deltaX, deltaY);
        this.setImageMatrix(this.matrix);
    }

    /**
     * Expects a BitmapDrawable. It uses the smaller ratio so the whole bitmap fits. For example, a
     * 1000×1800 view and a 2000×1000 bitmap give 0.5, a displayed size of 1000×500, a vertical
     * offset of 650, minScale 0.5 and maxScale 2.5.
     */
    private void fitImageToView() {
        Drawable draw = getDrawable();
        if (draw != null) {
            Bitmap b = ((BitmapDrawable) draw).getBitmap();
            if (b != null) {
                imageWidth = b.getWidth();
                imageHeight = b.getHeight();
                savedMatrix.reset();
                matrix.reset();
                matrix.setTranslate(1f, 1f);

                int containerWidth = getMeasuredWidth();
                int containerHeight = getMeasuredHeight();

                float heightScale = (float) containerHeight / (float) b.getHeight();
                float widthScale = (float) containerWidth / (float) b.getWidth();
                float scale = heightScale >= widthScale ? widthScale : heightScale;

                savedMatrix.set(matrix);
                matrix.set(savedMatrix);
                // setScale replaces the whole matrix, so the centring translation is added
                // afterwards with postTranslate.
                matrix.setScale(scale, scale);

                setImageMatrix(matrix);

                float heightInGap = containerHeight - (b.getHeight() * scale);
                float widthInGap = containerWidth - (b.getWidth() * scale);
                savedMatrix.set(matrix);
                matrix.set(savedMatrix);
                matrix.postTranslate(widthInGap / 2, heightInGap / 2);
                minScale = scale;
                maxScale = scale * 5f;

                setImageMatrix(matrix);
            }
        }
    }

    /**
     * Distance between the first two pointers; it is only called with at least two fingers down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Midpoint of the first two pointers, used as the zoom pivot.
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public void setOnImageDraggedListener(OnImageDraggedListener listener) {
        draggedListener = listener;
    }
    /**
     * Called when a release leaves the image far enough past the left or right edge to change
     * page.
     */
    public interface OnImageDraggedListener {
        void onDragPrevious();
        void onDragNext();
    }
}
