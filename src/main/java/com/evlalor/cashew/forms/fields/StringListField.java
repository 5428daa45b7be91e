/*
 * Holds a hidden list of strings that callers set by index and that never gets a view.
 * populateViews copies the field's current values into texts. collectChanges converts texts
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

    private List<String> texts;

    public StringListField(JSONObject schema) throws JSONException {
        super(schema, null);
        this.texts = new ArrayList<>();
        enabled = false;
    }

    public void setValue(int index, String value) {
        // Pads with empty strings up to the index: setValue(2, "x") on an empty list gives ["",
        // "", "x"].
        while (index >= this.texts.size()) {
            this.texts.add("");
        }
        this.texts.set(index, value);
    }

    public List<String> getValueList() {
        return this.texts;
    }

    @Override
    public void inflateInto(ViewGroup parent) {
        // This field does nothing
    }

    @Override
    public void populateViews() {
        // texts is filled afresh with the current texts, so a page shown again does not repeat them.
        this.texts.clear();
        for (FieldOption opt : currentValues) {
            this.texts.add(opt.getText());
        }
    }

    @Override
    public boolean collectChanges() {
        boolean changed = false;
        // With an empty list nothing is replaced and false is returned, so the stored values stay
        // as they were.
        if (this.texts.size() > 0) {
            Iterator<Integer> idIt = getValueIds();
            List<FieldOption> newValues = new ArrayList<>();
            for (String text : texts) {
                // IDs are matched by position, so the n-th string reuses the n-th stored ID; later
                // strings are created without one.
                if (idIt.hasNext()) {
                    newValues.add(new FieldOption(this, idIt.next(), text));
                }
                else {                // This is a new item, don't know ID yet
                    newValues.add(new FieldOption(this, text));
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
