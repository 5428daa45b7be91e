/*
 * Android service that controls the lifetime of the CallStack singleton. onCreate opens the
 * Couchbase store and only then obtains the call stack. Each start command starts the stack if it
 * is not running, or wakes its worker when the intent sets "resumeCallStack". onDestroy shuts the
 * stack down, and every start path returns START_STICKY so the system restarts the service after
 * killing it.
 */
package com.evlalor.cashew.forms.callstack;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.crash.reporting.ErrorReporter;
import com.couchbase.lite.CouchbaseLiteException;
import com.evlalor.cashew.data.cache.CouchbaseManager;

import java.io.IOException;

/**
 * Service that hosts the call stack.
 */
public class CallStackService extends Service {

    /**
     * Binding returns this binder, which exposes no methods.
     */
    private final IBinder binder = new LocalBinder();
    private CallStack callStack = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Local service binder to which UI components can bind in order to communicate with this service.
     */
    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        try {
            CouchbaseManager.open(this.getApplicationContext());
            // Reached only if opening Couchbase succeeded; otherwise callStack stays null and
            // start commands do nothing.
            callStack = CallStack.getInstance();
        } catch (CouchbaseLiteException | IOException exc) {
            exc.printStackTrace();
            ErrorReporter.logException(exc);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("CallStackService", "Received start id " + startId + ": " + intent);

        if (callStack == null) {
            // this may happen if CouchbaseManager.open fails... but we don't want to crash
            return START_STICKY;
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.

        if (!callStack.isRunning()) {
            callStack.start(getApplicationContext());
        } else {
            // Already running: wake the worker if asked to resume
            if (intent != null && intent.getBooleanExtra("resumeCallStack", false)) {
                callStack.wakeWorker();
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        CallStack.shutdown();
        callStack = null;
    }
}
