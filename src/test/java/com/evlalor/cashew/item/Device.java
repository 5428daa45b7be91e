package com.evlalor.cashew.item;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import host.Host;

/** What the tests of the tabs need of the device: apps that take the links, a list scrolled to a row. */
public final class Device {

    private Device() {
    }

    /** A dialer, messenger, mail app, browser, YouTube app and PDF viewer are installed. */
    public static void installViewers() throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        String[][] filters = {{Intent.ACTION_DIAL, "tel", null}, {Intent.ACTION_VIEW, "sms", null}, {Intent.ACTION_SEND, null, "plain/text"},
                {Intent.ACTION_VIEW, "http", null}, {Intent.ACTION_VIEW, "vnd.youtube", null}, {Intent.ACTION_VIEW, "file", "application/pdf"}};
        for (String[] f : filters) {
            IntentFilter filter = new IntentFilter(f[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (f[1] != null) {
                filter.addDataScheme(f[1]);
            }
            if (f[2] != null) {
                filter.addDataType(f[2]);
            }
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        }
    }

    /** Scrolls the list (id "list") to the row and lets it draw. */
    public static ListView scroll(Host host, int row) {
        ListView list = (ListView) host.find("list");
        list.setSelection(row);
        host.settle();
        return list;
    }
}
