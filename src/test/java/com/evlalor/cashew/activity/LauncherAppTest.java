package com.evlalor.cashew.activity;

import static com.evlalor.cashew.launcher.Screens.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.evlalor.cashew.item.webview.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import server.WebService;

/**
 * An app launched from the launcher after logging in (the team board): its tabs from the config,
 * the twitter list, the RSS page with the linkify script, an app link in a page, a link without a
 * scheme, and the tabs with their pushed entries come back when the activity is recreated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "host.launcher") // a sandbox of its own: the app starts as a new process
public class LauncherAppTest {

    @Test
    public void appFromTheLauncher() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("No");
            logIn(host, "demo@example.com");
            host.tap("Team Board");
            CashewActivity activity = (CashewActivity) host.front();
            assertTrue(host.screen().contains("pages (cashew_pager): [Board] | Feed | Team | Links"));
            assertTrue(host.screen().contains("| Training at 6pm today, meet at the main cable."));
            assertTrue(host.screen().contains("menu: Refresh | Notifications | Settings\n")); // no forms: no sync summary, no sending errors

            // the RSS page gets the linkify script once loaded
            host.tap("Feed");
            assertTrue(host.screen().contains("web (content): " + WebService.baseUrl() + "webservice/content?app_id=1003&link=tt%3A%2F%2FRSSWebView%2F61"));
            assertEquals("javascript:" + WebViewFragment.injectedScript, shadowOf(webView(activity, 1)).getLastLoadedUrl());

            // an app link in a page goes to ItemOpener: the tab showing it is selected
            host.tap("Team");
            host.link("tt://twitter/60");
            assertEquals(0, activity.getViewPager().getCurrentItem());

            // a link without a scheme opens as http
            host.tap("Links");
            host.tap("Club website");
            assertEquals("http://www.example.com/club", host.outside().getDataString());
            host.back();

            // recreated, the activity shows the same tabs with their entries and the selected one
            host.tap("Team page");
            host.recreate();
            CashewActivity again = (CashewActivity) host.front();
            assertTrue(again != activity);
            TabPagerAdapter tabs = again.getTabPagerAdapter();
            assertEquals(4, tabs.getCount());
            assertEquals(2, again.getViewPager().getCurrentItem()); // the row's link is the team tab's: that tab was selected
            String[] urls = {"tt://twitter/60", "tt://RSSWebView/61", "tt://webView/62", "tt://details/63"};
            for (int i = 0; i < urls.length; i++) {
                assertEquals(1, tabs.getTabAt(i).getEntryCount());
                assertEquals(urls[i], tabs.getTabAt(i).peek().getUrl());
            }
        } finally {
            host.stop();
        }
    }

    private static WebView webView(CashewActivity activity, int tab) {
        return (WebView) activity.getTabPagerAdapter().getTabAt(tab).peek().getFragment().getView().findViewById(com.evlalor.cablepark.R.id.content);
    }
}
