package com.evlalor.cashew.tool;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.evlalor.cashew.data.cache.CacheManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Small static helpers shared by activities, tasks and the data layer.
 */
public class AppUtils {

	private static final String UTC_ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Runs the task on the thread pool, so tasks do not wait for one another.
	 */
	@SafeVarargs
	public static <P, G, R> AsyncTask<P, G, R> executeTask(AsyncTask<P, G, R> task, P... params) {
		return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	/**
	 * True while the activity can still show dialogs and take results.
	 */
	public static boolean isActivityAlive(Activity activity) {
		return activity != null && !activity.isFinishing()
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
	}

	/**
	 * True if any value is null, empty or only white space.
	 */
	public static boolean isAnyBlank(CharSequence... values) {
		if (values == null) {
			return true;
		}
		for (CharSequence value : values) {
			if (value == null || value.toString().trim().length() == 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean isInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isDouble(String text) {
		if (text == null) {
			return false;
		}
		try {
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The MD5 of the UTF-8 text as 32 lower-case hex characters; null counts as "".
	 */
	public static String md5Hex(String text) {
		return DigestUtils.md5Hex(text == null ? "" : text);
	}

	/**
	 * Parses a UTC ISO-8601 date such as "2014-05-03T10:20:30Z", with or without milliseconds and
	 * with "Z", "+hhmm" or "+hh:mm" as zone. Null for null or unreadable text.
	 */
	public static Date parseUtcIso(String text) {
		if (text == null) {
			return null;
		}
		String value = text.trim();
		if (value.endsWith("Z")) {
			value = value.substring(0, value.length() - 1) + "+0000";
		} else if (value.matches(".*[+-]\\d\\d:\\d\\d$")) {
			value = value.substring(0, value.length() - 3) + value.substring(value.length() - 2);
		}
		String pattern = value.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ";
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setLenient(false);
		try {
			return format.parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Formats a date as UTC ISO-8601, "yyyy-MM-dd'T'HH:mm:ss'Z'"; null for null.
	 */
	public static String formatUtcIso(Date date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(UTC_ISO_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * "5 minutes ago" and the like; "" for null.
	 */
	public static String formatRelativeTime(Context context, Date date) {
		if (date == null) {
			return "";
		}
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * Parses text with the given format and shows it in the user's medium date format, with the
	 * time when the input format holds one. The text is returned unchanged when it cannot be parsed.
	 */
	public static String formatParsedDate(Context context, String text, String inputFormat) {
		try {
			Date date = new SimpleDateFormat(inputFormat, Locale.US).parse(text);
			String result = android.text.format.DateFormat.getMediumDateFormat(context).format(date);
			if (inputFormat.matches(".*[HhKk].*")) {
				result += " " + android.text.format.DateFormat.getTimeFormat(context).format(date);
			}
			return result;
		} catch (ParseException | IllegalArgumentException e) {
			return text;
		}
	}

	/**
	 * The lower-case extension of a url or file name, without the dot and any query; "" if none.
	 */
	public static String getUrlExtension(String url) {
		if (url == null) {
			return "";
		}
		String name = url;
		int cut = name.indexOf('?');
		if (cut != -1) name = name.substring(0, cut);
		cut = name.indexOf('#');
		if (cut != -1) name = name.substring(0, cut);
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	/**
	 * Opens the file in an app that can view its type. A requestCode of -1 just starts that app;
	 * any other code starts it for a result. Nothing opens when no app takes the type.
	 */
	public static void openFileWithApp(Activity activity, int requestCode, File file) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getUrlExtension(file.getName()));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType != null ? mimeType : "*/*");
		try {
			if (requestCode == -1) {
				activity.startActivity(intent);
			} else {
				activity.startActivityForResult(intent, requestCode);
			}
		} catch (ActivityNotFoundException e) {
			Log.w("AppUtils", "no app opens " + file.getName());
		}
	}

	/**
	 * With stored true, the MD5 recorded when the file at cacheKey was downloaded; otherwise the
	 * MD5 of the file as it is now. Null when missing.
	 */
	public static String getFileMd5(boolean stored, String cacheKey) {
		File file = CacheManager.getFile(stored ? CacheManager.getMd5Path(cacheKey) : cacheKey);
		if (!file.isFile()) {
			return null;
		}
		try {
			if (stored) {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
					String line = reader.readLine();
					return line == null ? null : line.trim();
				} finally {
					reader.close();
				}
			}
			InputStream in = new FileInputStream(file);
			try {
				return DigestUtils.md5Hex(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Copies the file into the cache at cacheKey; false when it could not be copied.
	 */
	public static boolean copyFileToStream(File source, String cacheKey) {
		OutputStream out = CacheManager.openOutputStream(cacheKey);
		if (out == null) {
			return false;
		}
		try {
			InputStream in = new FileInputStream(source);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				out.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Copies the rest of in to out; closes neither.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Drops the click, long-click, touch and item listeners of the view and all its children, so
	 * a destroyed screen does not keep its activity reachable through them.
	 */
	public static void releaseViewListeners(View view) {
		if (view == null) {
			return;
		}
		if (view instanceof AdapterView) {
			AdapterView<?> adapterView = (AdapterView<?>) view;
			if (!(view instanceof Spinner)) {
				// a Spinner refuses any item click listener, even null
				adapterView.setOnItemClickListener(null);
			}
			adapterView.setOnItemLongClickListener(null);
			adapterView.setOnItemSelectedListener(null);
		} else {
			view.setOnClickListener(null);
		}
		view.setOnLongClickListener(null);
		view.setOnTouchListener(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				releaseViewListeners(group.getChildAt(i));
			}
		}
	}

	/**
	 * Shows the soft keyboard as soon as the field takes the focus (dialogs do not show it by
	 * themselves).
	 */
	public static void enableKeyboardOnFocus(final EditText editText) {
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, boolean hasFocus) {
				if (hasFocus) {
					v.post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm != null) {
								imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
							}
						}
					});
				}
			}
		});
	}
}
