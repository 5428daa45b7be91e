/*
 * Runs the app's tabbed main screen: a pager of per-tab fragment stacks with a tab strip, a
 * slide-in settings panel, a splash screen and a player panel whose bottom margin is animated.
 * onCreate wires the views and listeners. The first onResume starts a background StartupTask that
 * reloads stale content, checks push support and registers beacon zones. Its result builds the
 * tabs through restoreTabs, hides the splash and offers the offline dump and the notification
 * prompt. Tab and fragment tags are written to the Bundle on save and read back in
 * onRestoreInstanceState, so restoreTabs can reattach fragments that survived recreation. A static
 * instance lets other classes reach the live activity.
 */
package com.evlalor.cashew.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.fragment.BaseTabFragment;
import com.evlalor.cashew.activity.fragment.CashewTabPageIndicator;
import com.evlalor.cashew.activity.fragment.CashewViewPager;
import com.evlalor.cashew.activity.fragment.ContainerFragment;
import com.evlalor.cashew.beacons.BeaconManager;
import com.evlalor.cashew.beacons.BeaconsService;
import com.evlalor.cashew.beacons.zone.ModalBeaconZone;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.data.dump.DumpAsyncTask;
import com.evlalor.cashew.data.dump.SyncAlarms;
import com.evlalor.cashew.data.dump.SyncJob;
import com.evlalor.cashew.forms.callstack.Call;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.forms.callstack.CallStackErrorsListActivity;
import com.evlalor.cashew.item.ItemOpener;
import com.evlalor.cashew.item.itemlist.ItemListFragment;
import com.evlalor.cashew.item.map.MapFragment;
import com.evlalor.cashew.item.player.PlayerActionListener;
import com.evlalor.cashew.item.player.PlayerController;
import com.evlalor.cashew.push.PushPreferences;
import com.evlalor.cashew.push.settings.SettingsFragment;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.AnimationHelper;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CashewActivity extends BaseAppActivity {
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
	 * after destruction.
	 */
	private static CashewActivity instance = null;

	private TabPagerAdapter tabPagerAdapter;
	private CashewViewPager viewPager;
	private CashewTabPageIndicator tabIndicator;
	private LinearLayout settingsContainer;
	private LinearLayout settingsPanel;
	private Handler handler;
	/**
	 * True after showPanel and false after any hide; onPanelToggled reads it to choose between a
	 * quick hide and a show.
	 */
	private boolean panelExpanded;
	private View playerView;
	private View playerBottomView;

	/**
	 * Set while the settings panel slides away, so a second hide during the 500 ms animation is
	 * ignored.
	 */
	private boolean settingsAnimating;

	/**
	 * Filled by onRestoreInstanceState and read by restoreTabs: one container fragment tag per
	 * tab, in tab order, matched by index against the configured tab names.
	 */
	public List<String> stackFragmentTags = null;
	/**
	 * Per-tab lists of page fragment tags, appended in the order their keys were saved, so entry i
	 * belongs to tab i.
	 */
	public List<ArrayList<String>> pageFragmentTags = new ArrayList<ArrayList<String>>();
	public List<ArrayList<String>> pageFragmentUrls = new ArrayList<ArrayList<String>>();
	/**
	 * -1 means no saved index, in which case restoreTabs selects the first tab.
	 */
	public int selectedTabIndex = -1;

	private SettingsFragment settingsFragment = null;
	private ProgressDialog progressDialog = null;

	private boolean startupTaskStarted = false;
	/**
	 * Limits the notification prompt to once per activity instance.
	 */
	private boolean notificationPromptShown = false;

	private MenuItem callStackErrorsItem = null;
	/** The tab fragment an activity started for a result answers to. */
	private BaseTabFragment resultFragment = null;

	public static CashewActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dead activity skips all setup, leaving instance and every view field unset.
		if (!AppUtils.isActivityAlive(this)) {
			return;
		}

		instance = this;
		setContentView(R.layout.app);

		// Created here on the main thread; the panel animations post their frames to it one at a
		// time.
		handler = new Handler();
		panelExpanded = false;
		playerView = findViewById(R.id.player);
		playerBottomView = playerView.findViewById(R.id.player_bottom);

		viewPager = (CashewViewPager)findViewById(R.id.cashew_pager);
		tabPagerAdapter = new TabPagerAdapter(this, viewPager);

		tabIndicator = (CashewTabPageIndicator)findViewById(R.id.indicator);
		tabIndicator.setViewPager(viewPager);

		// Reselecting the current tab scrolls its top fragment back to the top, but only when that
		// fragment is an item list.
		tabIndicator.setOnTabReselectedListener(new CashewTabPageIndicator.TabReselectListener() {
			@Override
			public void onTabReselected(int index) {
				TabStack stack = tabPagerAdapter.getTabAt(index);
				if (stack != null) {
					TabStackEntry entry = stack.peek();
                    if (entry != null) {
						BaseTabFragment fragment = entry.getFragment();
						if (fragment != null && fragment instanceof ItemListFragment) {
							((ItemListFragment)fragment).scrollToTop();
						}
					}
				}
			}
		});

		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int index) {
				TabStack stack = tabPagerAdapter.getTabAt(index);

				if (stack != null) {
					refreshNavBar();

					TabStackEntry entry = stack.peek();
					if (entry != null) {
						BaseTabFragment fragment = entry.getFragment();
						// Swiping between tabs is turned off while a map is the visible fragment
						// and turned back on for any other fragment.
						viewPager.setSwipeAllowed(!(fragment instanceof MapFragment));

						// Track screen
						AnalyticsTracker.sendScreen(stack.buildPath());
					}
				}

				// Runs even when no stack exists at index, so the options menu always follows the
				// visible page.
				tintOverflowButton(index);
			}

			@Override
			public void onPageScrollStateChanged(int index) { }
		});

		settingsContainer = (LinearLayout)findViewById(R.id.settings_container);
		settingsPanel = (LinearLayout)findViewById(R.id.settings);

		LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The bottom margin leaves room for the tab strip's height plus 20 dp.
		spLp.setMargins(UiUtils.dpToPx(20), 0, UiUtils.dpToPx(20), findViewById(R.id.indicator).getHeight() + UiUtils.dpToPx(20));
		settingsPanel.setLayoutParams(spLp);

		// Bring splash screen to top
		View splashScreen = findViewById(R.id.splashScreen);
		ViewParent splashScreenParent = splashScreen.getParent();
		if (splashScreenParent != null) {
			splashScreenParent.bringChildToFront(splashScreen);
		}

		// Show the custom splash screen if in standalone mode
		if (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone) {
			showSplashScreen();
		}

		// Hide the panel once the view is laid out
		ViewTreeObserver observer = playerView.getViewTreeObserver();
		if (observer != null) {
			// The listener removes itself after the first layout pass, so the panel is hidden once
			// with measured heights rather than on every layout.
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					hidePanelOnLayout();
					ViewTreeObserver observer = playerView.getViewTreeObserver();
					if (observer != null) {
						observer.removeGlobalOnLayoutListener(this);
					}
				}
			});
		}

		// Apply the nav bar style of the first tab
		if (AppGlobals.packageSettings.type != AppGlobals.PackageType.Standalone) {
			String[] apps = AppGlobals.appConfig.getTabNames();
			if (apps != null && apps.length > 0) {
				applyNavBarStyle(apps[0]);
			}
		}

		// Display progress dialog if this is the first launch
		if (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone) {
			// first_launch defaults to true and is set to false only after a successful startup,
			// so the dialog returns on each launch until one startup succeeds.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs.getBoolean("first_launch", true)) {
				progressDialog = DialogHelper.showProgressDialog(this, R.string.first_launch);
			}
		}
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Refresh the splash screen if need be
		if (AppGlobals.appConfig == null || AppGlobals.appConfig.isPortrait()) {
			View splashScreen = findViewById(R.id.splashScreen);
			// The splash image is re-chosen for the new orientation only while the splash is still
			// showing.
			if (splashScreen.getVisibility() == View.VISIBLE) {
				showSplashScreen();
			}
		}

		if (tabIndicator != null) {
			// Lets the tab strip rebuild its tabs after the configuration change.
			tabIndicator.notifyDataSetChanged();
		}
	}



	@Override
	public void onResume() {
		super.onResume();

		// Track screen
		TabPagerAdapter tabPager = getTabPagerAdapter();
		if (tabPager != null) {
			TabStack tab = tabPager.getCurrentTab();
			if (tab != null && tab.hasEntries())
				AnalyticsTracker.sendScreen(tab.buildPath());
		}

		hidePanelOnLayout();
		// A controller is created on each resume and destroyed only in onDestroy; its listener
		// routes every panel change through runOnUiThread.
		PlayerController.create(handler, playerView);
		PlayerController controller = PlayerController.getInstance();
		if (controller != null) {
			controller.setListener(new PlayerActionListener() {
				@Override
				public void onPlaybackStarted() {
					runOnUiThread(hidePanelRunnable);
				}

				@Override
				public void onPlaybackPaused() {
					runOnUiThread(hidePanelRunnable);
				}

				@Override
				public void onPlaybackProgress() { }

				@Override
				public void onPlayerClosed() {
					runOnUiThread(layoutHidePanelRunnable);
				}

				@Override
				public void onPlaybackCompleted() {
					runOnUiThread(hidePanelRunnable);
				}

				@Override
				public void onPanelToggled() {
					if (panelExpanded)
						runOnUiThread(quickHidePanelRunnable);
					else
						runOnUiThread(showPanelRunnable);
				}
			});
		}

		// Actually starts the task only on the first resume; later resumes reuse the loaded state.
		startStartupTask();

		BeaconManager bm = BeaconsService.beaconManager;
		if (bm != null) {
			// The string "-1" is the key this activity uses for its beacon zones everywhere: made
			// current here, zones removed in onPause, cleared in onDestroy and repopulated by the
			// startup task.
			bm.setCurrentApp("-1");
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		PlayerController controller = PlayerController.getInstance();
		if (controller != null) {
			// Playback stops whenever the activity leaves the foreground.
			controller.stopPlayback();
		}

		BeaconManager bm = BeaconsService.beaconManager;
		if (bm != null) {
			bm.removeAppZones("-1");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		BeaconManager bm = BeaconsService.beaconManager;
		if (bm != null) {
			bm.clearApp("-1");
		}

		instance = null;
		if (tabPagerAdapter != null) {
			tabPagerAdapter.clearTabs();
			tabPagerAdapter = null;
		}

		ItemOpener.clearHandlers();
		PlayerController.destroy();

		hidePanelRunnable = null;
		showPanelRunnable = null;
		quickHidePanelRunnable = null;
		layoutHidePanelRunnable = null;

		// In standalone mode the global config and data manager are cleared along with the
		// activity; other package types keep them.
		if (AppGlobals.packageSettings != null && AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone) {
			AppGlobals.clearConfig();
			DataManager.clear();
		}

		AppUtils.releaseViewListeners(findViewById(R.id.root_view));

		System.gc();
	}



	@Override
	public void onBackPressed() {
		// Back first closes an open settings panel (Honeycomb and later), then releases the
		// current tab's top entry, and leaves the activity with RESULT_CANCELED only when there is
		// no adapter, current tab or top entry.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && settingsContainer.getVisibility() == View.VISIBLE) {
			hideSettings();
		} else if (tabPagerAdapter == null || tabPagerAdapter.getCurrentTab() == null || tabPagerAdapter.getCurrentTab().peek() == null) {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		} else {
			tabPagerAdapter.getCurrentTab().peek().releaseFragment();
		}
	}



	@SuppressLint("NewApi")
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Save selected tab index
		bundle.putInt("tabIndex", viewPager.getCurrentItem());

		// Save tab tags
		bundle.putStringArrayList("CashewStackFragmentTags", tabPagerAdapter.getTags());

		// Save all Fragment tags that need to be restored later
		ArrayList<String> pageKeys = new ArrayList<String>();
		ArrayList<String> pageUrlKeys = new ArrayList<String>();
		// Keys embed each tab id; for example a tab id "news" gives "tabPageFragmentTagsKey_news"
		// and "tabPageFragmentUrlsKey_news". The key lists saved below keep tab order so the
		// restore can rebuild lists by index.
		for (int i = 0; i < tabPagerAdapter.getCount(); i++) {
			TabStack stack = tabPagerAdapter.getTabAt(i);
			String key = "tabPageFragmentTagsKey_" + stack.getTabId();
			bundle.putStringArrayList(key, stack.getTags());
			pageKeys.add(key);

			String urlKey = "tabPageFragmentUrlsKey_" + stack.getTabId();
			bundle.putStringArrayList(urlKey, stack.getTabIds());
			pageUrlKeys.add(urlKey);
		}

		// Save the arrays of page fragment tags
		bundle.putStringArrayList("PageFragmentTagsKeys", pageKeys);
		bundle.putStringArrayList("PageFragmentUrlsKeys", pageUrlKeys);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore tab index
		if (savedInstanceState != null) {
			// Runs after onCreate and before onResume starts the startup task, so these fields are
			// set by the time restoreTabs runs from that task's result.
			selectedTabIndex = savedInstanceState.getInt("tabIndex");

			// Restore fragment tags
			stackFragmentTags = savedInstanceState.getStringArrayList("CashewStackFragmentTags");

			// Restore page fragment tags
			ArrayList<String> pageKeys = savedInstanceState.getStringArrayList("PageFragmentTagsKeys");
			// The key lists are read without a null check, so any bundle arriving here is expected
			// to have been written by onSaveInstanceState above.
			for (String key : pageKeys) {
				pageFragmentTags.add(savedInstanceState.getStringArrayList(key));
			}

			ArrayList<String> pageUrlKeys = savedInstanceState.getStringArrayList("PageFragmentUrlsKeys");
			for (String key : pageUrlKeys) {
				pageFragmentUrls.add(savedInstanceState.getStringArrayList(key));
			}
		}

		super.onRestoreInstanceState(savedInstanceState);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids: 100 notifications, 101 settings toggle, 102 call stack errors, 103 sync
		// summary; the order values place the sync summary before the errors item and settings
		// last.
		menu.add(0, 100, 100, R.string.menu_notifications);
		if (AppGlobals.appConfig != null && AppGlobals.appConfig.hasForms()) {
			menu.add(0, 103, 101, R.string.menu_sync_summary);
			callStackErrorsItem = menu.add(0, 102, 102, R.string.menu_callstack_errors);
		}
		// The settings item reads "close" while the panel is open; showSettings and hideSettings
		// invalidate the menu so this title is rebuilt.
		if (settingsContainer != null)
			menu.add(0, 101, 103, settingsContainer.getVisibility() == View.VISIBLE ? R.string.action_close : R.string.settings);

		return true;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retVal = super.onPrepareOptionsMenu(menu);

        // Disable the call stack errors item if there are no errors
        if (callStackErrorsItem != null) {
			if (AppGlobals.appConfig != null && AppGlobals.appConfig.hasForms()) {
				CallStack callStack = CallStack.getInstance();
				if (callStack != null) {
					List<Call> errorCalls = callStack.getErrorCalls(AppGlobals.appConfig.getAppKey());
					callStackErrorsItem.setVisible(AppGlobals.appConfig.hasForms());
					// Enabled only while settings are hidden and the call stack holds at least one
					// failed call for this app key.
					callStackErrorsItem.setEnabled(settingsContainer.getVisibility() != View.VISIBLE && errorCalls.size() > 0);
				} else {
					callStackErrorsItem.setVisible(false);
					callStackErrorsItem.setEnabled(false);
				}
			} else {
				callStackErrorsItem.setVisible(false);
				callStackErrorsItem.setEnabled(false);
			}
        }

        return retVal;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets the first chance; returning false for an unknown id leaves the item
		// to the system.
		if (!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case 100:
					Intent notificationsIntent = new Intent(this, NotificationsListActivity.class);
					notificationsIntent.putExtra("tabKey", getTabKey());
					startActivity(notificationsIntent);
					break;
				case 101:
					if (settingsContainer.getVisibility() == View.VISIBLE) {
						hideSettings();
					} else {
						showSettings();
					}
					break;
				case 102:
					Intent errorsIntent = new Intent(this, CallStackErrorsListActivity.class);
					errorsIntent.putExtra("kwTabKey", tabPagerAdapter.getCurrentTab().getTabId());
					startActivity(errorsIntent);
					break;
				case 103:
					Intent summaryIntent = new Intent(this, SyncSummaryActivity.class);
					summaryIntent.putExtra("tabKey", getTabKey());
					startActivity(summaryIntent);
					break;
				case android.R.id.home:
					onBackPressed();
					break;
				default:
					return false;
			}
		}

		return true;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		resultFragment = topFragment();
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forward the call to the tab's fragment that was on top when the activity was started,
		// though another one (a form's confirmation item) may have been pushed over it since.
		BaseTabFragment fragment = (resultFragment != null) ? resultFragment : topFragment();
		// Cleared after use, so a later result with no recorded start goes to whichever fragment
		// is then on top.
		resultFragment = null;
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** The top fragment of the current tab; fragments in other tabs never receive results. */
	private BaseTabFragment topFragment() {
		TabPagerAdapter tabPager = getTabPagerAdapter();
		if (tabPager != null) {
			TabStack tab = tabPager.getCurrentTab();
			if (tab != null) {
				TabStackEntry topEntry = tab.peek();
				if (topEntry != null) {
					return topEntry.getFragment();
				}
			}
		}
		return null;
	}



	public TabPagerAdapter getTabPagerAdapter() {
		return tabPagerAdapter;
	}

	public CashewViewPager getViewPager() {
		return viewPager;
	}

	/**
	 * Called by TabStack after a push or pop: restyles the nav bar and home icon, and gives the
	 * current tab's new top fragment its options menu.
	 */
	public void updateNavigation() {
		refreshNavBar();
		tintOverflowButton(viewPager.getCurrentItem());
		supportInvalidateOptionsMenu();
	}

	/**
	 * The tab strip, which hides and shows the navigation (tabs and action bar).
	 */
	public CashewTabPageIndicator getTabController() {
		return tabIndicator;
	}

	@Override
	protected String getTabKey() {
		// Null when no tab is current, for example before restoreTabs has run.
		TabStack tabStack = tabPagerAdapter.getCurrentTab();

		return tabStack != null ? tabStack.getTabId() : null;
	}

	@Override
	protected boolean usesAppIcon() {
		// True when the current tab holds more than one entry, meaning there is something to go
		// back to; the count check comes first so getCurrentTab isn't asked when no tabs exist.
		return tabPagerAdapter.getCount() > 0 && tabPagerAdapter.getCurrentTab().getEntryCount() > 1;
	}



	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startStartupTask() {
		// The flag starts the task once per activity instance, although onResume calls this on
		// every resume.
		if (startupTaskStarted == false) {
			startupTaskStarted = true;
			AppUtils.executeTask(new StartupTask());
		}
	}

	private void showNotificationPermissionDialog() {
		final String appId = AppGlobals.appConfig.getAppKey();
		final Context context = getApplicationContext();

		// Asks only when no push choice is stored for this app and this instance hasn't prompted
		// yet; either button stores the answer off the UI thread, yes as allowed and no as
		// refused, and the dialog can't be cancelled without choosing.
		if (!PushPreferences.hasApp(appId) && !notificationPromptShown) {
			DialogInterface.OnClickListener notificationListener = new DialogInterface.OnClickListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onClick(DialogInterface dialog, int whichButton) {
					final boolean allow = (whichButton == DialogInterface.BUTTON_POSITIVE);
					AppUtils.executeTask(new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							PushPreferences.setPush(context, appId, allow);
							return null;
						}
					});
				}
			};

			new AlertDialog.Builder(this)
				.setMessage(R.string.allow_notifications)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, notificationListener)
				.setNegativeButton(R.string.no, notificationListener)
				.show();

			notificationPromptShown = true;
		}
	}

	public void restoreTabs() {
		// Builds tabs only when none exist, one per configured tab name. Saved tags are reused
		// only when all three saved lists match the tab count; otherwise every tab starts fresh
		// with a null fragment and null tag lists.
		if (tabPagerAdapter != null && tabPagerAdapter.getCount() <= 0) {
			String[] tabIds = AppGlobals.appConfig.getTabNames();
			boolean areArraysValid = (stackFragmentTags != null && pageFragmentTags != null && pageFragmentUrls != null &&
									  tabIds.length == stackFragmentTags.size() &&
									  tabIds.length == pageFragmentTags.size() &&
									  tabIds.length == pageFragmentUrls.size());

			for (int i = 0; i < tabIds.length; i++) {
				List<String> tags = null;
				List<String> urls = null;
				String appId = tabIds[i];

				ContainerFragment restoredFragment = null;
				if (areArraysValid) {
					String mainTag = stackFragmentTags.get(i);
					if (mainTag != null) {
						// Reattaches the container fragment the FragmentManager kept across
						// recreation, found by the tag saved for tab i.
						restoredFragment = (ContainerFragment)getSupportFragmentManager().findFragmentByTag(mainTag);
						tags = pageFragmentTags.get(i);
						urls = pageFragmentUrls.get(i);
					}
				}

				tabPagerAdapter.addTab(this, appId, restoredFragment, urls, tags);
			}
			tabPagerAdapter.notifyDataSetChanged();

			tabIndicator.notifyDataSetChanged();
			if (selectedTabIndex != -1)
				viewPager.setCurrentItem(selectedTabIndex);
			else
				viewPager.setCurrentItem(0);

			tintOverflowButton(viewPager.getCurrentItem());

			refreshNavBar();

			TabStack tab = tabPagerAdapter.getCurrentTab();
			if (tab != null) {
				AnalyticsTracker.sendScreen(tab.buildPath());
			}
		}
	}

	private void tintOverflowButton(int activeTabIndex) {
		// Enables the options menu only on the active tab's stack; with three tabs and index 1,
		// tabs 0 and 2 are disabled.
		int count = tabPagerAdapter.getCount();
		for (int i = 0; i < count; i++) {
			TabStack tab = tabPagerAdapter.getTabAt(i);
			tab.setOptionsMenuEnabled(i == activeTabIndex);
		}
	}



	private void showSettings() {
		// A new SettingsFragment is added each time the panel opens; hideSettings removes it when
		// the slide-out ends.
		if (settingsContainer.getVisibility() != View.VISIBLE) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			settingsFragment = new SettingsFragment();
			ft.add(R.id.settings, settingsFragment);
			ft.commit();

			settingsContainer.setVisibility(View.VISIBLE);

			// While the panel is unmeasured (height 0) the slide starts one screen dimension away
			// instead of one panel height.
			AnimationHelper.slideWithOvershoot(findViewById(R.id.settings), 0, 0,
											   settingsPanel.getHeight() != 0 ? -settingsPanel.getHeight() : -UiUtils.getScreenDimension(this),
											   0, 500, null);

			supportInvalidateOptionsMenu();
		}
	}

	private void hideSettings() {
		// The fragment is removed, the container hidden and the menu refreshed only after the 500
		// ms slide-out ends.
		if (settingsAnimating == false) {
			settingsAnimating = true;
			if (settingsContainer.getVisibility() == View.VISIBLE) {
				AnimationHelper.slideWithOvershoot(findViewById(R.id.settings), 0, 0, 0,
												   settingsPanel.getHeight() != 0 ? -settingsPanel.getHeight() : -UiUtils.getScreenDimension(this),
												   500, new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }

					@Override
					public void onAnimationRepeat(Animation animation) { }

					@Override
					public void onAnimationEnd(Animation animation) {
						FragmentManager fm = getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.remove(settingsFragment);
						ft.commit();
						settingsFragment = null;

						settingsContainer.setVisibility(View.GONE);

						ActivityCompat.invalidateOptionsMenu(CashewActivity.this);

						settingsAnimating = false;
					}
				});
			}
		}
	}

	private void showSplashScreen() {
		// Refresh the home icon
		refreshHomeIcon();

		// Figure out which image to use
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String imgPath;
		int orientation = getResources().getConfiguration().orientation;
		// The landscape image is used only when the orientation preference is set and the device
		// is landscape; otherwise the portrait path applies, and when no path is stored the
		// bundled splash drawable is shown.
		if (prefs.getBoolean("orientation", false) && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			imgPath = prefs.getString("splashscreen_landscape", "");
		} else {
			imgPath = prefs.getString("splashscreen_portrait", "");
		}

		// Set the image
		ImageView imageView = (ImageView)findViewById(R.id.splashScreen);
		if (!imgPath.equals("")) {
			Bitmap image = CacheManager.getBitmap(CacheManager.getFilePath(AppGlobals.packageSettings.appId, imgPath));
			imageView.setImageBitmap(image);
		} else {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.splashscreen));
		}
		Drawable imageDrawable = imageView.getDrawable();
		imageDrawable.setDither(true);
		imageView.setVisibility(View.VISIBLE);
	}

	private void hideSplashScreen() {
		final ImageView splash = (ImageView)findViewById(R.id.splashScreen);
		// Only a splash that is still visible fades out; when the fade ends the bitmap is released
		// and the home icon refreshed.
		if (splash.getVisibility() != View.GONE) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_fadeout);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation) {
					splash.setVisibility(View.GONE);
					splash.setImageBitmap(null);
					refreshHomeIcon();
				}
			});
			splash.startAnimation(anim);
		}
	}

	/**
	 * Each runnable wraps one panel move so the player listener can hand it to runOnUiThread.
	 */
	private Runnable hidePanelRunnable = new Runnable() {
		@Override
		public void run() {
			hidePanel();
		}
	};

	private Runnable showPanelRunnable = new Runnable() {
		@Override
		public void run() {
			showPanel();
		}
	};

	private Runnable quickHidePanelRunnable = new Runnable() {
		@Override
		public void run() {
			quickHidePanel();
		}
	};

	private Runnable layoutHidePanelRunnable = new Runnable() {
		@Override
		public void run() {
			hidePanelOnLayout();
		}
	};

	// Each frame moves the current bottom margin a step toward the target
	public void hidePanel() {
		// Targets minus the bottom view's height, so the top part of the player stays visible;
		// uses a decelerating curve.
		panelExpanded = false;
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)playerView.getLayoutParams();
		final DecelerateInterpolator interpolator = new DecelerateInterpolator();
		final long startTime = System.currentTimeMillis();
		final float duration = 500;
		final float toMargin = -playerBottomView.getHeight();

		if (params.bottomMargin >= toMargin)
			return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				// fromMargin is re-read every frame, so time is the share of the remaining
				// distance covered in this frame, not of the whole path.
				float time = interpolator.getInterpolation((float)(currentTime - startTime) / duration);
				float fromMargin = params.bottomMargin;
				int newMargin = Math.round(time * (toMargin - fromMargin) + fromMargin);
				int margin = newMargin <= toMargin ? newMargin : Math.round(toMargin);
				params.setMargins(0, 0, 0, margin);
				playerView.setLayoutParams(params);

				// Frames keep being posted until 500 ms have passed; the clamp above keeps the
				// margin from passing the target.
				if ((currentTime - startTime) < duration) {
					handler.post(this);
				}
			}
		});
	}

	public void showPanel() {
		// Raises the panel to margin 0 so the whole player shows; it returns at once when the
		// margin is already 0 or higher.
		panelExpanded = true;
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)playerView.getLayoutParams();
		final DecelerateInterpolator interpolator = new DecelerateInterpolator();
		final long startTime = System.currentTimeMillis();
		final float duration = 500;
		final float toMargin = 0.0f;

		if (params.bottomMargin >= toMargin)
			return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				float time = interpolator.getInterpolation((float)(currentTime - startTime) / duration);
				float fromMargin = params.bottomMargin;
				int newMargin = Math.round(time * (toMargin - fromMargin) + fromMargin);
				int margin = newMargin <= toMargin ? newMargin : Math.round(toMargin);
				params.setMargins(0, 0, 0, margin);
				playerView.setLayoutParams(params);

				if ((currentTime - startTime) < duration) {
					handler.post(this);
				}
			}
		});
	}

	private void quickHidePanel() {
		// Same target as hidePanel but with an accelerating curve; used when an expanded panel is
		// toggled closed, and it returns when the margin is already at or below the target.
		panelExpanded = false;
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)playerView.getLayoutParams();
		final AccelerateInterpolator interpolator = new AccelerateInterpolator();
		final long startTime = System.currentTimeMillis();
		final float duration = 500;
		final float toMargin = -playerBottomView.getHeight();

		if (params.bottomMargin <= toMargin)
			return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				float time = interpolator.getInterpolation((float)(currentTime - startTime) / duration);
				float fromMargin = params.bottomMargin;
				// Example: bottom view 100 px high, current margin 0, 250 ms in: the accelerating
				// curve maps 0.5 to 0.25, so newMargin = round(0.25 * (-100 - 0) + 0) = -25.
				int newMargin = Math.round(time * (toMargin - fromMargin) + fromMargin);
				// The test is >= here because the margin falls toward a negative target; anything
				// below it is held at the target.
				int margin = newMargin >= toMargin ? newMargin : Math.round(toMargin);
				params.setMargins(0, 0, 0, margin);
				playerView.setLayoutParams(params);

				if ((currentTime - startTime) < duration) {
					handler.post(this);
				}
			}
		});
	}

	private void hidePanelOnLayout() {
		// Pushes the whole player off screen, using the full player height instead of only its
		// bottom part; runs after the first layout, on resume and when the player closes.
		panelExpanded = false;
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)playerView.getLayoutParams();
		final AccelerateInterpolator interpolator = new AccelerateInterpolator();
		final long startTime = System.currentTimeMillis();
		final float duration = 500;
		final float toMargin = -playerView.getHeight();
		
		if (params.bottomMargin <= toMargin)
			return;
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The target is re-read every frame, so a player whose height changes
				// mid-animation still ends fully hidden.
				float tempToMargin = -playerView.getHeight();
				long currentTime = System.currentTimeMillis();
				float time = interpolator.getInterpolation((float)(currentTime - startTime) / duration);
				float fromMargin = params.bottomMargin;
				int newMargin = Math.round(time * (tempToMargin - fromMargin) + fromMargin);
				int margin = newMargin >= tempToMargin ? newMargin : Math.round(tempToMargin);
				params.setMargins(0, 0, 0, margin);
				playerView.setLayoutParams(params);
				
				if ((currentTime - startTime) < duration) {
					handler.post(this);
				}
			}
		});
	}

	private boolean isSyncStale() {
		// Stale when no update is recorded (-1), when the last update is over 20 minutes old (20 *
		// 60 * 1000 = 1,200,000 ms), or when the config isn't loaded.
		return AppGlobals.lastUpdate == -1 || ((System.currentTimeMillis() - AppGlobals.lastUpdate) > 20 * 60 * 1000) || !AppGlobals.isConfigLoaded();
	}



	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void offerOfflineDump() {
		// Check if user wants to perform full dump and confirm
		if (AppGlobals.appConfig.isOffline() == true && DataManager.isOnline(this) == true &&
			(DumpAsyncTask.running == false || DumpAsyncTask.instance == null || DumpAsyncTask.instance.hasCachedApp(AppGlobals.appConfig.getAppKey()) == false)) {
			// The dump check runs in the background, and a CacheException is treated as true; the
			// confirmation dialog is shown only when the result is false.
			AppUtils.executeTask(new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean userCancelled = false;
					try {
						userCancelled = DataManager.isDumpAvailable(AppGlobals.appConfig.getAppKey(), DataManager.getStorage());
					} catch (CacheException e) {
						userCancelled = true;
					}
					return userCancelled;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result == false) {
						new AlertDialog.Builder(CashewActivity.this)
							.setTitle(R.string.offline_mode)
							.setMessage(R.string.offline_dump_launch)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								@TargetApi(Build.VERSION_CODES.HONEYCOMB)
								public void onClick(DialogInterface dialog, int whichButton) {
									// Offline dump already running?
									if (DumpAsyncTask.running == true && DumpAsyncTask.instance != null) {
										// A running dump that lacks this app gets the app added
										// through setStatus, so no second dump starts.
										if (DumpAsyncTask.instance.hasCachedApp(AppGlobals.appConfig.getAppKey()) == true) {
											// Inform the user that the dump is already running
											Toast.makeText(CashewActivity.this, R.string.offline_dump_already_running, Toast.LENGTH_LONG).show();
										} else {
											// Add the app to the running dump
											DumpAsyncTask.instance.setStatus(AppGlobals.appConfig.getAppKey());
											Toast.makeText(CashewActivity.this, R.string.offline_dump_started, Toast.LENGTH_LONG).show();
										}
									} else {
										// User confirmed launching the dump
										SyncJob job = new SyncJob(getApplicationContext(), null, AppGlobals.appConfig.getAppKey());
										// With no dump running, a new SyncJob for this app key
										// starts a fresh DumpAsyncTask.
										new DumpAsyncTask(job).start();
										// Inform the user that the dump was started
										Toast.makeText(CashewActivity.this, R.string.offline_dump_started, Toast.LENGTH_LONG).show();
									}
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							})
							.show();
					}
				}
			});
		}
		
		// The sync alarm is set on every call, whether or not a dump is offered, from the app's
		// synchro setting.
		String appId = AppGlobals.appConfig.getAppKey();
		SyncAlarms.setSyncAlarm(getApplicationContext(), appId, AppGlobals.appConfig.isSynchro());
	}



	private class StartupTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Cleared when the push checks throw; handleStartupResult then skips the notification
		 * prompt.
		 */
		private boolean playServicesAvailable = true;

		@Override
		protected Integer doInBackground(Void... params) {
			return runStartupChecks(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleStartupResult(result);
		}

		protected Integer runStartupChecks(Void... params) {
			Context context = getApplicationContext();
			boolean isConnected = DataManager.isOnline(context);
			// Standalone packages load by their package app id, other types by the configured app
			// key.
			String packageName = AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone ? AppGlobals.packageSettings.appId : AppGlobals.appConfig.getAppKey();

			// Check if data needs to be reloaded
			if (isSyncStale() || AppGlobals.appConfig == null) {
				// Load general metadata
				int statusRes = ContentLoader.resolveStatus(CashewActivity.this, isConnected);
				// Each loader returns -1 on success; any other value stops the chain and becomes
				// the task's result, which is shown as an error dialog.
				if (statusRes != -1)
					return statusRes;

				// Load resources
				statusRes = ContentLoader.loadResources(CashewActivity.this);
				if (statusRes != -1)
					return statusRes;

				// Load app content
				statusRes = ContentLoader.loadApp(CashewActivity.this, packageName, false, true);
				if (statusRes != -1)
					return statusRes;
			}

			// Check push notification support
			try {
				// checkDevice and checkManifest throw UnsupportedOperationException when push
				// can't work on this device or manifest; the exception is caught and recorded in
				// the flag.
				com.google.android.gcm.GCMRegistrar.checkDevice(context);
				com.google.android.gcm.GCMRegistrar.checkManifest(context);
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
				playServicesAvailable = false;
			}

			// Standalone apps register with their own sender id if needed
			if (AppGlobals.packageSettings.type == AppGlobals.PackageType.Standalone && playServicesAvailable && !com.google.android.gcm.GCMRegistrar.isRegistered(context)) {
				// Registration runs only for standalone packages that aren't registered yet, with
				// their own sender id.
				com.google.android.gcm.GCMRegistrar.register(getApplicationContext(), new String[] { AppGlobals.packageSettings.gcmSenderId });
			}

			// Register beacon zones
			if (AppGlobals.appConfig != null && BeaconsService.beaconManager != null) {
				List<ModalBeaconZone> beaconZones = AppGlobals.appConfig.getBeaconTriggers();
				// Zones under "-1" are cleared first, so a repeated startup doesn't register the
				// same zones twice.
				BeaconsService.beaconManager.clearApp("-1");
				for (ModalBeaconZone beaconZone : beaconZones) {
					BeaconsService.beaconManager.addAppZone("-1", beaconZone);
				}
			}

			return -1;
		}

		protected void handleStartupResult(final Integer result) {
			// Make sure the activity is still alive
			if (!AppUtils.isActivityAlive(CashewActivity.this))
				return;

			// Close the progress dialog
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Display any error messages if need be
			if (result != -1) {
				ResponseHelper.showErrorDialog(CashewActivity.this, result, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// The error code becomes the activity result before finishing, so the
						// caller can see why the activity closed.
						setResult(result);
						finish();
					}
				});
			} else {
				// Do not display progress dialog on future launches
				PreferenceManager.getDefaultSharedPreferences(CashewActivity.this).edit().putBoolean("first_launch", false).apply();

				if (AppGlobals.appConfig == null) {
					// A successful run that still has no config leaves nothing to show, so the
					// activity finishes.
					finish();
				} else {
					// Lock the screen orientation if needed
					if (AppGlobals.appConfig.isPortrait()) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}

					// The activity may have been finished in the meantime, so check again
					if (AppUtils.isActivityAlive(CashewActivity.this)) {
						// Restore tabs
						restoreTabs();
						// Hide the splash screen
						hideSplashScreen();
						// Offer to dump the data
						offerOfflineDump();
						// Offer to register for notifications
						if (playServicesAvailable) {
							showNotificationPermissionDialog();
						}
					}
				}
			}
		}
	}
}
