package com.evlalor.cashew.item.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.fragment.BaseTabFragment;
import com.evlalor.cashew.map.PointCollection;

import org.json.JSONObject;

public abstract class ContentItem {

	/**
	 * Creates the item's fragment and opens it in the tab identified by <code>tabKey</code>.
	 * Does nothing unless <code>context</code> is a {@link CashewActivity}.
	 */
	public void openItem(Context context, String tabKey, String url, Bundle parameters) {
		// Both the null check and the type check guard the cast below; a plain Context gets no tab
		// opened and no fragment created.
		if (context != null && context instanceof CashewActivity) {
			TabFragment fragment = createItem(tabKey, url, parameters);
			((CashewActivity)context).getTabPagerAdapter().findByTabId(tabKey).pushEntry(tabKey, url, fragment);
		}
	}
	
	/**
	 * Must return a fragment whose arguments carry tabKey and url, since pushEntry receives it
	 * directly.
	 */
	protected abstract TabFragment createItem(String tabKey, String url, Bundle parameters);
	
	public abstract boolean isValid(String url);
	
	public abstract boolean isAvailable();
	
	public abstract Bitmap loadBitmap(String url, boolean fromCache);
	
	public abstract JSONObject loadJson(String url);
	
	public abstract PointCollection fetchContent(String url, JSONObject jsonObject, Location location);
	
	/**
	 * Returns true if the item supports the specified tab fragment.
	 */
	public abstract boolean supports(BaseTabFragment tabFragment);
}
