/*
 * Base class for tab page fragments. It keeps the tab key and URL across fragment recreation
 * through the saved-state bundle. It offers two removal paths, and each one runs the
 * onBeforeRemove hook, pops this page from its tab in the hosting activity's pager adapter and
 * then drops the root view. It also styles the root view from the tab's configuration, with either
 * a cached bitmap or a colour plus alpha, so view must be set before loadTableView has any effect.
 */
package com.evlalor.cashew.activity.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.tool.AnimationHelper;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTabFragment extends Fragment {

    /**
     * Key of this page's tab in both the app config and the pager adapter; it is saved under
     * "tabKey" so those lookups still work after recreation.
     */
    protected String tabKey;
    protected String url;
    /**
     * Root view that is styled and animated here; it is set to null once the page is removed,
     * after which loadTableView does nothing.
     */
    protected View view;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a recreated fragment receives a bundle; on first creation the fields keep whatever
        // values they already hold.
        if (savedInstanceState != null) {
            tabKey = savedInstanceState.getString("tabKey");
            url = savedInstanceState.getString("url");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // These keys must match the ones read back in onCreate, or the restored fields come back
        // null.
        outState.putString("tabKey", tabKey);
        outState.putString("url", url);
        super.onSaveInstanceState(outState);
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public boolean isTabSwitchAllowed() {
        return true;
    }

    /** Runs a 500 ms animation on the root view. */
    public void fadeOutView() {
        AnimationHelper.fadeView(view, 0, 1, 500, null);
    }

    /**
     * Uses pop, unlike remove's popNoFinish, and leaves the adapter alone when the host is not a
     * CashewActivity; the view is released either way.
     */
    public void dismiss() {
        onBeforeRemove();
        if (isHostedInCashew()) {
            getCashewActivity().getTabPagerAdapter()
                    .findByTabId(tabKey).pop();
        }
        releaseView();
    }

    public void remove() {
        onBeforeRemove();
        if (isHostedInCashew()) {
            getCashewActivity().getTabPagerAdapter()
                    .findByTabId(tabKey).popNoFinish();
        } else {
            // When this fragment's own activity is not a CashewActivity, the shared activity
            // instance is used so the page is still taken off its tab stack.
            if (CashewActivity.getInstance() != null) {
                CashewActivity.getInstance().getTabPagerAdapter()
                        .findByTabId(tabKey).popNoFinish();
            }
        }
        releaseView();
    }

    /**
     * Empty hook that dismiss and remove both run first, while view is still set.
     */
    public void onBeforeRemove() {

    }

    private void releaseView() {
        // Listeners are released while the reference still exists; afterwards view is null and
        // loadTableView skips its work.
        AppUtils.releaseViewListeners(view);
        view = null;
    }

    public boolean isHostedInCashew() {
        return getActivity() instanceof CashewActivity;
    }

    public CashewActivity getCashewActivity() {
        // Returns null instead of casting when hosted elsewhere, so callers check isHostedInCashew
        // first, as dismiss and remove do.
        return isHostedInCashew() ? (CashewActivity) getActivity() : null;
    }

    /** Applies the tab's configured background image or colour to the root view. */
    public void loadTableView() {
        if (view != null) {
            try {
                final JSONObject tableMeta = AppGlobals.appConfig.getTab(tabKey);
                if (tableMeta != null) {
                    final JSONObject tableJson = tableMeta.getJSONObject("kTableView");
                    final String tableType = tableJson.getString("kTableViewType");
                    String imageKey;
                    if (tableType.equals("image")) {
                        int orientation = getResources().getConfiguration().orientation;
                        // The landscape image is chosen only when the app is configured as
                        // portrait but the device is currently landscape; every other combination
                        // uses the default image key.
                        if (AppGlobals.appConfig.isPortrait()
                                && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            imageKey = "kTableViewImageLandscape";
                        } else {
                            imageKey = "kTableViewImage";
                        }
                        // Unlike the getters above, optString does not throw when the image key is
                        // missing.
                        final String imageName = tableJson.optString(imageKey);
                        if (UiUtils.isTruthy(imageName)) {
                            final String tableImage = CacheManager.getFilePath(
                                    AppGlobals.appConfig.getAppKey(), imageName);
                            Bitmap bmp = CacheManager.getBitmap(tableImage);
                            // If the cached bitmap cannot be loaded, the background is left as it
                            // was.
                            if (bmp != null) {
                                BitmapDrawable ob = new BitmapDrawable(
                                        getActivity().getResources(),
                                        bmp);
                                ob.setDither(true);
                                UiUtils.setBackgroundCompat(view, ob);
                            }
                        }
                    } else {
                        // Alpha from 0 to 1 is scaled to a two-digit hex byte by truncation: 0.5
                        // gives 127.5, then 127, then "7F".
                        String alphaString = String.format("%02X",
                                (Integer) (int) (tableJson.getDouble("kTableViewColorAlpha") * 255));
                        String colorString = tableJson.getString("kTableViewColor");
                        // A leading # is stripped so the alpha can be put in front: "#FF0000" with
                        // alpha 0.5 becomes "7FFF0000".
                        if (colorString.charAt(0) == '#') {
                            colorString = colorString.substring(1);
                        }
                        int color = UiUtils.parseColor(alphaString + colorString);
                        view.setBackgroundColor(color);
                    }
                }
            } catch (JSONException ex) {
                // A missing kTableView, type, colour or alpha field ends styling here; the error
                // is printed and reported instead of crashing.
                ex.printStackTrace();
                ErrorReporter.logException(ex);
            }
        }
    }

}
