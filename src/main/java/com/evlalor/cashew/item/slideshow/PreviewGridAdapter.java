package com.evlalor.cashew.item.slideshow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CacheManager;
import com.crash.reporting.ErrorReporter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows fetching and displaying thumbnails from a slideshow, three per row.
 *
 */
public class PreviewGridAdapter extends SlideshowAdapter {

	/** Listener for click events. */
	private PreviewClickListener listener = null;

	/** A regex pattern to match image file names that include dimensions. */
	private Pattern sizePattern;


	/**
	 * Constructor. Sets defaults.
	 * @param url The main data source URL.
	 * @param itemIndex An item index, used for single-element lookups.
	 */
	public PreviewGridAdapter(String url, int itemIndex) {
		super(url, itemIndex);
		// Matches names such as "300x200_photo.jpg", where the width and height come before the
		// first underscore.
		sizePattern = Pattern.compile("[0-9]+x[0-9]+_.*");
	}

	/**
	 * Sets a click listener for items in this adapter.
	 * @param listener The click listener.
	 */
	public void setClickListener(PreviewClickListener listener) {
		this.listener = listener;
	}

	/**
	 * @return <code>false</code>, clicks are handled by the individual images.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * @return <code>false</code>, clicks are handled by the individual images.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	/**
	 * @return The number of rows in the adapter.
	 */
	@Override
	public int getCount() {
		// Each row holds three items, so 7 items give ceil(7 / 3.0) = 3 rows.
		return items != null ?
				(int) Math.ceil(items.length() / 3.0F) :
					0;
	}

	/**
	 * @param position The index of a row.
	 * @return The items in the specified row, or <code>null</code> if the data is invalid.
	 */
	@Override
	public Object getItem(int position) {
		JSONObject result[] = null;
		try {
			int itemStart = (position) * 3;
			// The second and third cells are null when the row runs past the end. The first cell
			// always exists because getCount rounds up.
			int itemCount = this.items.length();
			result = new JSONObject[3];
			result[0] = this.items.getJSONObject(itemStart);
			result[1] = itemStart + 1 < itemCount ?
					this.items.getJSONObject(itemStart + 1) : null;
			result[2] = itemStart + 2 < itemCount ?
					this.items.getJSONObject(itemStart + 2) : null;
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.logException(e);
			result = null;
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
	 * Populates an existing or creates a new view for the given row.
	 * @param position The index of a row.
	 * @param convertView A view to re-use or <code>null</code>.
	 * @param parent The parent view group.
	 * @return A view with the contents from the specified row, or <code>null</code>
	 *            if the item data is invalid.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		try {
			// Create or reuse view
			PreviewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.slideshow_preview_item, parent, false);

				holder = new PreviewHolder();
				holder.image1 = (ImageView) itemView.findViewById(R.id.image_1);
				holder.image2 = (ImageView) itemView.findViewById(R.id.image_2);
				holder.image3 = (ImageView) itemView.findViewById(R.id.image_3);
				holder.progress1 = (ProgressBar) itemView.findViewById(R.id.loading_1);
				holder.progress2 = (ProgressBar) itemView.findViewById(R.id.loading_2);
				holder.progress3 = (ProgressBar) itemView.findViewById(R.id.loading_3);

				itemView.setTag(holder);
			} else {
				itemView = convertView;
				// The holder's views come from a recycled row, so bindImage must reset each view's
				// visibility and image.
				holder = (PreviewHolder) itemView.getTag();
			}

			// Set contents
			JSONObject[] result = (JSONObject[]) getItem(position);
			if (result == null) {
				// An unreadable row is shown empty; a ListView cannot take a null view.
				result = new JSONObject[3];
			}

			int firstIndex = position * 3;
			bindImage(holder.image1, holder.progress1, result[0], firstIndex);
			bindImage(holder.image2, holder.progress2, result[1], firstIndex + 1);
			bindImage(holder.image3, holder.progress3, result[2], firstIndex + 2);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.logException(e);
			itemView = null;
		}

		return itemView;
	}

	/**
	 * Binds image data with the relevant view.
	 * @param imageView The target image view.
	 * @param progressBar A progress bar to show when the image is loading.
	 * @param result The item data.
	 * @param index The index to display the item at.
	 * @throws JSONException If the item data is invalid.
	 */
	private void bindImage(final ImageView imageView, final ProgressBar progressBar,
			JSONObject result, final int index) throws JSONException {
		// An empty cell at the end of the last row hides both the image and its spinner.
		if (result == null) {
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			return;
		}
		// A recycled row may have hidden this view for an earlier, shorter row
		imageView.setVisibility(View.VISIBLE);
		
		// Set content
		final String smallUrl = result.getString("smallImage");
		String imagePath = CacheManager.getFilePath(AppGlobals.appConfig.getAppKey(), smallUrl);

		if (CacheManager.contains(imagePath)) {
			imageView.setImageBitmap(CacheManager.getBitmap(imagePath));
			progressBar.setVisibility(View.GONE);
		} else {
			final ImageRequest request = new ImageRequest();
			// Only the thumbnail URL is requested. smallUrl stays null, so the loader makes a
			// single pass.
			request.url = smallUrl;
			request.imageView = imageView;
			request.progressBar = progressBar;

			enqueueImage(request);

			progressBar.setVisibility(View.VISIBLE);
			// Blocks touches on the spinner so the image's click listener does not fire while it
			// loads.
			progressBar.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

		// Size image if file name contains dimensions
		String fileName = smallUrl.substring(smallUrl.lastIndexOf('/') + 1);
		Matcher matcher = sizePattern.matcher(fileName);
		if (matcher.matches()) {
			String sizes = fileName.substring(0, fileName.indexOf("_"));
			String[] splitSizes = sizes.split("x");
			final int width = Integer.parseInt(splitSizes[0]);
			final int height = Integer.parseInt(splitSizes[1]);

			// The height is set once, after layout, when the width is known. For example,
			// "300x200_" at a width of 150 px gives 150 * 200 / 300 = 100 px. A width of 0 in the
			// name divides by zero.
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							int viewHeight = imageView.getWidth() * height / width;
							ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
							layoutParams.height = viewHeight;
							imageView.setLayoutParams(layoutParams);
							// The listener removes itself so it runs only once per binding.
							imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
		}
		
		// Attach click listener
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// listener is null until setClickListener is called, so a click before then throws
				// a NullPointerException.
				listener.onItemClick(index);
			}
		});
	}

	
	/**
	 * Holds references to views common to this adapter.
	 *
	 */
	class PreviewHolder {
		public ImageView image1;
		public ImageView image2;
		public ImageView image3;
		public ProgressBar progress1;
		public ProgressBar progress2;
		public ProgressBar progress3;
	}

	/**
	 * Interface for click listeners.
	 *
	 */
	public interface PreviewClickListener {
		public void onItemClick(int index);
	}
}
