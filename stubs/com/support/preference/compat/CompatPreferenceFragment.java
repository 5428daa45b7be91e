package com.support.preference.compat;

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
 * ListView. It keeps its screen in a framework PreferenceManager, whose members for that are not
 * public and are reached by reflection.
 */
public class CompatPreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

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
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    /** Inflates the XML preference hierarchy and adds it to the current one. */
    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen screen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, getPreferenceScreen());
        if (Boolean.TRUE.equals(callManager("setPreferences", new Class<?>[] { PreferenceScreen.class }, screen))) {
            bindPreferences();
        }
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager.findPreference(key);
    }

    private PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) callManager("getPreferenceScreen", new Class<?>[0]);
    }

    private void bindPreferences() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null && list != null) {
            preferenceScreen.bind(list);
        }
    }

    /** Calls a PreferenceManager member that the framework keeps from apps. */
    private Object callManager(String name, Class<?>[] types, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("PreferenceManager." + name + " unavailable", e);
        }
    }
}
