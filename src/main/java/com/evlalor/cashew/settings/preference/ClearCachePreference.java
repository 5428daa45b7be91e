/*
 * Provides a settings row whose title shows the cache size for the current app key. Clicking it
 * clears that cache, reloads the app in the background to fill the cache again, and then refreshes
 * the title. updateSummary first runs from the SettingsPreference constructor and runs again after
 * each reload.
 */
package com.evlalor.cashew.settings.preference;

import android.os.AsyncTask;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.ContentLoader;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.push.settings.SettingsFragment;
import com.evlalor.cashew.tool.AppUtils;

public class ClearCachePreference extends SettingsPreference {

    public ClearCachePreference(SettingsFragment fragment) {
        super(fragment);
        // The summary text stays fixed, while the changing size goes into the title through
        // updateSummary.
        setSummary(R.string.settings_general_clearcache_summary);
    }

    @Override
    protected void onClick() {
        super.onClick();

        // get base url
        String url = AppGlobals.appConfig.getAppKey();

        // clear url cache
        CacheManager.clearCache(getFragmentActivity(), url, new CacheManager.ClearCallback() {
            @Override
            public void onComplete() {
                // reload content, then update preference title
                AppUtils.executeTask(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // load app to re-cache content
                        ContentLoader.loadApp(getFragmentActivity(), AppGlobals.appConfig.getAppKey(), false, true);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // This runs after the reload, so the title includes the newly cached
                        // content.
                        updateSummary();
                    }
                });
            }
        });
    }

    @Override
    public void updateSummary() {
        // get size of cache
        String url = AppGlobals.appConfig.getAppKey();
        long size = CacheManager.getSize(url);

        // convert to MB w/ 1 decimal place
        float size_float = size / 1024f / 1024f;
        size_float = Math.round(size_float * 10) / (float) 10;
        // The string resource must contain one format placeholder that accepts a float.
        String summary = String.format(getContext().getString(R.string.settings_general_clearcache), size_float);
        setTitle(summary);
    }

}
