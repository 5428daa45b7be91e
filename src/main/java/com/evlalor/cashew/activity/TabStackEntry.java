/*
 * Holds one screen in a tab's history: its title, URL, fragment and depth in the stack.
 */
package com.evlalor.cashew.activity;

import com.evlalor.cashew.activity.fragment.BaseTabFragment;

public class TabStackEntry {
	/**
	 * Stays -1 until TabStack.pushEntry sets the entry's depth.
	 */
	private int index = -1;
	private String title;
	private String url;
	private BaseTabFragment fragment;

	public TabStackEntry(final String title, final String url, final BaseTabFragment fragment) {
		this.title = title;
		this.url = url;
		this.fragment = fragment;
	}

	/**
	 * The fragment is nulled after removal, so a second call does nothing.
	 */
	public void detachFragment() {
		if (this.fragment != null) {
			this.fragment.remove();
			this.fragment = null;
		}
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getTitle() {
		return this.title;
	}

	public String getUrl() {
		return this.url;
	}

	public BaseTabFragment getFragment() {
		return this.fragment;
	}

	public void releaseFragment() {
		// The fragment is dismissed and dropped only if it allows tab switching; otherwise the
		// entry keeps it.
		if (getFragment().isTabSwitchAllowed()) {

			this.fragment.dismiss();
			this.fragment = null;
		}
	}

	/**
	 * Two distinct entries are never equal, even when they have the same URL.
	 */
	@Override
	public boolean equals(final Object o) {
		// Matches itself, or a TabStack by URL.
		if (o == this) {
			return true;
		}
		if (o instanceof TabStack) {
			return getUrl().equals(((TabStack) o).getUrl());
		}
		return false;
	}

	public void setOptionsMenuEnabled(final boolean enabled) {
		getFragment().setHasOptionsMenu(enabled);
	}

}
