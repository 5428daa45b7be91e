package com.evlalor.cashew.forms;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.tool.AppUtils;

/**
 * AsyncTask used to display a specific image from cache in an ImageView.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
	/* Fields */
	private String dataKey;
	private String sourceUrl;
	private String tag;
	private ImageView imageView;
	private View progressBar;
	private Context context;
	private com.google.android.gms.maps.model.Marker infoWindowMarker;
	

	/* Constructor */
	public ImageLoadTask(String dataKey, String sourceUrl, String tag, ImageView imageView, ProgressBar progressBar) {
		// The context comes from the ImageView, so imageView must not be null.
		this.context = imageView.getContext();
		this.sourceUrl = sourceUrl;
		this.tag = tag;
		this.dataKey = dataKey;
		this.imageView = imageView;
		this.progressBar = progressBar;
	}
	
	
	/**
	 * @param marker marker whose info window is shown again once the bitmap has been shown
	 */
	public void setInfoWindowMarker(com.google.android.gms.maps.model.Marker marker) {
		this.infoWindowMarker = marker;
	}


	/**
	 * Called from the doInBackground method.
	 * Gets the bitmap containing the image in the cache.
	 * Triggers a download if the bitmap is not in the cache,
	 * and the app currently has an internet connection.
	 * @param params are not used
	 * @return generated Bitmap object, or null if the Bitmap generation failed
	 */
	protected Bitmap loadBitmap(Void... params) {
		String appId = AppGlobals.appConfig.getAppKey();
		String extension = AppUtils.getUrlExtension(this.sourceUrl);
		String assetPath = CacheManager.getAssetPath(this.dataKey, this.tag, extension);
		
		//	Check if the bitmap is in the cache or not
		if(!CacheManager.contains(assetPath) && DataManager.isOnline(this.context)) {
			try {
				//	Download bitmap from server
				DataManager.DownloadResult result = DataManager.download(appId, tag, assetPath, null);
				
				if(result == DataManager.DownloadResult.Succeed) {
					//	If download succeeded, then put bitmap in cache
					CacheManager.commitTmp(assetPath);
					// Drops any bitmap held for this path, so the next read decodes the newly
					// committed file.
					CacheManager.removeBitmap(assetPath, true);
				}
			} catch(CacheException ce) {
				ce.printStackTrace();
				com.crash.reporting.ErrorReporter.logException(ce);
			}
		}
		
		//	Once bitmap is either in cache or not (if download fails), get bitmap using CacheManager
		Bitmap resultBitmap = null;
		
		// Runs only when the asset is in the cache after the download attempt.
		if(CacheManager.contains(assetPath)) {
			int maxDimension = 0;
			
			//	In some cases, ImageView dimensions might be unavailable if the task is loaded right away at the creation of the view.
			//	We put the current thread to sleep to wait for the View to initialize.
			int attempts = 10;
			// Waits at most 10 x 500 ms = 5 seconds for the view to be measured; an interrupt
			// retries without counting down, so repeated interrupts can extend the wait.
			while(this.imageView.getWidth() == 0 && attempts > 0) {
				try {
					Thread.sleep(500);
					attempts--;
				} catch (InterruptedException ie) {
					//	Nothing to do if the interruption happens
				}
			}
			maxDimension = this.imageView.getWidth();
			// A zero width after all attempts leaves the result null, so nothing is shown and the
			// progress bar stays visible.
			if(maxDimension != 0) {
				resultBitmap = CacheManager.getBitmapSized(assetPath, maxDimension, maxDimension);
			}
		}
		return resultBitmap;
	}
	
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		return loadBitmap(params);
	}
	
	
	/**
	 * Called after the Bitmap loading async task is finished.
	 * If the Bitmap object result is not null, it is assigned to the calling ImageView.
	 * The ProgressBar is also hidden.
	 * @param result the generated Bitmap object
	 */
	protected void showBitmap(Bitmap result) {
		if(result != null) {
			Object currentTag = this.imageView.getTag();
			boolean valid = false;
			
			//	It is possible that the current ImageView has been reused to show another bitmap.
			//	Checking that the bitmap tag matches the ImageView tag can prevent displaying a bitmap already outdated.
			if(currentTag != null && currentTag instanceof String) {
				if(((String)currentTag).equals(this.tag)) {
					valid = true;
				}
			}
			
			// A non-String or null tag counts as a match, so only a String tag that differs from
			// this task's tag blocks the bitmap.
			if(valid == true || (currentTag == null || !(currentTag instanceof String))) {
				this.imageView.setImageBitmap(result);
				this.imageView.setVisibility(View.VISIBLE);
				this.progressBar.setVisibility(View.GONE);
				
				//	If a callback has been set, notify it now
				if(this.infoWindowMarker != null) this.infoWindowMarker.showInfoWindow();
			}
		}
	}
	
	
	@Override
	protected void onPostExecute(Bitmap result) {
		showBitmap(result);
	}
}
