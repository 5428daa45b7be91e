/*
 * Sets up each screen's action bar, title, home and overflow icons, window background and
 * orientation from the cached app configuration held in AppGlobals, and keeps an analytics session
 * count. onCreate restores or checks the global config and either finishes at once or prepares the
 * action bar. Subclasses then call refreshNavBar and applyTableViewStyle, passing the tab key that
 * also drives menu tinting and configuration-change reloads. lastNavBarKey and lastOrientation
 * remember what was last drawn, so the nav-bar background is rebuilt only when its image, color or
 * orientation changes.
 */
package com.evlalor.cashew.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.InitActivity;
import com.evlalor.cashew.config.AppConfig;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.BaseActivity;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAppActivity extends BaseActivity {

	protected ActionBar actionBar;

	/**
	 * Last applied nav-bar image name or tint color string, whichever branch ran last; null makes
	 * the next applyNavBarStyle set the background regardless.
	 */
	private String lastNavBarKey;

	/**
	 * -1 matches no Configuration orientation constant, so the first image-type nav-bar pass
	 * always counts as an orientation change; only that branch updates it.
	 */
	private int lastOrientation = -1;

	/**
	 * Set on the first tint attempt, so the overflow button is tinted at most once per activity,
	 * with the color of that first call.
	 */
	private boolean overflowTintApplied = false;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reloads on every configuration change when no config is loaded or the config is
		// portrait-based, otherwise only when the orientation differs from the last one drawn.
		boolean shouldReloadNavBar = false;
		if (AppGlobals.appConfig == null || AppGlobals.appConfig.isPortrait())
			shouldReloadNavBar = true;

		String tabKey = getTabKey();
		if (tabKey != null && (shouldReloadNavBar || lastOrientation != newConfig.orientation))
			refreshNavBar();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Counted before any early finish; onDestroy decrements it on every path, so the count
		// stays balanced.
		AnalyticsTracker.incrementSessionCount();

		// Set before super.onCreate so views created afterwards use this theme.
		setTheme(R.style.CashewTheme);

		if (!AppGlobals.initialized)
			InitActivity.initialize(getApplicationContext());
		
		// After the process is recreated, the config is reloaded from the cache using the app key
		// stored by onSaveInstanceState.
		if (!AppGlobals.isConfigLoaded()) {
			if (savedInstanceState != null && savedInstanceState.containsKey("app_id")) {
				JSONObject json = CacheManager.getJson(CacheManager.getAppConfPath(savedInstanceState.getString("app_id")));
				if (json != null)
					AppGlobals.appConfig = new AppConfig(json);
			}
		}
		
		if (savedInstanceState != null && savedInstanceState.containsKey("onPauseTimestamp"))
			AppGlobals.lastUpdate = savedInstanceState.getLong("onPauseTimestamp");
		
		// Standalone packages may run without a loaded config; other package types must have one,
		// or the activity closes.
		if (!AppGlobals.initialized || (AppGlobals.packageSettings.type != AppGlobals.PackageType.Standalone && !AppGlobals.isConfigLoaded())) {
			Log.d("AppAbstractFragmentActivity", "app not initialized, activity will finish");
			// super.onCreate must still be called; passing null keeps saved fragments from being
			// restored into an activity that is closing.
			super.onCreate(null);
			finish();
		} else {
			super.onCreate(savedInstanceState);

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

			if (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone) {
				// The "orientation" preference defaults to false, which locks standalone apps to
				// portrait.
				boolean autorotate = sp.getBoolean("orientation", false);
				if (autorotate)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			actionBar = getSupportActionBar();
			// setDisplayOptions replaces every display flag, so the home flags are added back
			// after it; DISPLAY_SHOW_CUSTOM lets the title view from applyNavBarStyle appear.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Forces the first applyNavBarStyle call to set a background.
			lastNavBarKey = null;
		}
	}

	@Override
	protected void onResume() {
		
		AnalyticsTracker.checkSessionTimeout(getApplicationContext());
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsTracker.refreshSessionTime();
		// Saved by onSaveInstanceState and restored in onCreate, so the pause time survives the
		// activity being recreated.
		AppGlobals.lastUpdate = System.currentTimeMillis();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("onPauseTimestamp", AppGlobals.lastUpdate);
		if (AppGlobals.appConfig != null)
			outState.putString("app_id", AppGlobals.appConfig.getAppKey());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		actionBar = null;
		super.onDestroy();
		AnalyticsTracker.decrementSessionCount();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!AppUtils.isActivityAlive(this) || menu == null || AppGlobals.appConfig == null)
			return super.onPrepareOptionsMenu(menu);

		String tabKey = getTabKey();
		// Screens without a tab key take their colors from the first tab in the config.
		if (tabKey == null) {
			String[] tabNames = AppGlobals.appConfig.getTabNames();
			if (tabNames != null && tabNames.length > 0) {
				tabKey = tabNames[0];
			}
		}

		if (tabKey != null) {
			JSONObject navBar = AppGlobals.appConfig.getNavBar(tabKey);
			// Each menu icon gets the title color, "#CDCDCD" when the key is absent.
			String menuFontColor = navBar.optString("kNavBarTitleColor", "#CDCDCD");
			int menuColor = UiUtils.parseColor(menuFontColor);
			int menuCount = menu.size();
			for (int i = 0; i < menuCount; i++) {
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null)
					icon.setColorFilter(menuColor, Mode.SRC_ATOP);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public void refreshHomeIcon() {
		// Three outcomes: standalone screens without the app icon hide the home area entirely;
		// other screens without it show the bundled icon; screens using it load the "app_icon"
		// file cached for the app key.
		if (!usesAppIcon()) {
			if (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone) {
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowHomeEnabled(false);
				return;
			}

			actionBar.setIcon(R.drawable.app_icon);
		} else if (AppGlobals.appConfig != null) {
			JSONObject appConf = AppGlobals.appConfig.getAppJson();
			String appIcon = appConf.optString("app_icon");
			Bitmap bitmap = CacheManager.getBitmap(CacheManager.getFilePath(
					AppGlobals.appConfig.getAppKey(), appIcon));

			actionBar.setIcon(new BitmapDrawable(getResources(), bitmap));
		}

		// Reached by both branches that do not return, so the home area shows as up navigation.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
	}

	@SuppressLint("DefaultLocale")
	protected void refreshNavBar() {
		applyNavBarStyle(getTabKey());
	}

	@SuppressLint("DefaultLocale")
	protected void applyNavBarStyle(String tabKey) {
		if (AppGlobals.appConfig == null)
			return;

		// getString and getInt throw JSONException on a missing key; the catch below logs it and
		// skips every later styling step.
		try {
			refreshHomeIcon();

			JSONObject navBar = AppGlobals.appConfig.getNavBar(tabKey);

			if (navBar != null) {
				// A new TextView is built on each call and replaces the previous custom view.
				TextView title = new TextView(this);
				// Only "yes", in any case, shows the title; any other value leaves an empty view.
				if (navBar.getString("kNavBarShowTitle").toLowerCase()
						.equals("yes")) {
					title.setText(navBar.getString("kNavBarTitle"));
					title.setTextColor(UiUtils.parseColor(navBar.getString("kNavBarTitleColor")));
					title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
							UiUtils.decrement(navBar.getInt("kNavBarTitleFontSize")));
					title.setTypeface(Typeface.create(navBar.getString("kNavBarTitleFont"), Typeface.NORMAL));
					title.setGravity(Gravity.CENTER);
				} else {
					title.setText("");
				}
				
				actionBar.setCustomView(title, new ActionBar.LayoutParams(Gravity.CENTER));

				// A missing type counts as "image".
				String navBarType = navBar.optString("kNavBarType", "image");
				if (navBarType.equals("image")) {
					int actualOrientation = getResources().getConfiguration().orientation;
					boolean orientationChanged = lastOrientation != actualOrientation;
					lastOrientation = actualOrientation;

					int navHeight = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height);

					String navBarImage = null;
					// The landscape image is used only when the config is portrait-based but the
					// device is in landscape.
					if (AppGlobals.appConfig.isPortrait() && lastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						navBarImage = navBar
								.optString("kNavBarImageLandscape");
					} else {
						navBarImage = navBar.optString("kNavBarImage");
					}

					boolean shouldApplyNav = lastNavBarKey == null || !navBarImage.equals(lastNavBarKey);
					
					// The background is rebuilt when the image name changed or the device rotated;
					// for example, rotating with the same image name still rebuilds it so the
					// drawable is laid out for the new bar size.
					if (UiUtils.isTruthy(navBarImage) && (orientationChanged || shouldApplyNav)) {
						lastNavBarKey = navBarImage;
						Bitmap bitmap = CacheManager.getBitmap(CacheManager.getFilePath(
								AppGlobals.appConfig.getAppKey(), navBarImage));

						BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
						LayerDrawable layerDrawable = buildNavBarDrawable(navHeight, backgroundDrawable, Color.TRANSPARENT);
						actionBar.setBackgroundDrawable(layerDrawable);
					}
				} else if (navBar.has("kNavBarTintColor")) {
					String hexBackgroundColor = navBar.getString("kNavBarTintColor");
					if (lastNavBarKey == null || !hexBackgroundColor.equals(lastNavBarKey)) {
						lastNavBarKey = hexBackgroundColor;
						// The bar's current height is passed; when it is zero or less,
						// buildNavBarDrawable sizes its shade layers from the bottom edge instead.
						actionBar.setBackgroundDrawable(buildNavBarDrawable(getSupportActionBar().getHeight(), null, UiUtils.parseColor(hexBackgroundColor)));
					}
				}

				String menuFontColor = navBar.optString("kNavBarTitleColor", "#CDCDCD");
				int menuColor = UiUtils.parseColor(menuFontColor);
				
				// The up arrow is searched under the app's own id and then under the platform's
				// "up" id, tinting whichever view exists.
				ImageView homeButton = (ImageView)findViewById(R.id.up);
				if (homeButton != null)
					homeButton.getDrawable().setColorFilter(menuColor, Mode.SRC_ATOP);
				
				// getIdentifier returns 0 when the platform defines no such id.
				int homeId = getResources().getIdentifier("up", "id", "android");
				if (homeId != 0) {
					homeButton = (ImageView)findViewById(homeId);
					if (homeButton != null)
						homeButton.getDrawable().setColorFilter(menuColor, Mode.SRC_ATOP);
				}
				
				tintOverflowButton(menuColor);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.logException(e);
		}
	}
	
	// Polls the decor view on the UI thread until the overflow button exists, then tints it.
	private void tintOverflowButton(final int color) {
		if (overflowTintApplied)
			return;
		
		overflowTintApplied = true;
		
		Window window = getWindow();
		if (window == null)
			return;
		
		final View v = window.getDecorView();
		if (v == null)
			return;
		
		// Posting waits until the decor view has been laid out, because the overflow button may
		// not exist yet.
		v.post(new Runnable() {
			private int tries = 50;
			
			@Override
			public void run() {
				View overflowMenu = findViewByClassName(v, "ActionMenuPresenter$OverflowMenuButton");
				if (overflowMenu != null) {
					((ImageView)overflowMenu).getDrawable().setColorFilter(color, Mode.SRC_ATOP);
					return;
				}
				// At most 50 attempts, 100 ms apart, so the search stops after about five seconds.
				if (--tries > 0)
					v.postDelayed(this, 100);
			}
		});
	}
	
	/**
	 * Builds the bar background: the image, or a plain color when there is none, with a partly
	 * transparent black line of one pixel and a lighter band of two pixels along the bottom edge.
	 */
	private LayerDrawable buildNavBarDrawable(int navHeight, BitmapDrawable bitmapDrawable, int backupColor) {
		Drawable[] layers;
		LayerDrawable layerDrawable;
		if (navHeight > 0) {
			layers = new Drawable[] {bitmapDrawable == null ? new ColorDrawable(backupColor) : bitmapDrawable,
					new ColorDrawable(Color.parseColor("#46000000")),
					new ColorDrawable(Color.parseColor("#18000000")) };
			layerDrawable = new LayerDrawable(layers);

			// With navHeight 56, layer 1 covers rows 55 to 56 and layer 2 covers rows 53 to 55.
			layerDrawable.setLayerInset(1, 0, navHeight - 1, 0, 0);
			layerDrawable.setLayerInset(2, 0, navHeight - 3, 0, 1);
		} else {
			// Insets measured from the bottom only: the background repainted at layer 2 and layer
			// 4 hides the shade layers everywhere except the last pixel, dark, and the two pixels
			// above it, lighter, giving the same result as the branch above.
			layers = new Drawable[] {
					bitmapDrawable != null ? bitmapDrawable : new ColorDrawable(backupColor),
					new ColorDrawable(Color.parseColor("#46000000")),
					bitmapDrawable != null ? bitmapDrawable : new ColorDrawable(backupColor),
					new ColorDrawable(Color.parseColor("#18000000")),
					bitmapDrawable == null ? new ColorDrawable(backupColor) : bitmapDrawable
				};
			layerDrawable = new LayerDrawable(layers);

			layerDrawable.setLayerInset(2, 0, 0, 0, 1);
			layerDrawable.setLayerInset(3, 0, 0, 0, 1);
			layerDrawable.setLayerInset(4, 0, 0, 0, 3);
		}
		
        return layerDrawable;
	}

	/**
	 * Depth-first search that returns the first view whose full class name contains className, so
	 * nested class names written with '$' match.
	 */
	private View findViewByClassName(View view, String className) {
		if (view == null)
			return null;
		
		if (view.getClass().getName().contains(className))
			return view;
		
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			int count = vg.getChildCount();
			View v;
			for (int i = 0; i < count; i++) {
				v = findViewByClassName(vg.getChildAt(i), className);
				if (v != null)
					return v;
			}
		}
		
		return null;
	}
	
	public void applyTableViewStyle(String tabKey) {

		try {
			JSONObject tabConf = AppGlobals.appConfig.getTab(tabKey);
			if (tabConf == null)
				return;

			// A missing "kTableView" or "kTableViewType" throws; the catch logs it and the window
			// background stays unchanged.
			JSONObject tableView = tabConf.getJSONObject("kTableView");
			if (tableView.getString("kTableViewType").equals("image")) {
				int actualOrientation = getResources().getConfiguration().orientation;

				String tableImage = null;
				if (AppGlobals.appConfig.isPortrait() && actualOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					tableImage = tableView.optString("kTableViewImageLandscape");
				} else {
					tableImage = tableView.optString("kTableViewImage");
				}

				if (UiUtils.isTruthy(tableImage)) {
					Bitmap bitmap = CacheManager.getBitmap(CacheManager.getFilePath(AppGlobals.appConfig.getAppKey(), tableImage));

					// If the image cannot be loaded, the existing window background is kept.
					if (bitmap != null) {
						BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
						backgroundDrawable.setDither(true);
						getWindow().setBackgroundDrawable(backgroundDrawable);
					}
				}
			} else {
				// The alpha is scaled to 0–255 as two hex digits, e.g. 0.5 gives 7F.
				String tableAlpha = String.format("%02X", (int) (tableView.getDouble("kTableViewColorAlpha") * 255));
				String tableColor = tableView.getString("kTableViewColor");
				// The '#' is dropped so the alpha digits can go in front; for example, alpha 1.0
				// and "#336699" give "FF336699".
				if (tableColor.charAt(0) == '#')
					tableColor = tableColor.substring(1);
				int hexBackgroundColor = UiUtils.parseColor(tableAlpha + tableColor);
				getWindow().setBackgroundDrawable(new ColorDrawable(hexBackgroundColor));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.logException(e);
		}
	}

	/**
	 * When false, the home area shows the bundled icon, or nothing in standalone packages.
	 */
	protected abstract boolean usesAppIcon();
	/**
	 * May return null; menu tinting then falls back to the first tab, and onConfigurationChanged
	 * skips the nav-bar reload.
	 */
	protected abstract String getTabKey();
}
