/*
 * Saves whether launcher notifications are enabled in the push preferences, doing the write on a
 * background thread instead of the caller's.
 */
package com.evlalor.cashew.launcher.image;

import android.content.Context;
import android.os.AsyncTask;

import com.evlalor.cashew.push.PushPreferences;

public class SetupTask extends AsyncTask<Void,Void,Void>{

    private Context context;
    private boolean enabled;

    public SetupTask(Context context,boolean enabled) {
        this.context = context;
        this.enabled = enabled;
    }



    @Override
    protected Void doInBackground(Void... params) {
        PushPreferences.setLauncherNotifications(context,enabled);
        return null;
    }
}
