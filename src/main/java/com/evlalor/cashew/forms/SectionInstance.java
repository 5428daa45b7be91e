/*
 * Holds one repetition of a form section: its id, -1 while unsaved, the field list built for it,
 * and the view render assigned. The view stays null until setView is called, and updateVisibility
 * skips instances while it is null.
 */
package com.evlalor.cashew.forms;

import android.view.View;

import com.evlalor.cashew.forms.fields.FormField;

import java.util.List;

public class SectionInstance {
    private FormSection form;
    private int id;
    private List<FormField> fields;
    private View view;

    public SectionInstance(FormSection form, int id, List<FormField> fields) {
        this.form = form;
        this.id = id;
        this.fields = fields;

        view = null;
    }

    public FormSection getSection() {
        return form;
    }

    public int getId() {
        return id;
    }

    public List<FormField> getFields() {
        return fields;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
