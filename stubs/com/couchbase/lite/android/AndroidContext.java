package com.couchbase.lite.android;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for Couchbase Lite 1.x's AndroidContext (the library is not served). It wraps an
 * Android context and names the directory the Manager keeps its databases in; subclasses may
 * point it elsewhere.
 */
public class AndroidContext {

    private final Context wrappedContext;

    public AndroidContext(Context context) {
        this.wrappedContext = context;
    }

    public File getFilesDir() {
        return wrappedContext.getFilesDir();
    }

    public Context getWrappedContext() {
        return wrappedContext;
    }
}
