package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ZXing barcode scanner view (not served; a camera cannot run here). It shows no
 * preview: while its camera is started, the host hands it a frame as an image file, which is
 * decoded for real with zxing core using the set formats, and a found barcode goes to the result
 * handler on the main thread.
 */
public class ZXingScannerView extends FrameLayout {

    private static final String TAG = "ZXingScannerView";

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    /** Every format zxing core can read on its own. */
    public static final List<BarcodeFormat> ALL_FORMATS;

    static {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>(Arrays.asList(BarcodeFormat.values()));
        formats.remove(BarcodeFormat.UPC_EAN_EXTENSION);
        ALL_FORMATS = Collections.unmodifiableList(formats);
    }

    /** The view whose camera is started: a device has one camera. */
    private static ZXingScannerView startedView;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private ResultHandler resultHandler;
    private List<BarcodeFormat> formats = ALL_FORMATS;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = new ArrayList<BarcodeFormat>(formats);
    }

    /** Takes the wish: the stand-in camera has no light. */
    public void setFlash(boolean flag) {
    }

    /** Takes the wish: the stand-in camera's frames are always sharp. */
    public void setAutoFocus(boolean state) {
    }

    public void startCamera() {
        startedView = this;
    }

    public void stopCamera() {
        if (startedView == this) {
            startedView = null;
        }
    }

    /**
     * Host-facing: hands the started camera a frame. Returns the barcode found, or null when no
     * camera is started or the image holds no barcode of the set formats.
     */
    public static Result deliverFrame(File image) {
        ZXingScannerView view = startedView;
        if (view == null) {
            Log.w(TAG, "no camera started for frame " + image);
            return null;
        }
        return view.scanImage(image);
    }

    /**
     * Host-facing: decodes the image as this camera's frame. A barcode found is passed to the
     * result handler on the main thread (posted; a paused main looper must be idled) and returned;
     * null when the camera is stopped, the file is no image or it holds no barcode.
     */
    public Result scanImage(File image) {
        if (startedView != this) {
            Log.w(TAG, "camera not started, frame dropped: " + image);
            return null;
        }
        final Result result = decode(image);
        if (result != null) {
            final ResultHandler handler = resultHandler;
            if (handler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleResult(result);
                    }
                });
            }
        }
        return result;
    }

    private Result decode(File image) {
        Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
        if (bitmap == null) {
            Log.w(TAG, "not an image: " + image);
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            Log.i(TAG, "no barcode in " + image);
            return null;
        } finally {
            reader.reset();
        }
    }
}
