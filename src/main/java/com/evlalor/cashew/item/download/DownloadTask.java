/*
 * Downloads one item's file in the background and then reacts on the UI side. doInBackground takes
 * the first DownloadRequest and fetches the item into a cache path built from the app key and the
 * request key. It returns the cached File, or null after a CacheException. Progress and total
 * reports go through publishProgress into onProgressUpdate. Afterwards the file is opened, or an
 * update is confirmed or reported as failed, and cancellation deletes the file.
 */
package com.evlalor.cashew.item.download;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.item.ItemOpener;
import com.evlalor.cashew.tool.DialogHelper;

import java.io.File;

public class DownloadTask extends AsyncTask<DownloadRequest, Integer, File> {

  /**
   * Kept from doInBackground so the callbacks on the UI thread can reach the dialog, context and
   * flag.
   */
  DownloadRequest request;
  DataManager.DownloadResult result;

  @Override
  protected File doInBackground( DownloadRequest... params ) {
    File f = null;
    try {
      request = params[0];
      String cacheKey = CacheManager.getPdfPath( AppGlobals.appConfig.getAppKey(), request.key );
      result = DataManager.download( request.key, cacheKey, new DataManager.ProgressListener() {
        public void onProgress( int progress ) {
          publishProgress( progress );
        }

        public void onTotal( int total ) {
          // A two-element report marks the total: progress[0] is 0 and progress[1] is the size.
          publishProgress( 0, total );
        }
      }, AppGlobals.appConfig.getAppKey(), false );
      f = CacheManager.getFile( cacheKey );
    } catch ( CacheException ex ) {
      Log.e( "DownloadTask", "Download failed", ex );
    }
    return f;
  }

  @Override
  protected void onProgressUpdate( Integer... progress ) {
    // progress[0] is 0 both for a total report and for a progress value of zero, so either one
    // shows the updating toast.
    if ( progress[0] == 0 && request.updating ) {
      Toast.makeText( request.context,
          R.string.file_updating, Toast.LENGTH_LONG ).show();
    }
    if ( request.dialog != null ) {
      if ( progress.length > 1 ) {
        // total size reported
        int total = progress[1];
        if ( total > 0 ) {
          request.dialog.dismiss();
          // The caller's dialog is replaced because the max is only known now. With a total of
          // 2048, progress 512 fills a quarter, and cancelling the dialog cancels this task.
          ProgressDialog dialog = new ProgressDialog( request.context );
          dialog.setTitle( R.string.downloading_title );
          dialog.setCancelable( true );
          dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            public void onCancel( DialogInterface dialog ) {
              DownloadTask.this.cancel( true );
            }
          } );
          dialog.setMax( total );
          dialog.setProgress( 0 );
          dialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
          request.dialog = dialog;
          request.dialog.show();
        }
      } else {
        request.dialog.setProgress( progress[0] );
      }
    }
  }

  @Override
  protected void onPostExecute( File f ) {
    finish( f );
  }

  @Override
  protected void onCancelled( File f ) {
    deleteFile( f );
  }

  protected void finish( File f ) {
    if ( request.dialog != null ) {
      request.dialog.cancel();
    }
    if ( f != null && f.exists() ) {
      if ( !request.updating ) {
        ItemOpener.openPdfFile( request.context, f );
      } else if ( result == DataManager.DownloadResult.Succeed ) {
        Toast.makeText( request.context, R.string.file_updated, Toast.LENGTH_LONG )
            .show();
      }
    } else {
      if ( request.updating ) {
        Toast.makeText( request.context,
            R.string.downloading_error, Toast.LENGTH_LONG ).show();
      } else {
        DialogHelper.showErrorDialog( request.context,
            R.string.downloading_error );
      }
    }
  }

  protected void deleteFile( File f ) {
    if ( f != null && f.exists() ) {
      f.delete();
    }
  }

}
