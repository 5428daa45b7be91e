/*
 * Shows form synchronisation statistics in a ViewPager backed by FormStatsPagerAdapter, under a
 * PagerTabStrip coloured with the launcher colours, with the last sync date hidden. Up and back
 * share one rule: while more than one entry is on the fragment back stack they pop a single entry,
 * and otherwise they finish the activity.
 */
package com.evlalor.cashew.launcher;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.forms.stats.FormStatsPagerAdapter;
import com.evlalor.cashew.tool.AppUtils;

/**
 * View containing stats of forms.
 */
public class LauncherSyncSummaryActivity extends AbstractLauncherActivity {

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup stops here when AppUtils.isActivityAlive reports false.
        if (!AppUtils.isActivityAlive(this)) {
            return;
        }
        setContentView(R.layout.form_stats_activity);
        android.support.v7.app.ActionBar bar = getSupportActionBar();
        bar.setIcon(R.drawable.ic_actionbar);
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        bar.setNavigationMode(0);

        PagerTabStrip titleStrip = (PagerTabStrip) findViewById(R.id.pager_header);
        int primary = getResources().getColor(R.color.launcher_brand_color);
        int secondary = getResources().getColor(R.color.launcher_tab_indicator_background);
        int title = getResources().getColor(R.color.launcher_tab_indicator_title);

        // Tab strip colours: secondary for the background, title for the text, and primary for the
        // indicator and full-width underline.
        titleStrip.setBackgroundColor(secondary);
        titleStrip.setTextColor(title);
        titleStrip.setTabIndicatorColor(primary);
        titleStrip.setDrawFullUnderline(true);

        // Set adapters.
        ViewPager formStatsPager = ((ViewPager) findViewById(R.id.view_pager));
        // The adapter uses the application context and the support fragment manager, whose back
        // stack the Up and back handlers below inspect.
        formStatsPager.setAdapter(new FormStatsPagerAdapter(getApplicationContext(), getSupportFragmentManager()));
        
        // Hide the last synchronisation date.
        findViewById(R.id.last_sync_date).setVisibility(View.GONE);
    }

    // Options menu -----------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            FragmentManager fm = getSupportFragmentManager();
            // With one entry or none, Up finishes the activity and returns without passing the
            // item to the superclass; otherwise it pops one entry and then lets the superclass
            // handle the item.
            if (fm.getBackStackEntryCount() <= 1) {
                finish();
                return handled;
            }
            fm.popBackStack();
        }
        handled = super.onOptionsItemSelected(item);
	    return handled;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Same threshold as Up, so back never pops the last remaining entry and finishes instead.
        if (fm.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            fm.popBackStack();
        }
    }
}
