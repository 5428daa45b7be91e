/*
 * Keeps one tab's navigation history as a stack of TabStackEntry items shown inside the tab's
 * ContainerFragment. The constructor reads the title, icon and root URL from the tab's entry in
 * AppGlobals.appConfig, so that config must be loaded first. pushEntry adds an entry and shows its
 * fragment, and popEntry removes the top and shows the one beneath. Both report an analytics
 * screen path built from the entries and ask the current CashewActivity to update its navigation.
 */
package com.evlalor.cashew.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.evlalor.cashew.activity.fragment.BaseTabFragment;
import com.evlalor.cashew.activity.fragment.ContainerFragment;
import com.evlalor.cashew.activity.fragment.FragmentFactory;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.item.ItemOpener;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.UrlUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TabStack {
	private String tabId;
	private JSONObject config;
	private String title;
	private String icon;
	private ArrayList<TabStackEntry> entries;
	private int position;
	private String url;
	private ContainerFragment fragment;

	public TabStack(final String id, final int position, final ContainerFragment fragment) {
		// Reuses a restored container fragment when one is given, otherwise creates one.
		this.fragment = fragment == null ? new ContainerFragment() : fragment;
		this.tabId = id;
		this.config = AppGlobals.appConfig.getTab(id);
		this.title = config.optString("kTabTitle");
		this.icon = config.optString("kTabIcon");
		this.entries = new ArrayList<TabStackEntry>();
		this.position = position;
		this.url = config.optString("kTabUrl");
	}
	
	public ArrayList<String> getTags() {
		ArrayList<String> tags = new ArrayList<String>();
		for (TabStackEntry tabEntry : this.entries) {
			tags.add(tabEntry.getFragment().getTag());
		}
		return tags;
	}

	/**
	 * Returns each entry's URL in stack order, the form restoreTabs takes alongside getTags.
	 */
	public ArrayList<String> getTabIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (TabStackEntry tabEntry : this.entries) {
			ids.add(tabEntry.getUrl());
		}
		return ids;
	}

	public void restoreTabs(final List<String> ids, final List<String> tags) {
		FragmentManager fm = this.fragment.getChildFragmentManager();
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			// ids and tags are read as parallel lists, so tags needs at least as many items as
			// ids.
			BaseTabFragment bf = (BaseTabFragment) fm.findFragmentByTag(tags.get(i));
			// A fragment not found by tag is rebuilt from the URL's item type, with the tab id as
			// title; URLs of unknown type (-1) are dropped.
			if (bf == null) {
				int viewType = ItemOpener.itemTypeCode(id);
				if (viewType != -1) {
					push(this.tabId, id, viewType);
				}
			}
			else {
				pushEntry(this.tabId, bf.getUrl(), bf);
			}
		}
	}

	public void loadTab(final Context context) {
		ItemOpener.openItem(context, tabId, url);
	}
	
	public Fragment getFragment() {
		return this.fragment;
	}
	
	public void clearEntries() {
		for (TabStackEntry tabEntry : this.entries) {
			tabEntry.detachFragment();
		}
		this.entries.clear();
		// The container reference is released too, so this stack no longer has a fragment to show
		// entries in.
		this.fragment = null;
	}

	public int getEntryCount() {
		return this.entries.size();
	}

	public TabStackEntry push(final String title, final String url, final int viewType) {
		BaseTabFragment fragment = FragmentFactory.createFragment(title, url, viewType);
		return pushEntry(title, url, fragment);
	}

	public TabStackEntry pushEntry(final String title, final String url, final BaseTabFragment fragment) {
		TabStackEntry entry = new TabStackEntry(title, url, fragment);
		// The index is the entry's depth, 0 for the root.
		entry.setIndex(this.entries.size());
		this.entries.add(entry);

		this.fragment.showFragment(entry.getFragment());

		// Pushing the root sends no screen; only deeper pushes report a path.
		if (entries.size() > 1) {
			AnalyticsTracker.sendScreen(buildPath());
		}

		CashewActivity activity = CashewActivity.getInstance();
		if (activity != null) {
			activity.updateNavigation();
		}
		return entry;
	}

	public void setOptionsMenuEnabled(final boolean enabled) {
		this.fragment.setHasOptionsMenu(enabled);
		for (TabStackEntry tabEntry : this.entries) {
			tabEntry.setOptionsMenuEnabled(enabled);
		}
	}

	public TabStackEntry pop() {
		return popEntry(true);
	}

	public TabStackEntry popNoFinish() {
		return popEntry(false);
	}

	private TabStackEntry popEntry(final boolean finish) {

		if (entries.size() == 0) {
			return null;
		}

		CashewActivity activity = CashewActivity.getInstance();
		// The top is removed first so peek returns the entry beneath it.
		TabStackEntry lastEntry = entries.remove(entries.size() - 1);
		TabStackEntry entry = peek();

		if (entry != null) {
			this.fragment.showFragment(entry.getFragment());

			AnalyticsTracker.sendScreen(buildPath());

			if (activity != null) {
				activity.updateNavigation();
			}
		}
		else {
			// Emptying the stack finishes the activity only through pop, not popNoFinish.
			if (finish && activity != null) {
				activity.finish();
			}
		}
		return lastEntry;
	}

	public TabStackEntry peekPrevious() {
		return entries.size() > 1 ? getEntry(entries.size() - 2) : null;
	}

	public TabStackEntry peek() {
		return entries.size() > 0 ? getEntry(entries.size() - 1) : null;
	}

	/**
	 * Out-of-range indexes clamp to the nearest end; the result is null only when the stack is
	 * empty.
	 */
	public TabStackEntry getEntry(int i) {
		if (entries.size() == 0) {
			return null;
		}

		if (i < 0) {
			i = 0;
		}
		else if (i >= entries.size()) {
			i = entries.size() - 1;
		}

		return entries.get(i);
	}

	public boolean hasEntries() {
		return entries.size() > 0;
	}

	/**
	 * Only the first entry with a URL gets the Tab prefix and title. For example, link ids 12 and
	 * 34 with the config title My News give /Tab_12_My_News/34. The entry's own title is used only
	 * when the config has no such tab.
	 */
	public String buildPath() {
		String path = "";

		for (TabStackEntry entry : entries) {
			String tabId = entry.getUrl();
			if (tabId != null) {
				tabId = UrlUtils.getLinkId(tabId);
				if (path.equals("")) {

					String title = null;
					if (AppGlobals.appConfig != null) {
						JSONObject tab = AppGlobals.appConfig.getTab(tabId);
						if (tab != null) {
							title = tab.optString("kTabTitle");
						}
					}

					if (title == null) {
						title = entry.getTitle();
					}

					tabId = "Tab" + "_" + tabId + "_" + title.replace(" ", "_");
				}
				path += "/" + tabId;
			}

		}
		return path;
	}

	public String getTabId() {
		return this.tabId;
	}

	public String getTitle() {
		return this.title;
	}

	public String getUrl() {
		return this.url;
	}

	public Drawable getIcon() {
		CashewActivity activity = CashewActivity.getInstance();
		if (activity != null) {
			Resources res = activity.getResources();

			// Drops the extension, then tries the bare name, ic_tab_ plus the name, and
			// old_ic_tab_ with dashes turned to underscores. For example, news-feed.png tries
			// news-feed, then ic_tab_news-feed, then old_ic_tab_news_feed.
			String shortName = icon.substring(0, icon.lastIndexOf('.'));

			// getIdentifier returns 0 when no drawable has that name, which moves on to the next
			// fallback.
			int resId = res.getIdentifier(shortName, "drawable", activity.getPackageName());

			if (resId == 0) {
				resId = res.getIdentifier("ic_tab_" + shortName, "drawable", activity.getPackageName());
			}

			if (resId == 0) {
				shortName = shortName.replace('-', '_');
				resId = res.getIdentifier("old_ic_tab_" + shortName, "drawable", activity.getPackageName());
			}

			if (resId != 0) {
				return res.getDrawable(resId);
			}
		}

		return null;
	}
}
