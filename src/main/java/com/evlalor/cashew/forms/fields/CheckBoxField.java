/*
 * Shows one checkbox per option of the field and writes the checked set back as field values each
 * time a box is toggled. inflateInto builds the boxes in the order of valuesById. populateViews
 * restores the boxes from currentValues, and collectChanges turns the checked boxes back into
 * FieldOption values. updateButtons, populateViews and the private helpers use checkboxContainer
 * without a null check, so inflateInto must run first. collectChanges alone tolerates a field that
 * was never inflated and then yields an empty list.
 */
package com.evlalor.cashew.forms.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.evlalor.cablepark.R;
import com.crash.reporting.ErrorReporter;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.forms.FormManager;
import com.evlalor.cashew.item.CellStyles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckBoxField extends FormField {

    private LinearLayout checkboxContainer = null;
    private CompoundButton.OnCheckedChangeListener checkedListener = null;

    public CheckBoxField(JSONObject schema, String parentItemKey) throws JSONException {
        super(schema, parentItemKey);
        // A single listener instance is shared by every box, so setListenersEnabled can detach it
        // and later reattach the same object.
        this.checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                commitChanges();
            }
        };
    }

    @Override
    public void inflateInto(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.container = inflater.inflate(R.layout.form_field_checkbox, parent, false);
        this.checkboxContainer = (LinearLayout) container.findViewById(R.id.checkbox_container);

        // Child order follows valuesById iteration order, and findCheckBox depends on a box's
        // child index matching the position that indexOfValue returns for its text.
        for (String value : valuesById.values()) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(value);
            checkBox.setOnCheckedChangeListener(this.checkedListener);
            checkboxContainer.addView(checkBox);
        }
        // Styling runs after the boxes are attached; a JSONException from one box stops styling
        // the remaining boxes, but the field stays in place and usable.
        parent.addView(container);
        try {
            for (int i = 0; i < this.checkboxContainer.getChildCount(); i++) {
                CheckBox checkBox = (CheckBox) this.checkboxContainer.getChildAt(i);
                CellStyles.applyDetailsStyle(checkBox, itemKey, true, true);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }
    }

    @Override
    protected void updateButtons() {
        // Boxes are editable in every mode except VIEW.
        boolean enabled = mode != FormManager.FormMode.VIEW;
        for (int i = 0, count = checkboxContainer.getChildCount(); i < count; i++) {
            CheckBox checkBox = (CheckBox) checkboxContainer.getChildAt(i);
            checkBox.setEnabled(enabled);
        }
    }

    @Override
    public void populateViews() {
        // The listener is detached so the setChecked calls below do not each trigger
        // commitChanges; it is reattached once the boxes match currentValues.
        setListenersEnabled(false);
        uncheckAll();
        if (currentValues.size() > 0) {
            for (FieldOption opt : currentValues) {
                // Values with no matching box are skipped, because getChildAt yields null for an
                // index outside the container.
                CheckBox box = findCheckBox(opt.getText());
                if (box != null)
                    box.setChecked(true);
            }
        }
        setListenersEnabled(true);
    }

    @Override
    public boolean collectChanges() {
        List<FieldOption> newValues = new ArrayList<>();
        if (this.checkboxContainer != null) {
            // Stored IDs are handed out by order, not matched by text: with two stored IDs and
            // three checked boxes, the first two checked boxes reuse those IDs and the third gets
            // -1.
            Iterator<Integer> idIt = getValueIds();
            for (int i = 0, count = checkboxContainer.getChildCount(); i < count; i++) {
                CheckBox checkBox = (CheckBox) checkboxContainer.getChildAt(i);
                if (checkBox.isChecked()) {
                    String value = checkBox.getText().toString();
                    newValues.add(new FieldOption(this, idIt.hasNext() ? idIt.next() : -1, value));
                }
            }
        }
        // The return value of replaceValues is passed on as the changed flag.
        return replaceValues(newValues);
    }

    @Override
    public void onParentValuesChanged(List<FieldOption> values) {
        // Nothing needs to be done here for checkboxes
    }

    private void setListenersEnabled(boolean enabled) {
        for (int i = 0, count = this.checkboxContainer.getChildCount(); i < count; i++) {
            CheckBox checkBox = (CheckBox) this.checkboxContainer.getChildAt(i);
            if (checkBox != null)
                checkBox.setOnCheckedChangeListener(enabled ? this.checkedListener : null);
        }
    }

    private void uncheckAll() {
        for (int i = 0, count = this.checkboxContainer.getChildCount(); i < count; i++) {
            CheckBox checkBox = (CheckBox) this.checkboxContainer.getChildAt(i);
            if (checkBox != null)
                checkBox.setChecked(false);
        }
    }

    /**
     * Maps an option text to its box through the shared index, so both must come from the same
     * valuesById order.
     */
    private CheckBox findCheckBox(String value) {
        int position = indexOfValue(value);
        return (CheckBox) this.checkboxContainer.getChildAt(position);
    }
}
