package com.evlalor.cashew.item.slideshow;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.UrlUtils;
import com.crash.reporting.ErrorReporter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An abstract adapter class for the slideshow types. Loads the slideshow data and images,
 * subclasses decide how to display the result.
 *
 */
public abstract class SlideshowAdapter extends BaseAdapter {

	/** The main data source URL. */
	protected String url;
	
	/** A list of registered {@link DataSetObserver}s. */
	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	
	/** The slideshow items. */
	protected JSONArray items;
	
	/** The link ID derived from the main data source URL. */
	protected String cacheKey;

	/** Whether loading of the slideshow data has been started. */
	private boolean loading;
	
	/** A list of pending requests for images. */
	private List<ImageRequest> pendingImages;
	
	/** Whether an image is currently loading. */
	private boolean imageLoading;
	
	/** The index of an item to fetch. Used for single-item requests. */
	private int itemIndex;
	
	
	/**
	 * Constructor. Sets defaults.
	 * @param url The main data source URL.
	 */
	public SlideshowAdapter(String url)  {
		this.url = url;
		// The cache key is derived once here; a later change to url does not update it.
		this.cacheKey = UrlUtils.getLinkId(url);
		
		loading = false;
		pendingImages = new ArrayList<ImageRequest>();
		imageLoading = false;
		
		itemIndex = -1;
	}

	/**
	 * Constructor. Sets defaults.
	 * @param url The main data source URL.
	 * @param itemIndex An item index, used for single-element lookups.
	 */
	public SlideshowAdapter(String url, int itemIndex) {
		this(url);
		this.itemIndex = itemIndex;
	}

	/**
	 * Starts loading the slideshow data from the main URL using an asynchronous task.
	 * @param activity The current activity.
	 */
	public void loadData(Activity activity) {
		// Guards against starting a second load while one is running or has already run; the flag
		// is never reset, so each adapter loads its data at most once.
		if (!loading) {
			loading = true;
			AppUtils.executeTask(new JsonLoadTask(activity), url);
		}
	}

	/**
	 * Registers an observer.
	 * @param observer A data set observer.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers are kept in this adapter's own list rather than passed to BaseAdapter, so
		// publishResults has to notify them itself.
		observers.add(observer);
	}

	/**
	 * Removes an observer.
	 * @param observer A data set observer.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
	
	/**
	 * Adds an image request to the queue.
	 * @param request The image request to enqueue.
	 */
	protected synchronized void enqueueImage(ImageRequest request) {
		pendingImages.add(request);
		if (!imageLoading) {
			// Only the first request starts a task; later ones wait in the queue until
			// onImageTaskDone picks them up, so images load one at a time.
			imageLoading = true;
			AppUtils.executeTask(new BitmapLoadTask(), pendingImages.remove(0));
		}
	}

	/**
	 * An object containing the paths for an image and its thumbnail, and their
	 * corresponding views.
	 */
	protected class ImageRequest {
		public String url;
		public String smallUrl;
		public ImageView imageView;
		public ProgressBar progressBar;
	}
	
	/**
	 * An asynchronous task for fetching the slideshow data from the main data source. 
	 */
	private class JsonLoadTask extends AsyncTask<String, Void, JSONArray> {

		/** The current activity. */
		private Activity activity;

		/** The error code, -1 if there is none. */
		private int errorCode = -1;


		/**
		 * Constructor.
		 * @param activity The current activity.
		 */
		public JsonLoadTask(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Loads the JSON in the background.
		 */
		@Override
		protected JSONArray doInBackground(String... params) {
			return fetchJson(params);
		}

		/**
		 * Runs on the UI thread after the JSON has been downloaded.
		 * Populates the adapter and notifies listeners of the change.
		 */
		@Override
		protected void onPostExecute(JSONArray newItems) {
			publishResults(newItems);
		}

		/**
		 * Downloads the JSON data from the main data source.
		 * @param params The URL.
		 * @return The downloaded array of items, or <code>null</code>
		 *            if an error occurred.
		 */
		protected JSONArray fetchJson(String... params) {
			JSONArray result = null;
			JSONObject json = null;
			try {
				String fileRootUrl = AppGlobals.appConfig.getAppKey();
				String jsonPath = CacheManager.getJsonPath(fileRootUrl, params[0]);
				
				// Download JSON
				if (DataManager.isNetworkAvailable(activity)) {
					CacheEntry jsonData = DataManager.downloadJson(fileRootUrl, params[0]);
					// -1 means no error. A 304 or an error leaves json null, so the cached copy is
					// read below.
					errorCode = ResponseHelper.getErrorCode(jsonData);
					// 304: not modified, the cached copy is used
					if (jsonData.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED &&
							errorCode == -1) {
						json = jsonData.body;
						CacheManager.putJson(jsonPath, jsonData.body);
					}
				}

				// Check cache
				if (json == null) {
					json = CacheManager.getJson(jsonPath);
				}
				// With no network, nothing cached and no earlier error code, the failure is
				// reported as 42001.
				if (json == null) {
					if (errorCode == -1) {
						errorCode = 42001;
					}
					return null;
				}

				// Process JSON
				result = json.getJSONObject("resultSet").getJSONArray("results");
				// For any link type other than "photos", only the item at itemIndex is kept,
				// reduced to "image" and a "title" taken from "caption". With the default
				// itemIndex of -1, result.get fails with JSONException.
				if (!UrlUtils.getLinkType(params[0]).
						equals("photos")) {
					JSONObject newItem = (JSONObject) result.get(itemIndex);
					JSONObject previousItem = newItem;
					newItem = new JSONObject();
					newItem.put("image", previousItem.getString("image"));
					newItem.put("title", previousItem.has("caption") ?
							previousItem.getString("caption") : "");
					JSONArray newResult = new JSONArray();
					newResult.put(newItem);
					result = newResult;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ErrorReporter.logException(e);
				errorCode = 42001;
				result = null;
			} catch (CacheException e) {
				// A recoverable cache failure is reported as 42003, any other as 42001.
				if (e.getRecoverable()) {
					errorCode = 42003;
					result = null;
				} else {
					errorCode = 42001;
					result = null;
				}
			}

			return result;
		} 

		/**
		 * Once the JSON has been converted to an array, this method replaces
		 * the old data and notifies listeners of an update.
		 * @param result The downloaded array of items, or <code>null</code>
		 *                  if an error occurred.
		 */
		protected void publishResults(JSONArray result) {
			// On failure the error dialog's button finishes the activity, so no empty slideshow is
			// left on screen.
			if (result == null) {
				ResponseHelper.showErrorDialog(activity, errorCode,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});
			} else {
				// Observers are invalidated before items is replaced and told it changed
				// afterwards.
				for (DataSetObserver observer : observers) {
					observer.onInvalidated();
				}
				items = result;
				for (DataSetObserver observer : observers) {
					observer.onChanged();
				} 
			}
		}
	}
	
	/**
	 * An asynchronous task for downloading images. 
	 */
	protected class BitmapLoadTask extends AsyncTask<ImageRequest, Bitmap, Void> {

		/** The request to retrieve the paths for the image. */
		private ImageRequest request;

		/**
		 * Loads the images in the background.
		 * @param requests The image paths and views to populate.
		 */
		@Override
		protected Void doInBackground(ImageRequest... requests) {
			return loadImages(requests);
		}

		/**
		 * Runs on the UI thread after the images have been loaded.
		 * @param result Nothing.
		 */
		@Override
		protected void onPostExecute(Void result) {
			onImageTaskDone(result);
		}

		/**
		 * An intermediate state, posted by {@link #loadImages(ImageRequest...)}
		 * to display a downloaded image.
		 * @param bitmap The downloaded bitmap.
		 */
		@Override
	    protected void onProgressUpdate(Bitmap... bitmap) {
	        showImage(bitmap);
	    }

		/**
		 * Downloads the images from the main data source. If a thumbnail is available, it
		 * is downloaded first, and displayed before the high resolution version has finished
		 * downloading.
		 * @param params The image requests.
		 * @return Nothing.
		 */
		protected Void loadImages(ImageRequest... params) {
			// enqueueImage sets the flag before starting this task, and it is only cleared on the
			// UI thread in onImageTaskDone.
			
			// Load small image
			try {
				request = params[0];
				String rootUrl = AppGlobals.appConfig.getAppKey();
				// A thumbnail is shown first when there is one, and the full image then replaces
				// it in the same view.
				if (request.smallUrl != null && !request.smallUrl.equals("")) {
					String smallImagePath = CacheManager.getFilePath(
							rootUrl, request.smallUrl);
					Bitmap bitmap = CacheManager.getBitmap(smallImagePath);
					if (bitmap == null) {
						bitmap = DataManager.downloadBitmap(request.smallUrl,
								smallImagePath, rootUrl);
					}
					if (bitmap != null) {
						publishProgress(bitmap);
					}
				}

				// Load full image
				String imagePath = CacheManager.getFilePath(AppGlobals.appConfig.getAppKey(), request.url);
				Bitmap bitmap = CacheManager.getBitmap(imagePath);
				if (bitmap == null) {
					bitmap = DataManager.downloadBitmap(request.url, imagePath, rootUrl);
				}
				if (bitmap != null) {
					publishProgress(bitmap);
				}
			} catch (CacheException e) {
				e.printStackTrace();
				ErrorReporter.logException(e);
			}
			
			return null;
		}

		/**
		 * Displays the result.
		 * @param params The downloaded bitmap.
		 */
		protected void showImage(Bitmap... params) {
			if (params[0] != null && request.imageView != null) {
				request.imageView.setImageBitmap(params[0]);
			}
		}

		/**
		 * Check if there are any other pending requests and, if so, executes
		 * another asynchronous task.
		 * @param result Nothing.
		 */
		protected void onImageTaskDone(Void result) {
			// progressBar must be non-null. Both adapters always set it.
			request.progressBar.setVisibility(View.GONE);
			// Unlike enqueueImage, this read of the queue is not synchronized.
			if (pendingImages.size() > 0) {
				AppUtils.executeTask(new BitmapLoadTask(), pendingImages.remove(0));
			} else {
				imageLoading = false;
			}
		}
	}
}
