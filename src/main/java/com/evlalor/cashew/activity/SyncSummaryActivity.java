/*
 * Shows form statistics in a tabbed pager with a label giving the last sync date. The tab strip
 * and date label take their colors from the tab bar config, with defaults when keys are missing.
 * The date label appears only for apps that are offline-capable or synchronised, and shows an
 * "unknown" text when no sync is recorded.
 */
package com.evlalor.cashew.activity;

import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.forms.stats.FormStatsPagerAdapter;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SyncSummaryActivity extends BaseAppActivity {

	private String tabKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops setup when the base onCreate has finished the activity.
		if (!AppUtils.isActivityAlive(this))
			return;
		
    	tabKey = getIntent().getStringExtra("tabKey");
    	
    	setContentView(R.layout.form_stats_activity);
    	// Nav bar and window background are styled right after the layout is set, before the views
    	// are looked up.
    	refreshNavBar();
    	applyTableViewStyle(tabKey);

    	TextView lastSyncDate = (TextView)findViewById(R.id.last_sync_date);
    	
		if (AppGlobals.appConfig != null) {
			
			JSONObject tabConfig = AppGlobals.appConfig.getTabBar(tabKey);
			if (tabConfig != null) {
				// Defaults apply per key: "#C8C8C8" for the background and "#CDCDCD" for the text.
				int tabColor = UiUtils.parseColor(tabConfig.optString("kTabBarBackgroundColor", "#C8C8C8"));
				int tabFontColor = UiUtils.parseColor(tabConfig.optString("kTabBarForegroundColor", "#CDCDCD"));
				
				PagerTabStrip strip = (PagerTabStrip)findViewById(R.id.pager_header);
				strip.setBackgroundColor(tabColor);
				strip.setTextColor(tabFontColor);
				// The indicator uses the text color so it stands out against the strip background.
				strip.setTabIndicatorColor(tabFontColor);
				strip.setDrawFullUnderline(true);
				
				lastSyncDate.setBackgroundColor(tabColor);
				lastSyncDate.setTextColor(tabFontColor);
			}
			
		}
		
		((ViewPager)findViewById(R.id.view_pager)).setAdapter(new FormStatsPagerAdapter(getApplicationContext(), getSupportFragmentManager()));
		
		// Without an app config, the date label is hidden.
		if (AppGlobals.appConfig == null || (!AppGlobals.appConfig.isOffline() && !AppGlobals.appConfig.isSynchro()))
			lastSyncDate.setVisibility(View.GONE);
		else {
			// The date is formatted with the default locale's short date and time pattern.
			Date d = DataManager.getLastSyncDate(AppGlobals.appConfig.getAppKey());
			// An app never synced shows the "unknown" text instead.
			lastSyncDate.setText(getString(R.string.form_stats_last_sync_date, (d == null ? getString(R.string.form_stats_last_sync_date_unknown) : SimpleDateFormat.getInstance().format(d))));
		}
	}
	
	@Override
	public String getTabKey() {
		return tabKey;
	};

	@Override
	protected boolean usesAppIcon() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home: {
				onBackPressed();
				result = true;
				break;
			}
			default:
				// Unhandled items return false so other handlers can take them.
				result = false;
				break;
		}
		
		return result;
	}

}
