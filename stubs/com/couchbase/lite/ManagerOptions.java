package com.couchbase.lite;

/**
 * Stand-in for Couchbase Lite 1.x's ManagerOptions (the library is not served). The app only
 * passes Manager.DEFAULT_OPTIONS, so it holds no settings.
 */
public class ManagerOptions {
}
