/*
 * Maps an integer page type code to a new tab fragment, passing the tab key and URL through to
 * that class's newInstance. Codes 0, 1, 2, 7 and 8 are recognised, and any other code yields null,
 * so callers must check the result. The grid helper builds a WebViewFragment and the detail helper
 * builds a MapFragment.
 */
package com.evlalor.cashew.activity.fragment;

import com.evlalor.cashew.forms.list.FormListFragment;
import com.evlalor.cashew.forms.list.FormMapListFragment;
import com.evlalor.cashew.item.itemlist.ItemListFragment;
import com.evlalor.cashew.item.map.MapFragment;
import com.evlalor.cashew.item.webview.WebViewFragment;

public class FragmentFactory {

    /**
     * url is forwarded as the helpers' json parameter; for example, type 2 returns a MapFragment
     * and type 5 returns null.
     */
    public static BaseTabFragment createFragment(final String key, final String url,
            final int type) {
        switch (type) {
            case 0:
                return createItemListFragment(key, url);
            case 1:
                return createGridFragment(key, url);
            case 2:
                return createDetailFragment(key, url);
            case 7:
                return createFormListFragment(key, url);
            case 8:
                return createFormMapListFragment(key, url);
            // Codes 3 to 6, negative codes and anything above 8 all end up here.
            default:
                return null;
        }
    }

    public static BaseTabFragment createGridFragment(String key, String json) {
        return WebViewFragment.newInstance(key, json);
    }

    public static BaseTabFragment createDetailFragment(final String key, final String json) {
        return MapFragment.newInstance(key, json);
    }

    public static BaseTabFragment createItemListFragment(final String key, final String json) {
        return ItemListFragment.newInstance(key, json);
    }

    public static BaseTabFragment createFormListFragment(final String key, final String json) {
        return FormListFragment.newInstance(key, json);
    }

    public static BaseTabFragment createFormMapListFragment(final String key, final String json) {
        return FormMapListFragment.newInstance(key, json);
    }
}
