/*
 * Keeps up to two Google Analytics trackers, a primary and a secondary, in static state shared by
 * every caller, and sends the same screen views and events to whichever of them is open. start
 * must run first to get the GoogleAnalytics instance; until then, creating trackers only resets
 * state. The tracking IDs are set separately, and trackers are opened lazily from them by
 * checkSessionTimeout, setTrackingId or setSecondaryTrackingId. A session lasts while activity is
 * refreshed within five minutes and the session count stays above zero. When either lapses, both
 * trackers are flushed and closed, and the next timeout check opens fresh ones that start a new
 * session.
 */
package com.evlalor.cashew.tool;

import android.content.Context;

import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.TabStack;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.DeviceInfo;

import org.json.JSONObject;

public class AnalyticsTracker {

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long SESSION_TIMEOUT = 5 * 60 * 1000L;

    private static GoogleAnalytics gaInstance;
    /**
     * Time of the last recorded activity in epoch milliseconds, or -1 when no tracker session is
     * running; -1 makes the next checkSessionTimeout always see a timeout.
     */
    private static long lastActivityTime = -1;
    /**
     * Counted up and down by callers; reaching exactly zero closes both trackers. It is not
     * bounded, so a decrement below zero closes nothing.
     */
    private static int activeSessionCount = 0;

    /**
     * A null ID means that tracker is not wanted; an empty ID is stored but never turned into a
     * tracker.
     */
    private static String primaryTrackingId = null;
    private static String secondaryTrackingId = null;
    private static Tracker primaryTracker = null;
    private static Tracker secondaryTracker = null;

    public static void start(Context context) {
        // Queued hits go out on a dispatch period of 30, and dry run in debug builds keeps hits
        // from being sent.
        GAServiceManager.getInstance().setDispatchPeriod(30);
        gaInstance = GoogleAnalytics.getInstance(context);
        gaInstance.setDryRun(AppGlobals.packageSettings.isDebug);
    }

    /**
     * True once every tracker whose ID is set has been opened. An empty ID passes the null check
     * but createTrackers skips it, so it keeps this false and each later check retries creation.
     */
    private static boolean areTrackersReady() {
        return (primaryTrackingId == null || primaryTracker != null) && (secondaryTrackingId == null || secondaryTracker != null);
    }

    private static boolean hasTracker() {
        return primaryTracker != null || secondaryTracker != null;
    }

    private static void createTrackers(Context context) {
        if (gaInstance != null) {
            // Each tracker is opened only if it is missing and its ID is non-empty, so calling
            // this again leaves open trackers alone; setStartSession makes the next hit start a
            // new session.
            if (primaryTracker == null && primaryTrackingId != null && !primaryTrackingId.equals("")) {
                primaryTracker = gaInstance.getTracker(primaryTrackingId);
                primaryTracker.setStartSession(true);
            }
            if (secondaryTracker == null && secondaryTrackingId != null && !secondaryTrackingId.equals("")) {
                secondaryTracker = gaInstance.getTracker(secondaryTrackingId);
                secondaryTracker.setStartSession(true);
            }
            // Starts the timeout window, even if neither tracker was opened.
            lastActivityTime = System.currentTimeMillis();
        } else {
            // Without start having run there is nothing to open trackers from, so the state is
            // reset instead.
            destroyTrackers(false);
        }
    }

    private static void destroyTrackers(boolean keepPrimary) {
        // Asks the service to send queued hits before any tracker is closed.
        GAServiceManager.getInstance().dispatch();
        // keepPrimary lets a change of secondary ID close only the secondary tracker.
        if (!keepPrimary && primaryTracker != null) {
            if (gaInstance != null) {
                gaInstance.closeTracker(primaryTracker);
            }
            primaryTracker = null;
        }
        if (secondaryTracker != null) {
            if (gaInstance != null) {
                gaInstance.closeTracker(secondaryTracker);
            }
            secondaryTracker = null;
        }
        // Marks the session as ended, so the next checkSessionTimeout rebuilds both trackers.
        lastActivityTime = -1;
    }

    public static void incrementSessionCount() {
        activeSessionCount++;
    }

    public static void checkSessionTimeout(Context context) {
        long currentTime = System.currentTimeMillis();
        // Example: last activity at 1000 and now 301001 gives 301001 > 301000, a timeout, so both
        // trackers close and reopen as a new session. Within the window, only trackers missing for
        // a set ID are opened.
        if (currentTime > lastActivityTime + SESSION_TIMEOUT) {
            destroyTrackers(false);
            createTrackers(context);
        } else if (!areTrackersReady()) {
            createTrackers(context);
        }
    }

    public static void refreshSessionTime() {
        // Extends the window only while a tracker is open, so the -1 no-session marker is
        // otherwise kept.
        if (hasTracker()) {
            lastActivityTime = System.currentTimeMillis();
        }
    }

    public static void decrementSessionCount() {
        activeSessionCount--;
        if (activeSessionCount == 0) {
            destroyTrackers(false);
        }
    }

    /**
     * A null context leaves the ID unchanged. Trackers are created here only when none is open: if
     * the secondary is already open, the primary waits for the next checkSessionTimeout, and an
     * open primary keeps its old ID until a timeout rebuilds it.
     */
    public static void setTrackingId(String trackingId, Context context) {
        if (context != null) {
            primaryTrackingId = trackingId;
            if (!hasTracker()) {
                createTrackers(context);
            }
        }
    }

    public static void setSecondaryTrackingId(JSONObject gaJson, Context context) {
        // optString gives an empty string when GA_id is absent, so the old secondary is closed and
        // no new one opens.
        String newTrackingId = gaJson.optString("GA_id");
        if (context != null) {
            String oldTrackingId = secondaryTrackingId;
            secondaryTrackingId = newTrackingId;
            // Only a real change of ID closes the old secondary; the first ID (old null) or the
            // same ID keeps it open.
            if (oldTrackingId != null && !oldTrackingId.equals(newTrackingId)) {
                destroyTrackers(true);
            }
            if (!areTrackersReady()) {
                createTrackers(context);
            }
        }
    }

    public static void clearSecondaryTrackingId() {
        secondaryTrackingId = null;
        destroyTrackers(true);
    }

    public static void sendScreen(String screenName) {
        if (primaryTracker != null) {
            applyUserDimension(primaryTracker);
            primaryTracker.sendView(screenName);
        }
        if (secondaryTracker != null) {
            applyUserDimension(secondaryTracker);
            secondaryTracker.sendView(screenName);
        }
    }

    /**
     * Nothing is sent unless the current activity is alive, has a tab adapter and knows tabName;
     * the screen path is the tab's path plus the link ID derived from subName.
     */
    public static void sendEncodedScreen(String tabName, String subName) {
        CashewActivity activity = CashewActivity.getInstance();
        if (activity != null && AppUtils.isActivityAlive(activity) && (activity.getTabPagerAdapter() != null)) {
            TabStack tabStack = activity.getTabPagerAdapter().findByTabId(tabName);
            if (tabStack != null) {
                sendScreen(tabStack.buildPath() + "/" + UrlUtils.getLinkId(subName));
            }
        }
    }

    public static void sendScreenPath(String tabName, String screenName) {
        CashewActivity activity = CashewActivity.getInstance();
        if (activity != null && AppUtils.isActivityAlive(activity) && activity.getTabPagerAdapter() != null) {
            TabStack tabStack = activity.getTabPagerAdapter().findByTabId(tabName);
            if (tabStack != null) {
                sendScreen(tabStack.buildPath() + "/" + screenName);
            }
        }
    }

    public static void sendTimedEvent(String targetId) {
        // Category Launcher, action targetId, label the app name, value the app ID; the ID must
        // parse as a long or NumberFormatException is thrown.
        sendLauncherEvent(targetId, AppGlobals.appName, Long.parseLong(AppGlobals.packageSettings.appId));
    }

    public static void sendLauncherEvent(String action, String target, long value) {
        sendEvent("Launcher", action, target, value);
    }

    private static void sendEvent(String category, String action, String label, long value) {
        if (primaryTracker != null) {
            applyUserDimension(primaryTracker);
            primaryTracker.sendEvent(category, action, label, value);
        }
        if (secondaryTracker != null) {
            applyUserDimension(secondaryTracker);
            secondaryTracker.sendEvent(category, action, label, value);
        }
    }

    /**
     * Custom dimension 1 carries whether the device is a tablet, set before each hit so every hit
     * includes it.
     */
    private static void applyUserDimension(Tracker tracker) {
        tracker.setCustomDimension(1, DeviceInfo.isTablet() ? "true" : "false");
    }
}
