package com.support.preference.compat;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for a support-library PreferenceFragment (the library the app used is not served): a
 * support-v4 Fragment that inflates android.preference screens from XML and shows them in a
 * ListView, as the framework's PreferenceFragment does for framework fragments. It drives the
 * framework PreferenceManager through the members that the framework keeps for its own fragment;
 * those that are not public are reached by reflection.
 */
public class CompatPreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;
    private static final String PREFERENCES_TAG = "android:preferences";

    private PreferenceManager preferenceManager;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        list.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferences();
        if (savedInstanceState != null) {
            Bundle container = savedInstanceState.getBundle(PREFERENCES_TAG);
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            if (container != null && preferenceScreen != null) {
                preferenceScreen.restoreHierarchyState(container);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        callManager("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callManager("dispatchActivityDestroy", new Class<?>[0]);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            Bundle container = new Bundle();
            preferenceScreen.saveHierarchyState(container);
            outState.putBundle(PREFERENCES_TAG, container);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callManager("dispatchActivityResult", new Class<?>[] { int.class, int.class, Intent.class },
                requestCode, resultCode, data);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        Object changed = callManager("setPreferences", new Class<?>[] { PreferenceScreen.class }, preferenceScreen);
        if (Boolean.TRUE.equals(changed)) {
            bindPreferences();
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) callManager("getPreferenceScreen", new Class<?>[0]);
    }

    /** Inflates the XML preference hierarchy and adds it to the current one. */
    public void addPreferencesFromResource(int preferencesResId) {
        setPreferenceScreen(preferenceManager.inflateFromResource(getActivity(), preferencesResId,
                getPreferenceScreen()));
    }

    public Preference findPreference(CharSequence key) {
        if (preferenceManager == null) {
            return null;
        }
        return preferenceManager.findPreference(key);
    }

    public ListView getListView() {
        return list;
    }

    private void bindPreferences() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null && list != null) {
            preferenceScreen.bind(list);
        }
    }

    /** Calls a PreferenceManager member that the framework keeps package-private. */
    private Object callManager(String name, Class<?>[] types, Object... args) {
        if (preferenceManager == null) {
            return null;
        }
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("PreferenceManager." + name + " unavailable", e);
        }
    }
}
