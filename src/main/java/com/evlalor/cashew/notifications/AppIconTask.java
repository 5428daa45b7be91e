/*
 * Finds the icon for a notification's app off the UI thread and then shows it in the given view.
 * The catalog icon is used first. If there is none, the app is looked up and its icon URL is
 * downloaded into the file cache. The result is null when the app is unknown or caching fails.
 */
package com.evlalor.cashew.notifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cashew.data.AppCatalog;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.launcher.apps.AppInfo;

public class AppIconTask extends AsyncTask<Void, Void, Bitmap> {

    private Context context;

    private NotificationData notification;
    private ProgressBar progressBar;

    private ImageView imageView;

    public AppIconTask(Context context, NotificationData notification, ProgressBar progressBar, ImageView imageView) {
        this.context = context;
        this.notification = notification;
        this.progressBar = progressBar;
        this.imageView = imageView;
    }


    @Override
    protected Bitmap doInBackground(Void... params) {
        final Bitmap bitmap = AppCatalog.getAppIcon(context, notification.appId);
        if (bitmap == null) {
            // Null if the catalog does not contain the app.
            final AppInfo appInfo = AppCatalog.findApp(notification.appId);
            if (appInfo == null) {
                return null;
            }
            final String imageUrl = appInfo.icon;
            // The cache path is built from the app id and the URL, the same pair the download call
            // is given.
            final String filePath = CacheManager.getFilePath(notification.appId, imageUrl);

            try {
                return DataManager.downloadBitmap(appInfo.icon,filePath,notification.appId);
            } catch (CacheException e) {
                // The failure is reported, and the method then returns the catalog bitmap, which
                // is null here, so no icon is shown.
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showIcon(bitmap);
    }

    protected void showIcon(Bitmap bitmap) {
        // The view's tag must equal this notification's id, boxed as an Integer. A view rebound to
        // another notification keeps its icon, and a null bitmap leaves the progress bar visible.
        if (bitmap != null && imageView.getTag().equals(notification.id)) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }
}
