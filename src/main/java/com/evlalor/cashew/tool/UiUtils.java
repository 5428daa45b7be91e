package com.evlalor.cashew.tool;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.launcher.LauncherActivity;
import com.crash.reporting.ErrorReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI-related helper methods
 */
public class UiUtils {

	/**
	 * Rounds rather than truncates, so 1dp at density 1.5 gives 2px, not 1px.
	 */
	public static int dpToPx(int dp) {
	    return Math.round(AppGlobals.density * dp);
	}

	public static int pxToDp(int px) {
	    return Math.round(px / AppGlobals.density);
	}
	
	/**
	 * Get the scaling ratio between the screen width and the width of the standard render.
	 * @return float scaling ratio
	 */
	public static float getScreenScale() {
		// Reference render widths are 1536px for tablets and 640px for phones. A 1080px phone
		// therefore gets a scale of 1.6875.
		int refWidth = AppGlobals.isTablet ? 1536 : 640;
        float xScaleRatio = AppGlobals.screenWidth / (float)refWidth;
        return xScaleRatio;
	}
	
	/**
	 * Scale a bitmap to the current screen resolution
	 * @param inputBitmap
	 * @return resized bitmap
	 */
	public static Bitmap scaleToScreen(Bitmap inputBitmap) {
		float scale = getScreenScale();
		Bitmap newBitmap;
		// When no scaling is needed, the same instance is returned and not recycled. Callers must
		// not recycle the input separately in either case.
		if (scale != 1) {
			newBitmap = scaleBitmap(inputBitmap, scale);
			inputBitmap.recycle();
			System.gc();
		} else {
			newBitmap = inputBitmap;
		}
        return newBitmap;
	}
	
	/**
	 * Crop a Bitmap to a given width x height ratio by removing equal length or height from top & bottom (or left & right) of the source Bitmap, then save it in place.
	 * @param file the file to be modified
	 * @param width The target width ratio of the output bitmap
	 * @param height The target height ratio of the output bitmap
	 */
	public static boolean saveCropped(File file, float width, float height) {
		Bitmap outputBitmap = null;
		boolean saved = false;
		try {
			// The target width doubles as the sampling width, so decoding stays near the final
			// size before cropping.
			outputBitmap = decodeSampled(file.getAbsolutePath(), Math.round(width));
			if (outputBitmap == null)
				return false;
			outputBitmap = cropToRatio(outputBitmap, width, height);
			// The stream is opened on the same file that was just decoded, so the file is
			// overwritten in place.
			FileOutputStream out = new FileOutputStream(file);
			try {
				saved = outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			ErrorReporter.report(e);
		}
		if (outputBitmap != null) {
			outputBitmap.recycle();
			System.gc();
		}
		return saved;
	}

	/**
	 * Crops the centre of the input to the width:height ratio, then scales the result so its size
	 * matches width x height. The input is always recycled.
	 */
	public static Bitmap cropToRatio(Bitmap inputBitmap, float width, float height) {
		Bitmap outputBitmap;
		float ow = inputBitmap.getWidth(), oh = inputBitmap.getHeight();
		// For example, a 1000x500 input with target 400x400 has ratio 2.0 > 1.0, so the width is
		// cropped.
		if (ow / oh > width / height) {
			// input ratio is too wide => we will crop the width
			float ratio = height / oh;
			Matrix matrix = new Matrix();
			matrix.postScale(ratio, ratio);
            // Continuing the example, the cropped width is 500 taken from x=250, and the scale is
            // 400/500=0.8, giving 400x400.
            int croppedWidth = Math.round((width / height) * oh);
            outputBitmap = Bitmap.createBitmap(inputBitmap, Math.round((ow - croppedWidth) / 2), 0, croppedWidth, (int) oh, matrix, false);
		} else {
			// input ratio is too tall => we will crop the height
			float ratio = width / ow;
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            // For example, a 500x1000 input with target 400x400 keeps a height of 500 starting at
            // y=250.
            int croppedHeight = Math.round((height / width) * ow);
            outputBitmap = Bitmap.createBitmap(inputBitmap, 0, Math.round((oh - croppedHeight) / 2), (int) ow, croppedHeight, matrix, false);
		}
    	inputBitmap.recycle();
    	System.gc();
    	return outputBitmap;
	}
	
	/**
	 * Compress an image file by downscaling it to a targeted width, by the given quality factor. Return true in case of success, false otherwise.
	 * @param imageFile File to be compressed
	 * @param targetWidth Maximum targeted width of the output image
	 * @param quality between 1(low quality) to 100(best quality)
	 * @return true if the image was compressed successfully
	 */
	public static boolean compressImageFile(File imageFile, final int targetWidth, int quality) {
		Bitmap outputBitmap = null;
		boolean compressed = false;
		try {
			outputBitmap = decodeSampled(imageFile.getAbsolutePath(), targetWidth);
            if (outputBitmap == null)
                return false;
            float ratio;
			float sw = outputBitmap.getWidth(), sh = outputBitmap.getHeight();
            // Only the longer side is compared with targetWidth, so portrait images are bounded by
            // their height. For example, a 3000x4000 photo with target 1000 is scaled by 0.25 to
            // 750x1000.
            if (targetWidth != -1 && (sw > targetWidth || sh > targetWidth)) {
            	if (sw > sh)
            		ratio = targetWidth / sw;
            	else
            		ratio = targetWidth / sh;
            	// scaleBitmap recycles its input and may return null. A null here returns false.
            	outputBitmap = scaleBitmap(outputBitmap, ratio);
            	if (outputBitmap == null)
            		return false;
            }
            // Rotation is applied after downscaling, so the transform works on the smaller bitmap.
            outputBitmap = rotateByExif(imageFile, outputBitmap);
            if (outputBitmap == null)
            	return false;
            FileOutputStream out = new FileOutputStream(imageFile);
            try {
            	compressed = outputBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
            	out.close();
            }
		} catch (IOException e) {
			e.printStackTrace();
			ErrorReporter.report(e);
			if (outputBitmap != null) {
				outputBitmap.recycle();
				System.gc();
			}
			outputBitmap = null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			ErrorReporter.report(e);
			if (outputBitmap != null) {
				outputBitmap.recycle();
				System.gc();
			}
			outputBitmap = null;
		}
		// Reaching this point with a bitmap means the file was written; compress tells whether the
		// encoding succeeded. The catch blocks null the bitmap so that false is returned.
		if (outputBitmap != null) {
			outputBitmap.recycle();
			System.gc();
			return compressed;
		}
		else
			return false;
	}
	
	public static Bitmap scaleToWidth(Bitmap inputBitmap, int targetWidth) {
		Bitmap outputBitmap;
		float ratio;
		float sw = inputBitmap.getWidth();
        // A targetWidth of -1 means no limit. Bitmaps are only ever shrunk, never enlarged.
        if (targetWidth != -1 && sw > targetWidth) {
        	ratio = targetWidth / sw;
        } else {
        	ratio = 1;
        }
        if (ratio != 1) {
        	outputBitmap = scaleBitmap(inputBitmap, ratio);
        	inputBitmap.recycle();
        	System.gc();
        } else {
        	outputBitmap = inputBitmap;
        }
        return outputBitmap;
	}
	
	/**
	 * Always consumes the input: it is recycled on success, on out-of-memory, and when the ratio
	 * rounds a side to 0. A null result is returned in the last two cases.
	 */
	private static Bitmap scaleBitmap(Bitmap inputBitmap, float ratio) {		
		Bitmap outputBitmap = null;
        int w2 = Math.round(inputBitmap.getWidth() * ratio);
        int h2 = Math.round(inputBitmap.getHeight() * ratio);
        // A very small ratio can round a dimension to 0, and createBitmap rejects zero sizes.
        if (w2 > 0 && h2 > 0)
        {
            try {
                outputBitmap = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(outputBitmap);
                final Paint paint = new Paint();
                paint.setFilterBitmap(true);
                final Matrix matrix = new Matrix();
                // The same ratio is used for the canvas matrix and for the rounded w2/h2, so
                // rounding can clip or leave up to one pixel at the edges.
                matrix.setScale(ratio, ratio);
                canvas.drawBitmap(inputBitmap, matrix, paint);
                inputBitmap.recycle();
                System.gc();
            } catch (OutOfMemoryError e) {
            	e.printStackTrace();
            	ErrorReporter.report(e);
            	inputBitmap.recycle();
            	System.gc();
            	outputBitmap = null;
            }
        }
        else {
        	inputBitmap.recycle();
        	System.gc();
        }
        return outputBitmap;
	}
	
	public static Bitmap rotateByExif(File sourceFile, Bitmap inputBitmap) {
		Bitmap outputBitmap;
        try {
            ExifInterface exif = new ExifInterface(sourceFile.getAbsolutePath());
            // A missing tag reads as 0, which falls into the default branch and returns the input
            // untouched.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Matrix matrix = new Matrix();
            
            switch (orientation)
            {
                // rotations
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(+90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;

                // flips
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    // A 180 rotation plus a horizontal mirror gives a vertical flip.
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    // Transpose and transverse are a quarter turn combined with a horizontal
                    // mirror.
                    matrix.setRotate(+90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;

                // normal or unknown orientation: nothing to transform
                default:
                    return inputBitmap;
            }
            // The filter flag is true here, so rotated pixels are interpolated.
            outputBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, true);
            inputBitmap.recycle();
            System.gc();
        } catch (IOException e) {
        	// On failure the input is recycled and null is returned. The caller loses the bitmap
        	// either way.
        	outputBitmap = null;
        	e.printStackTrace();
        	ErrorReporter.report(e);
        	inputBitmap.recycle();
        	System.gc();
        } catch (OutOfMemoryError e) {
        	outputBitmap = null;
        	e.printStackTrace();
        	ErrorReporter.report(e);
        	inputBitmap.recycle();
        	System.gc();
        }
        return outputBitmap;
	}
	
    /**
     * Decode and sample and scale down a picture
     * 
     * @param imagePath
     *            : path of the picture file
     * @param reqWidth
     *            : new desired width of the picture, or -1 to keep the full size
     * @return the sampled bitmap
     */
    public static Bitmap decodeSampled(String imagePath, int reqWidth) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
		options.inInputShareable = true;
		// A 16KB reusable scratch buffer for the decoder.
		options.inTempStorage = new byte[16 * 1024];
       
        if (reqWidth != -1)
        {
        	// First decode with inJustDecodeBounds=true to check dimensions
        	options.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(imagePath, options);
            // Only bounds were decoded, so outWidth is the full image width. If the file cannot be
            // read, outWidth stays 0 or -1, and the sample size is meaningless.
            float ratio = reqWidth / (float) options.outWidth;
            options.inJustDecodeBounds = false;
            // The ceiling ensures the decoded width is at most about reqWidth. For example, 4000px
            // with a request of 1000 gives 4. The decoder may round non-powers of two down.
            options.inSampleSize = (int) Math.ceil(1/ratio);
        } else
        	options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imagePath, options);
    }
    
    /**
     * Crop the top strip of a bitmap, containing the status bar.
     * @param inputBitmap
     * @return a cropped bitmap
     */
	public static Bitmap cropNavBar(Bitmap inputBitmap) {
    	// The input is recycled on success and on out-of-memory. A null result means either null
    	// input or allocation failure.
    	if (inputBitmap != null) {
			try {
				int sw = inputBitmap.getWidth();
				// Assumes the bitmap is taller than the status bar. Otherwise sh is 0 or negative
				// and createBitmap throws IllegalArgumentException, which is not caught here.
				int sh = inputBitmap.getHeight() - AppGlobals.statusBarHeight;
				Rect rectSrc = new Rect(0, AppGlobals.statusBarHeight, sw, AppGlobals.statusBarHeight + sh);
				RectF rectDest = new RectF(0, 0, sw, sh);
				// The source and destination rects are the same size, so this is a 1:1 copy of
				// everything below the status bar.
				Bitmap outputBitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(outputBitmap);
				final Paint paint = new Paint();
				paint.setFilterBitmap(true);
				canvas.drawBitmap(inputBitmap, rectSrc, rectDest, paint);
				inputBitmap.recycle();
				System.gc();
				return outputBitmap;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				ErrorReporter.report(e);
				if (inputBitmap != null) {
					inputBitmap.recycle();
					System.gc();
				}
			}
    	}
    	return null;
    }
	
	/**
	 * Return true if input String is "truthy"
	 * @param input
	 * @return true if input string is not null, not empty, not equal to "false" and not ending with a slash
	 */
	public static boolean isTruthy(String input) {
		boolean output = false;
		if (input != null) {
			String trimmed = input.trim();
			// A value ending in "/" counts as false. The comparison with "false" is case
			// sensitive.
			output = !(trimmed.equals("")
					|| trimmed.endsWith("/")
					|| trimmed.equals("false"));
		}
		return output;
	}
	
	public static void applyNavBarStyle(String template, View view) {
		applyNavBarStyle(template, view, true);
	}
	
	/**
	 * Update a button or back-button in the NavBar to match current template color/style
	 * @param template
	 * @param view
	 * @param hasIcon whether an ImageButton's icon is tinted with the title color
	 */
	public static void applyNavBarStyle(String template, View view, boolean hasIcon) {
		JSONObject config = AppGlobals.appConfig.getNavBar(template);
		if (config != null) {
	        int baseColor, textColor;
	        String fontName;
	        try {
				baseColor = parseColor(config.getString("kNavBarTintColor"));
				textColor = parseColor(config.getString("kNavBarTitleColor"));
				fontName = config.getString("kNavBarTitleFont");
				
				// The background is replaced before the color and font are applied. A
				// JSONException from a missing key is thrown before this point, so the view is
				// left unchanged.
				setBackgroundCompat(view, createButtonBackground(baseColor));
				
				if (view instanceof Button) {
					Button button = (Button)view;
					button.setTextColor(textColor);
					button.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
				}
				// ImageButton is not a Button subclass, so at most one of these branches applies
				// to a given view.
				if (view instanceof ImageButton && hasIcon)
					((ImageButton)view).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
			} catch (JSONException e) {
				e.printStackTrace();
    			ErrorReporter.report(e);
			}
		}
	}
	
	/**
	 * The normal state overlays a brighter white gloss on the base color. The pressed state uses a
	 * fainter gloss, so a press shows as a darker button.
	 */
	private static Drawable createButtonBackground(int color) {
		/* creating default gradient */
		int[] defColors = new int[] {
			color, color, color
		};
		GradientDrawable defGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, defColors);
		defGradient.setCornerRadius(3);
		defGradient.setStroke(1, Color.GRAY);
		
		int[] pressColors = new int[] {
			Color.parseColor("#99FFFFFF"), Color.parseColor("#44FFFFFF"), Color.parseColor("#44FFFFFF")
		};
		GradientDrawable pressGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, pressColors);
		pressGradient.setCornerRadius(3);
		pressGradient.setStroke(1, Color.GRAY);
		pressGradient.setDither(true);
		pressGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		
		Drawable[] defLayers = new Drawable[] {
			defGradient,
			pressGradient
		};
		LayerDrawable def = new LayerDrawable(defLayers);
		def.setDither(true);
		
		/* creating pressed gradient */
		int[] defColors2 = new int[] {
			color, color, color
		};
		GradientDrawable defGradient2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, defColors2);
		defGradient2.setCornerRadius(3);
		defGradient2.setStroke(1, Color.GRAY);
		
		int[] pressColors2 = new int[] {
			Color.parseColor("#44FFFFFF"), Color.parseColor("#00FFFFFF"), Color.parseColor("#00FFFFFF")
		};
		GradientDrawable pressGradient2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, pressColors2);
		pressGradient2.setCornerRadius(3);
		pressGradient2.setStroke(1, Color.GRAY);
		pressGradient2.setDither(true);
		pressGradient2.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		
		Drawable[] pressedLayers = new Drawable[] {
			defGradient2,
			pressGradient2
		};
		LayerDrawable pressed = new LayerDrawable(pressedLayers);
		pressed.setDither(true);
		
		/* combine all gradients in a StateListDrawable */
		StateListDrawable states = new StateListDrawable();
		// A checked view shows the pressed look, and pressing a checked view shows the normal
		// look, so the state toggles visually.
		states.addState(new int[] {-android.R.attr.state_pressed, -android.R.attr.state_checked}, def);
		states.addState(new int[] {-android.R.attr.state_pressed, android.R.attr.state_checked}, pressed);
		states.addState(new int[] {android.R.attr.state_pressed, -android.R.attr.state_checked}, pressed);
		states.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_checked}, def);
		
		return states;
	}

	public static int parseColor(String colorString) {
		// A leading "#" is optional. An empty string throws StringIndexOutOfBoundsException.
		return Color.parseColor(colorString.charAt(0) != '#' ? "#" + colorString : colorString);
	}
	
	public static int colorWithAlpha(String colorString, String alphaString) {
		// Only the last 6 characters are used as RGB, so a "#" or existing alpha in colorString is
		// dropped. alphaString must be two hex digits.
		return Color.parseColor("#" + alphaString + colorString.substring(colorString.length() - 6));
	}
	
	public static int decrement(int number) {
		return number - 1;
	}
	
	/**
	 * Set a view's background drawable in a backward compatible way
	 * @param view
	 * @param drawable
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setBackgroundCompat(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
	
	/**
	 * Get configured screen width or height, depending on current orientation
	 */
	public static int getScreenDimension(Context context) {
		// The orientation only picks which configured global is returned. Those globals do not
		// swap on rotation.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? AppGlobals.screenWidth : AppGlobals.screenHeight;
	}
	
	/**
	 * If you are interested in the screen size and not the dpi
	 * @param context
	 * @return true if the device is a tablet, false otherwise
	 */
	public static boolean isTablet(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

    public static void applyLauncherFont(Activity activity) {
        ViewGroup viewGroup = (ViewGroup)activity.getWindow().getDecorView();
        applyTypeface(viewGroup, LauncherActivity.regularTypeface);
    }

    private static void applyTypeface(ViewGroup viewGroup, Typeface typeface) {
        int n = viewGroup.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = viewGroup.getChildAt(i);
            // EditText, AutoCompleteTextView, CheckedTextView and Button all extend TextView, so
            // the first branch catches them all.
            if ((child instanceof TextView) || (child instanceof Button))
                ((TextView)child).setTypeface(typeface);
            else if (child instanceof EditText)
                ((EditText)child).setTypeface(typeface);
            else if (child instanceof AutoCompleteTextView)
                ((AutoCompleteTextView)child).setTypeface(typeface);
            else if (child instanceof CheckedTextView)
                ((CheckedTextView)child).setTypeface(typeface);
            else if (child instanceof ViewGroup)
                applyTypeface((ViewGroup)child, typeface);
        }
    }

    public static void setRefreshColors(SwipeRefreshLayout refreshLayout, String templateName) {
        int color1, color2, color3, color4;
        if (templateName != null) {
            // getNavBar is not null-checked here, unlike applyNavBarStyle.
            JSONObject config = AppGlobals.appConfig.getNavBar(templateName);
            color1 = parseColor(config.optString("kNavBarTintColor", "#FFFFFF"));
            color2 = parseColor(config.optString("kNavBarTitleColor", "#E2E2E2"));
            // A template gives two colors, which are repeated to fill the four slots.
            color3 = color1;
            color4 = color2;
        } else {
            color1 = refreshLayout.getResources().getColor(R.color.launcher_loading_color1);
            color2 = refreshLayout.getResources().getColor(R.color.launcher_loading_color2);
            color3 = refreshLayout.getResources().getColor(R.color.launcher_loading_color3);
            color4 = refreshLayout.getResources().getColor(R.color.launcher_loading_color4);
        }

        refreshLayout.setColorSchemeColors(color1, color2, color3, color4);
    }

}
