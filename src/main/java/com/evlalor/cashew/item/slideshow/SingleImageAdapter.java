package com.evlalor.cashew.item.slideshow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CacheManager;
import com.crash.reporting.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows fetching and displaying full-size slideshow images with their captions.
 *
 */
public class SingleImageAdapter extends SlideshowAdapter {

	/** A listener for <code>TouchImageView</code> pan events. */
	private TouchImageView.OnImageDraggedListener dragListener;
	

	/**
	 * Constructor.
	 * @param url The main data source URL.
	 * @param itemIndex An item index, used for single-element lookups.
	 */
	public SingleImageAdapter(String url, int itemIndex) {
		super(url, itemIndex);
	}

	/**
	 * @return The number of items in the adapter.
	 */
	@Override
	public int getCount() {
		// items stays null until the data loads, so the count is 0 until then.
		return items != null ? items.length() : 0;
	}

	/**
	 * @param position The index of an item.
	 * @return The item at the specified index.
	 */
	@Override
	public Object getItem(int position) {
		JSONObject result = null;
		try {
			result = items.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.logException(e);
		}
		return result;
	}

	/**
	 * @param position The index of an item.
	 * @return The specified item's ID (same as position).
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Creates a new view for the given item.
	 * @param position The index of an item.
	 * @param convertView A view to re-use or <code>null</code>.
	 * @param parent The parent view group.
	 * @return A view with the contents from the specified item, left partly empty
	 *            if the item data is invalid.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		try {
			// Passes through a null item when getItem hit a JSONException, and the getString call
			// below then throws a NullPointerException.
			JSONObject item = (JSONObject) getItem(position);

			// Create view
			LayoutInflater inflater = (LayoutInflater) parent.getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is never reused, so each call inflates a fresh view and builds a new
			// image request.
			itemView = inflater.inflate(R.layout.slideshow_image, parent, false);
			TextView captionView = (TextView) itemView.findViewById(R.id.caption);
			TouchImageView imageView = (TouchImageView) itemView.findViewById(R.id.image);
			final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.loading);

			// Set content
			String caption = item.getString("title");
			// The caption view is hidden when the title is empty, for example when the source item
			// had no "caption".
			if (caption.equals("")) {
				captionView.setVisibility(View.GONE);
			} else {
				captionView.setText(caption);
			}

			String imageUrl = item.getString("image");
			// optString returns an empty string when there is no "smallImage", and the loader then
			// skips the thumbnail.
			String smallUrl = item.optString("smallImage");
	
			String imagePath = CacheManager.getFilePath(AppGlobals.appConfig.getAppKey(), imageUrl);
	
			if (CacheManager.contains(imagePath)) {
				imageView.setImageBitmap(CacheManager.getBitmap(imagePath));
				progressBar.setVisibility(View.GONE);
			} else {
				ImageRequest request = new ImageRequest();
				request.url = imageUrl;
				request.smallUrl = smallUrl;
				request.imageView = imageView;
				request.progressBar = progressBar;
				enqueueImage(request);
	
				progressBar.setVisibility(View.VISIBLE);
				// Consumes every touch on the progress bar so the image cannot be panned while it
				// loads.
				progressBar.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}
	
			imageView.setOnImageDraggedListener(dragListener);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.logException(e);
			// A bad item keeps its page, filled as far as it could be; the layout cannot take a
			// null view.
		}

		return itemView;
	}


	/**
	 * Sets a listener for pan events on the <code>TouchImageView</code> whose items
	 * are currently being displayed.
	 * @param dragListener The <code>TouchImageView.OnImageDraggedListener</code>.
	 */
	public void setDragListener(TouchImageView.OnImageDraggedListener dragListener) {
		this.dragListener = dragListener;
	}
}
