/*
 * Renders comment rows for a list whose source URL is exactly "twitter". The item list is the
 * "results" array of a cached JSON entry, and the cache is looked up by app key and URL through
 * DataManager. Each row is either a recycled comment layout or a newly inflated one, filled with
 * the sender, HTML text, a localized timestamp and a profile picture. The menu, map and action
 * hooks do nothing: no menu items, no map fragment and no action on tap.
 */
package com.evlalor.cashew.item.twitter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.item.AbstractListContentRenderer;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.item.map.MapFragment;
import com.evlalor.cashew.item.itemlist.ItemListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterCommentRenderer extends AbstractListContentRenderer {
	
	/**
	 * Holds the row's child views so a recycled row is rebound without repeating findViewById;
	 * layoutId records which layout a recycled view was inflated from.
	 */
	private class CommentHolder extends AbstractListContentRenderer.BaseViewHolder {
		ProgressBar progress;
		ImageView picture;
		RelativeLayout pictureBorder;
		TextView title;
		TextView text;
		TextView timestamp;
	}

	public TwitterCommentRenderer(ItemListAdapter.RefreshCallback refreshCallback, LayoutInflater inflater, String configName, String scrollableId) {
		super(refreshCallback, inflater, configName, scrollableId);
	}

	/**
	 * An exact, case-sensitive match, so "Twitter" gives false; a null url throws
	 * NullPointerException.
	 */
	public static boolean isTwitter(String url) {
		return url.equals("twitter");
	}
	

	@Override
	public JSONArray getItemList(String key, JSONObject json) {
		// Returns null when there is no JSON yet (nothing cached) or it has no "results" array.
		return json != null ? json.optJSONArray("results") : null;
	}

	@Override
	public CacheEntry getItem(String url) {
        CacheEntry data = null;

        // A CacheException is swallowed, so callers get null when the lookup throws and must treat
        // null as no data.
        try { data = DataManager.getCacheEntry(AppGlobals.appConfig.getAppKey(), url); }
        catch (CacheException e) { }
        
        return data;
	}
	
	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		// No menu item is handled here, so every selection is reported as not consumed.
		return false;
	}

	@Override
	public void createOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public View createView(JSONArray items, View convertView, ViewGroup parent, JSONObject json) throws JSONException {
		// The items array is not used; each row is built from its own JSON object alone.
		return bindView(convertView, parent, json);
	}
	
	@Override
	public MapFragment getMapFragment() {
		return null;
	}

	@Override
	public void handleAction(Context context, JSONObject json) {
	}

	private View bindView(View convertView, ViewGroup parent, JSONObject json) throws JSONException {
		View view = convertView;
		CommentHolder holder = null;
		// A recycled view is reused only if its holder was made for list_comment, so rows from
		// other layouts in the same list are re-inflated; the cast assumes every recycled view
		// carries a BaseViewHolder tag.
		if (view != null && ((BaseViewHolder)view.getTag()).layoutId == R.layout.list_comment) {
			holder = (CommentHolder) view.getTag();
		} else {
			holder = new CommentHolder();
			view = inflater.inflate(R.layout.list_comment, parent, false);
			holder.layoutId = R.layout.list_comment;
			holder.progress = (ProgressBar) view.findViewById(R.id.progress);
			holder.picture = (ImageView) view.findViewById(R.id.picture);
			holder.pictureBorder = (RelativeLayout) view.findViewById(R.id.picture_border);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.text = (TextView) view.findViewById(R.id.text);
			holder.timestamp = (TextView) view.findViewById(R.id.timestamp);
			view.setTag(holder);
			// Styling runs only when a row is inflated, so recycled rows keep the styles they got
			// when first created.
			styleHolder(holder);
		}
		// Each bind reads one key from the row JSON: the sender name, the text as HTML, the
		// creation time parsed with the given date pattern, and the profile image URL.
		bindText(holder.title, json, "from_user");
		bindHtmlText(holder.text, json, "text", true);
		bindLocalizedText(holder.timestamp, json, "created_at", "EEE, d MMM y HH:mm:ss Z");
		bindImage(holder.pictureBorder, holder.picture, holder.progress, json, "profile_image_url", false);
		return view;
	}
	
	/**
	 * Styles come from the config named by configName; a JSONException from CellStyles propagates
	 * through bindView to the caller of createView.
	 */
	private void styleHolder(CommentHolder holder) throws JSONException {
		CellStyles.applyTitleStyle(holder.title, configName, false, true);
		CellStyles.applyDetailsStyle(holder.text, configName, true, true);
		CellStyles.applyTimestampStyle(holder.timestamp, configName);
		CellStyles.applyGroupBorder(holder.pictureBorder, configName, true);
	}

}
