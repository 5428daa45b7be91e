/*
 * Loads an image for a view off the UI thread. It checks the file cache first and downloads only
 * when the cache misses and the network is up. The bitmap then reaches the UI thread through
 * publishProgress. A tag check keeps a late result off a view that has since been given a
 * different URL.
 */
package com.evlalor.cashew.launcher.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;

/**
 * Loads bitmaps and puts them into image views.
 */
public class BitmapLoadTask extends AsyncTask<BitmapLoadTask.ImageRequest, Bitmap, Void> {
    public static class ImageRequest {
        public ImageView imageView;
        public String appId;
        public String url;
        public ProgressBar progressBar = null;
    }

    private ImageRequest request;

    @Override
    protected Void doInBackground(ImageRequest... params) {
        try {
            // Only the first request is used. It is kept in a field so that onProgressUpdate,
            // which runs later on the UI thread, can reach the view.
            request = params[0];
            String filePath = CacheManager.getFilePath(request.appId, request.url);
            Bitmap bitmap = CacheManager.getBitmap(filePath);
            if (bitmap == null && DataManager.isNetworkAvailable(request.imageView.getContext())) {
                bitmap = DataManager.downloadBitmap(request.url, filePath, request.appId);
            }
            if (bitmap != null) {
                publishProgress(bitmap);
            }
        } catch (CacheException ex) {
            Log.e("BitmapLoadTask", "Image cache access failed", ex);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Bitmap... bitmaps) {
        showBitmap(bitmaps);
    }

    protected void showBitmap(Bitmap... bitmaps) {
        Bitmap bitmap = bitmaps[0];
        if (bitmap != null && request.imageView != null) {
            Object tag = request.imageView.getTag();
            // A null tag accepts any result; otherwise the tag must equal this request's URL.
            if (tag == null || tag.equals(request.url)) {
                request.imageView.setImageBitmap(bitmap);
                request.imageView.setVisibility(View.VISIBLE);
                if (request.progressBar != null) {
                    request.progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
