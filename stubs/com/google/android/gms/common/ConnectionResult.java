package com.google.android.gms.common;

/**
 * Stand-in for the Google Play services connection result codes (Play services are not served
 * here): only the success code the app compares against.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
