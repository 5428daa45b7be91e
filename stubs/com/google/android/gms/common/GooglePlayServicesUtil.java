package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Google Play services availability check (Play services are not served here).
 * The maps stand-in needs no Play services, so they are always reported available.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
