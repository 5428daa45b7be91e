/*
 * Downloads a form file on a background thread through DataManager.download, forwards progress to
 * the UI thread, then opens the cached file or reports the outcome. Progress comes in two shapes:
 * (0, length) once the content length is known, and one delta per callback. request and result are
 * set in the background step and read later by the UI-thread callbacks. Only the first
 * DownloadRequest passed to execute is used.
 */
package com.evlalor.cashew.forms.download;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;

import java.io.File;

/*
* This task is used to download and then open a form related file
* */
public class FormFileDownloadTask extends AsyncTask<DownloadRequest, Integer, File> {

    /**
     * Set in downloadFile; updateProgress and finishDownload read it, so they rely on the
     * background step having started.
     */
    DownloadRequest request;
    /**
     * Checked against Succeed in toast mode to decide whether to announce the update.
     */
    DataManager.DownloadResult result;

    @Override
    protected File doInBackground(DownloadRequest... args) {
        return downloadFile(args);
    }

    @Override
    protected void onCancelled(File result) {
        // Deletes the file the background step returned, if there is one.
        deleteFile(result);
    }

    @Override
    protected void onPostExecute(File result) {
        finishDownload(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    protected File downloadFile(DownloadRequest... args) {

        File result = null;

        try {
            request = args[0];

            // A CacheException from download or getFile leaves result null, which finishDownload
            // reports as an error.
            this.result = DataManager.download(
                    AppGlobals.appConfig.getAppKey(), request.url, request.fileName,
                    new DataManager.ProgressListener() {
                        @Override
                        public void onProgress(int delta) {
                            publishProgress(delta);
                        }

                        @Override
                        public void onContentLength(int contentLength) {
                            publishProgress(0, contentLength);
                        }
                    });

            // The returned file is looked up in the cache by name rather than taken from the
            // download call.
            result = CacheManager.getFile(request.fileName);
        }
        catch (CacheException e) {}

        return result;
    }

    protected void updateProgress(Integer... progress) {
        // A first value of 0 comes from onContentLength or a zero delta and, in toast mode, shows
        // the updating toast.
        int delta = progress[0];
        if(delta == 0) {
            if(request.showToasts) Toast.makeText(request.activity, R.string.file_updating, Toast.LENGTH_LONG).show();
        }

        if(request.progressDialog != null) {
            // Two values mean the length is known: the old dialog is replaced by a horizontal one
            // with that maximum, whose cancel also cancels the task. A length of 0 or less keeps
            // the old dialog.
            if(progress.length > 1) {
                int length = progress[1];
                if(length > 0) {
                    request.progressDialog.dismiss();

                    ProgressDialog dialog = new ProgressDialog(request.activity);
                    dialog.setTitle(R.string.downloading_title);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            FormFileDownloadTask.this.cancel(true);
                        }
                    });

                    dialog.setMax(length);
                    dialog.setProgress(0);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    request.progressDialog = dialog;
                    request.progressDialog.show();
                }
            }
            else request.progressDialog.setProgress(delta);
        }
    }

    protected void finishDownload(File file) {
        if(request.progressDialog != null) request.progressDialog.cancel();
        if(file != null && file.exists()) {
            // Without toasts the file is opened in an app; with toasts a message appears only when
            // download returned Succeed.
            if (request.showToasts == false) AppUtils.openFileWithApp(request.activity, 1, file);
            else if (result == DataManager.DownloadResult.Succeed)
                Toast.makeText(request.activity, R.string.file_updated, Toast.LENGTH_LONG).show();
        }
        else {
            // A null or missing file is reported as a toast or as an error dialog, matching
            // showToasts.
            if(request.showToasts) Toast.makeText(request.activity, R.string.downloading_error, Toast.LENGTH_LONG).show();
            else DialogHelper.showErrorDialog(request.activity, R.string.downloading_error);
        }
    }

    protected void deleteFile(File result) {
        if(result != null && result.exists()) result.delete();
    }
}
