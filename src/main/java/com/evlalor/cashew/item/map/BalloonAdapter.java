package com.evlalor.cashew.item.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.item.ItemOpener;
import com.evlalor.cashew.item.tab.ContentItem;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * This class is a control adapter for InfoWindowAdapter, representing a section
 * of data to be displayed in a marker balloon.
 */
class BalloonAdapter implements GoogleMap.InfoWindowAdapter {
	/**
	 * Allows rapid access to pinned markers and their contents
	 **/
	private HashMap<String, MapItem> markers;

	/**
	 * One view is shared by every balloon, so each call refills all of its fields and
	 * visibilities.
	 */
	private final View view;
	private final TextView titleView, snippetView;
	private final ImageView imageView;

	/**
	 * Matches file names that begin with a size, for example "120x80_photo.jpg" gives width 120
	 * and height 80, each capped at maxSide.
	 */
	private final Pattern imagePattern = Pattern.compile("[0-9]+x[0-9]+_.*");

	public BalloonAdapter(Activity activity, HashMap<String, MapItem> markerMap) {
		view = activity.getLayoutInflater().inflate(R.layout.map_balloon, null);

		titleView = (TextView) view.findViewById(R.id.title);
		snippetView = (TextView) view.findViewById(R.id.text);
		imageView = (ImageView) view.findViewById(R.id.image);

		markers = markerMap;
	}

	/**
	 * Populate this balloon contents with marker info, and its image, if any
	 **/
	private void fillContents(Marker marker) {
		// Set title and description
		if (marker.getTitle() != null && !marker.getTitle().equals("")) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(marker.getTitle());
		} else {
			titleView.setVisibility(View.GONE);
		}

		if (marker.getSnippet() != null) {
			snippetView.setVisibility(View.VISIBLE);
			snippetView.setText(marker.getSnippet());
		} else {
			snippetView.setVisibility(View.GONE);
		}

		// Show marker image, if any
		MapItem markerData = markers.get(marker.getId());
		if (markerData != null) {
			String image = markerData.image;

			if (UiUtils.isTruthy(image)) {
				// Extract image filename from URL
				String filename = image.substring(image.lastIndexOf('/') + 1);
				// The balloon image is at most a third of the screen width, for example 360 on a
				// 1080 pixel screen.
				int maxSide = Math.round(AppGlobals.screenWidth / 3.0f);

				// Set max size
				imageView.setMaxWidth(maxSide);
				imageView.setMaxHeight(maxSide);

				// Enforces the image size if specified in url
				if (imagePattern.matcher(filename).matches()) {
					String[] dimensions = filename.substring(0, filename.indexOf("_")).split(
							"x");
					imageView.getLayoutParams().width = Math.min(Integer.parseInt(dimensions[0]),
							maxSide);
					imageView.getLayoutParams().height = Math
							.min(Integer.parseInt(dimensions[1]), maxSide);
				} else {
					// Let the image keep its own size if none specified
					imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
					imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}

				// Try the cached image bitmap
				Bitmap bitmap = null;

				if (image.startsWith("tt://")) {// Internal link, handled by its content item
					ContentItem item = ItemOpener.findHandler(UrlUtils.getLinkType(image));
					if (item != null) {
						bitmap = item.loadBitmap(image, false);
					}
				} else {
					String cacheDir = AppGlobals.appConfig.getAppKey();
					String cacheFile = CacheManager.getFilePath(cacheDir, image);
					bitmap = CacheManager.getBitmap(cacheFile);
				}

				if (bitmap != null) {
					// Use this image
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				} else {
					// Download image asynchronously
					imageView.setVisibility(View.GONE);

					ImageRequest load = new ImageRequest();
					load.url = image;
					load.marker = marker;

					AppUtils.executeTask(new ImageLoader(), new ImageRequest[]{load});
				}
			} else {
				imageView.setVisibility(View.GONE);
			}
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	@Override
	public View getInfoContents(Marker marker) {
		fillContents(marker);
		return view;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Use the default window frame around getInfoContents
		return null;
	}

	class ImageRequest {
		String url;

		Marker marker;
	}

	/**
	 * Downloads the image for balloon asynchronously. Also invoke the balloon
	 * once loading is finished
	 * 
	 */
	class ImageLoader extends AsyncTask {
		private Marker marker;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadImage((ImageRequest[]) params);
		}

		@Override
		protected void onPostExecute(Object bitmap) {
			showImage((Bitmap) bitmap);
		}

		/**
		 * Load marker image from cache or remotely. Return the loaded image,
		 * if any.
		 */
		protected Bitmap loadImage(ImageRequest... imageRequests) {
			ImageRequest load = imageRequests[0];

			marker = load.marker;
			String image = load.url;
			Bitmap bitmap = null;

			if (image.startsWith("tt://")) {// Internal link, handled by its content item
				ContentItem item = ItemOpener.findHandler(UrlUtils.getLinkType(image));
				if (item != null) {
					bitmap = item.loadBitmap(image, true);
				}
			} else {
				if (UiUtils.isTruthy(image)) {
					try {
						String cacheDir = AppGlobals.appConfig.getAppKey();
						String filepath = CacheManager.getFilePath(cacheDir, image);

						// Try cache first
						bitmap = CacheManager.getBitmap(filepath);

						// Finally load it remotely and save it into cache
						if (bitmap == null) {
							bitmap = DataManager.downloadBitmap(image, filepath, cacheDir);
						}
					} catch (CacheException e) {
						// The balloon is then shown without image
					}
				}
			}

			return bitmap;
		}

		/**
		 * Render newly downloaded bitmap into image view, if any, then
		 * reshow the marker balloon.
		 */
		protected void showImage(Bitmap bitmap) {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				// Reshowing the window makes the map call getInfoContents again, which now finds
				// the bitmap in cache or in the view.
				marker.showInfoWindow();
			} else {
				// Not reshown: that would start another download of the same image
				imageView.setVisibility(View.GONE);
			}

			// Dropped after use so the task does not keep holding the marker.
			marker = null;
		}

	}
}
