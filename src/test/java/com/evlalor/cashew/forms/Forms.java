package com.evlalor.cashew.forms;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.launcher.Screens;

import java.io.File;
import java.util.List;
import java.util.Map;

import host.Host;

/**
 * The forms tests' way in: the host started from the launcher icon, logged in as the demo user,
 * app 1002 opened with its offline copy downloaded; the form screen's fields found by label, and
 * what a picture field shows and the server holds for a field.
 */
final class Forms {

    static final File FILES = new File("stubs/server/data/files");

    static Host open() throws Exception {
        Host h = new Host(false);
        h.start();
        h.tap("No");
        Screens.logIn(h, "demo@example.com");
        h.tap("Rider Forms");
        h.tap("OK");
        h.tap("No");
        return h;
    }

    /** A new report with its required fields filled in, left on its Session page. */
    static void fillRequired(Host h, String name) {
        h.menu("Add");
        h.tap("form_intro_start");
        h.type("Rider name/field", name);
        h.tap("Session date/button_edit");
        h.tap("OK");
        h.type("Rider/spinner", "Alice Martin North");
        page(h, "Session");
        h.type("Laps/field", "5");
    }

    /** Swipes the form to the page with this title. */
    static void page(Host h, String title) {
        android.support.v4.view.ViewPager pager = h.front().findViewById(R.id.form_container);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) {
                pager.setCurrentItem(i, false);
            }
        }
        h.settle();
    }

    /** The field (label, value views, error) whose label reads so, on the page shown. */
    static View field(Host h, String label) {
        View found = find(h.front().getWindow().getDecorView(), R.id.field_name, label);
        if (found == null) {
            throw new AssertionError("no field " + label + " shown");
        }
        return (View) found.getParent();
    }

    static <T extends View> T in(Host h, String label, int id) {
        return field(h, label).findViewById(id);
    }

    static String text(Host h, String label, int id) {
        return ((TextView) in(h, label, id)).getText().toString();
    }

    /** The error under the field, null when none shows. */
    static String error(Host h, String label) {
        TextView error = in(h, label, R.id.field_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** The pictures a picture field's pager shows. */
    static int pictures(View view) {
        if (view instanceof android.support.v4.view.ViewPager) {
            return ((ViewGroup) view).getChildCount();
        }
        int found = 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found += pictures(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** The values the server holds for a field of the instance, as a list. */
    @SuppressWarnings("unchecked")
    static String values(Map<String, Object> instance, String fieldId) {
        for (Map<String, Object> section : (List<Map<String, Object>>) instance.get("sectionInstances")) {
            for (Map<String, Object> f : (List<Map<String, Object>>) section.get("fieldInstances")) {
                if (fieldId.equals(f.get("form_field_id"))) {
                    StringBuilder out = new StringBuilder();
                    for (Map<String, Object> v : (List<Map<String, Object>>) f.get("valueInstances")) {
                        out.append(out.length() == 0 ? "" : ", ").append(v.get("value"));
                    }
                    return "[" + out + "]";
                }
            }
        }
        return null;
    }

    /** As a person sees it: a visible view, and of a pager the page shown only. */
    private static View find(View view, int id, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id && ((TextView) view).getText().toString().replace(" *", "").equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                boolean offPage = group instanceof android.support.v4.view.ViewPager
                        && (child.getLeft() > group.getScrollX() || child.getRight() <= group.getScrollX());
                View found = offPage ? null : find(child, id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
