/*
 * Registers the device for push messages off the UI thread, passing the given key as the only
 * sender id.
 */
package com.evlalor.cashew.launcher.image;

import android.content.Context;
import android.os.AsyncTask;

public class ServiceTask extends AsyncTask<Void,Void,Void>{

    private Context context;
    private String key;

    public ServiceTask(Context context,String key) {
        this.context = context;
        this.key = key;
    }



    @Override
    protected Void doInBackground(Void... params) {
        com.google.android.gcm.GCMRegistrar.register(context, new String[]{key});
        return null;
    }
}
