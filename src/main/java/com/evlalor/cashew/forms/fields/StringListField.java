/*
 * Holds a hidden list of strings that callers set by index and that never gets a view.
 * populateViews copies the field's current values into values2. collectChanges converts values2
 * back into FieldOption values, reusing stored IDs by position.
 */
package com.evlalor.cashew.forms.fields;

import android.view.ViewGroup;

import com.evlalor.cashew.forms.FieldOption;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field for a simple list of strings, appears as "invisible"
 */
public class StringListField extends FormField {

    private List<String> values2;

    public StringListField(JSONObject schema) throws JSONException {
        super(schema, null);
        this.values2 = new ArrayList<>();
        enabled = false;
    }

    public void setValue(int index, String value) {
        // Pads with empty strings up to the index: setValue(2, "x") on an empty list gives ["",
        // "", "x"].
        while (index >= this.values2.size()) {
            this.values2.add("");
        }
        this.values2.set(index, value);
    }

    public List<String> getValueList() {
        return this.values2;
    }

    @Override
    public void inflateInto(ViewGroup parent) {
        // This field does nothing
    }

    @Override
    public void populateViews() {
        // values2 is filled afresh with the current texts, so a page shown again does not repeat them.
        this.values2.clear();
        for (FieldOption opt : currentValues) {
            this.values2.add(opt.getText());
        }
    }

    @Override
    public boolean collectChanges() {
        boolean changed = false;
        // With an empty list nothing is replaced and false is returned, so the stored values stay
        // as they were.
        if (this.values2.size() > 0) {
            Iterator<Integer> idIt = getValueIds();
            List<FieldOption> newValues = new ArrayList<>();
            for (String value2 : values2) {
                // IDs are matched by position, so the n-th string reuses the n-th stored ID; later
                // strings are created without one.
                if (idIt.hasNext()) {
                    newValues.add(new FieldOption(this, idIt.next(), value2));
                }
                else {                // This is a new item, don't know ID yet
                    newValues.add(new FieldOption(this, value2));
                }
            }
            changed = replaceValues(newValues);
        }
        return changed;
    }

    @Override
    protected void updateButtons() {
        // This field does nothing
    }

    @Override
    public void onParentValuesChanged(List<FieldOption> values) {
        // This field does nothing
    }
}
