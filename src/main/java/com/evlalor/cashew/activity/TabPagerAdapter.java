/*
 * Backs a ViewPager with an ordered list of TabStack objects, one per page, each owning the
 * container fragment that getItem gives the pager. The constructor attaches the adapter to the
 * pager, and addTab either restores a stack from saved ids and tags or loads its root URL. Lookups
 * by position clamp out-of-range indexes to the ends, while selection by index or id rejects them.
 */
package com.evlalor.cashew.activity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.evlalor.cashew.activity.fragment.ContainerFragment;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
	private final ArrayList<TabStack> tabs = new ArrayList<TabStack>();
	private final ViewPager pager;

	public TabPagerAdapter(final FragmentActivity activity, final ViewPager pager) {
		super(activity.getSupportFragmentManager());
		this.pager = pager;
		this.pager.setAdapter(this);
	}

	/**
	 * Clears each stack's entries, detaching their fragments, before dropping the stacks.
	 */
	public void clearTabs() {
		for (TabStack tabStack : this.tabs) {
			tabStack.clearEntries();
		}
		this.tabs.clear();
	}

	public TabStack addTab(final Context context, final String id, final ContainerFragment fragment, final List<String> tabIds, final List<String> tags) {

		// The new stack's position is its index in the list.
		TabStack tabStack = new TabStack(id, tabs.size(), fragment);
		tabs.add(tabStack);
		// A supplied container with saved ids and tags means a restore; otherwise the tab opens
		// its root URL.
		if (fragment != null && tabIds != null && tags != null) {
			tabStack.restoreTabs(tabIds, tags);
		}
		else {
			tabStack.loadTab(context);
		}
		return tabStack;
	}
	
	public ArrayList<String> getTags() {
		ArrayList<String> tags = new ArrayList<String>();
		for (TabStack tabStack : this.tabs) {
			tags.add(tabStack.getFragment().getTag());
		}
		return tags;
	}

	public TabStack findByTabId(final String id) {
		for (TabStack tabStack : tabs) {
			if (tabStack.getTabId().equals(id)) {
				return tabStack;
			}
		}
		return null;
	}

	public TabStack findByUrl(final String url) {
		for (TabStack tabStack : tabs) {
			if (tabStack.getUrl().equals(url)) {
				return tabStack;
			}
		}
		return null;
	}

	/**
	 * Clamps to the ends: with three tabs, -2 gives tab 0 and 7 gives tab 2. Returns null only
	 * when there are no tabs.
	 */
	public TabStack getTabAt(int position) {

		if (tabs.size() == 0) {
			return null;
		}

		if (position < 0) {
			position = 0;
		}
		else if (position >= tabs.size()) {
			position = tabs.size() - 1;
		}

		return tabs.get(position);
	}

	public TabStack getCurrentTab() {
		return getTabAt(pager.getCurrentItem());
	}

	public int indexOfTab(final String id) {
		int i = 0;
		for (TabStack tabStack : tabs) {
			if (tabStack.getTabId().equals(id)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public boolean selectTabById(final String id) {
		// An unknown id gives index -1, which selectTabAt rejects by returning false.
		return selectTabAt(indexOfTab(id));
	}

	public boolean selectTabAt(final int position) {
		if (position >= 0 && position < tabs.size()) {
			this.pager.setCurrentItem(position, true);
			return true;
		}
		return false;
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		TabStack tabStack = getTabAt(position);
		return tabStack.getTitle();
	}

	@Override
	public int getCount() {
		return this.tabs.size();
	}

	@Override
	public Fragment getItem(final int i) {
		TabStack tabStack = getTabAt(i);
		return tabStack.getFragment();
	}

	@Override
	public int getItemPosition(final Object object) {
		// Reports every page as unchanged, so the pager keeps existing fragments where they are
		// when the data set changes.
		return POSITION_UNCHANGED;
	}
}
