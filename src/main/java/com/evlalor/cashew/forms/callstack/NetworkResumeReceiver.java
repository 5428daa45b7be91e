package com.evlalor.cashew.forms.callstack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlalor.cashew.data.DataManager;

/**
 * Registered by the call stack worker while it waits: when a network comes back, the worker is
 * woken so the queued calls are sent.
 */
public class NetworkResumeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DataManager.isNetworkAvailable(context)) {
            CallStack.getInstance().wakeWorker();
        }
    }
}
