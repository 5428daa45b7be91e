/*
 * Lets the user sign with a finger and writes the drawing to the file path passed in the "output"
 * extra. SignaturePad keeps each finished stroke on an offscreen white bitmap and draws the stroke
 * in progress on top as a path. save reads only that bitmap, sets the result and finishes. The
 * clear button wipes both the path and the bitmap.
 */
package com.evlalor.cashew.forms.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drawing pad for a signature field. The drawing is saved as a JPEG to the path given in the
 * extra "output", and the activity returns RESULT_OK.
 */
public class SignatureFieldActivity extends Activity {

    private SignaturePad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_field);

        // Added with MATCH_PARENT, so the pad's bitmap takes the container's size once
        // onSizeChanged runs.
        pad = new SignaturePad(this);
        ((ViewGroup) findViewById(R.id.signature_pad)).addView(pad,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.signature_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pad.clear();
            }
        });
        findViewById(R.id.signature_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String output = getIntent().getStringExtra("output");
        Bitmap bitmap = pad.getBitmap();
        // The bitmap stays null until the pad has been laid out with a nonzero size, so an early
        // save cancels without writing a file.
        if (output == null || bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(output);
            // compress returning false also gives RESULT_CANCELED; 90 is the JPEG quality on its 0
            // to 100 scale.
            setResult(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? RESULT_OK : RESULT_CANCELED);
        } catch (IOException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
            setResult(RESULT_CANCELED);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the finally block has closed the stream, so the result is set and the file
        // closed before the activity leaves.
        finish();
    }

    /**
     * Draws the finger's path in black on a white bitmap.
     */
    public static class SignaturePad extends View {

        private final Paint paint = new Paint();
        /**
         * The stroke being drawn. It is copied into bitmap through canvas on ACTION_UP.
         */
        private final Path path = new Path();
        /**
         * Holds only committed strokes; this is what save compresses.
         */
        private Bitmap bitmap;
        private Canvas canvas;

        public SignaturePad(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Four density-independent pixels, e.g. 8 pixels on a screen with density 2.0.
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Repaints the whole bitmap white, so committed strokes are lost too; the bitmap keeps its
         * size.
         */
        public void clear() {
            path.reset();
            if (canvas != null)
                canvas.drawColor(Color.WHITE);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A zero-size pass keeps the previous bitmap and canvas unchanged.
            if (w <= 0 || h <= 0)
                return;
            Bitmap old = bitmap;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            // The old drawing is copied at the top-left into the new white bitmap, so strokes
            // survive a resize; anything beyond a smaller size is cut off.
            if (old != null) {
                canvas.drawBitmap(old, 0, 0, null);
                old.recycle();
            }
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            if (bitmap != null)
                c.drawBitmap(bitmap, 0, 0, null);
            // Drawn over the bitmap so the unfinished stroke is visible before ACTION_UP commits
            // it.
            c.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.reset();
                    path.moveTo(x, y);
                    // a tap leaves a dot
                    path.lineTo(x + 0.1f, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Points batched since the last event are added too, so fast strokes keep
                    // their shape instead of turning into straight chords.
                    for (int i = 0; i < event.getHistorySize(); i++)
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    // Commits the stroke to the bitmap, then resets the path so it is not drawn
                    // twice.
                    if (canvas != null)
                        canvas.drawPath(path, paint);
                    path.reset();
                    break;
                default:
                    // Other actions, such as a cancel, are not consumed, and the current path is
                    // neither committed nor redrawn.
                    return false;
            }
            invalidate();
            return true;
        }
    }
}
