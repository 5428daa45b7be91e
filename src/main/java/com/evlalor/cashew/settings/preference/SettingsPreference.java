/*
 * Base for settings rows tied to a SettingsFragment. The constructor uses the fragment's activity
 * as the preference context, keeps the fragment, and calls updateSummary right away. Subclass
 * fields set in their own constructor bodies are therefore not yet assigned when updateSummary
 * first runs.
 */
package com.evlalor.cashew.settings.preference;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.preference.Preference;

import com.evlalor.cashew.push.settings.SettingsFragment;

public abstract class SettingsPreference extends Preference {

    protected SettingsFragment fragment;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SettingsPreference(SettingsFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        updateSummary();
    }

    @SuppressLint("NewApi")
    public Activity getFragmentActivity() {
        // Returns null after detachFragment.
        return fragment != null ? fragment.getActivity() : null;
    }

    public abstract void updateSummary();

    public void detachFragment() {
        fragment = null;
    }

}
