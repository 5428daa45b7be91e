package com.evlalor.cashew.forms.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.tool.UiUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A field with only list and add buttons. It holds no value, so there is nothing to populate and
 * nothing to collect.
 */
public class SubFormField extends FormField {

    private String subFormId;

    public SubFormField(JSONObject source, String styleKey) throws JSONException {
        super(source, styleKey);
        subFormId = source.optString("sub_form_id", null);
    }

    public String getSubFormId() {
        return subFormId;
    }

    public void inflateInto(ViewGroup parent) {
        // Create the core view
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container = inflater.inflate(R.layout.form_field_subform, parent, false);

        // Recuperate and tag all views for fast access later
        ImageButton listButton = (ImageButton)container.findViewById(R.id.button_list);
        ImageButton addButton = (ImageButton)container.findViewById(R.id.button_add);

        // Both buttons carry the field as their tag so click handlers can find it.
        listButton.setTag(this);
        addButton.setTag(this);

        // Add to parent
        parent.addView(container);

        // style the buttons
        UiUtils.applyNavBarStyle(itemKey, addButton);
        UiUtils.applyNavBarStyle(itemKey, listButton);
    }

    public void populateViews() {
        // The view doesn't need to show values at present
    }

    public boolean collectChanges() {
        // The view doesn't have any changes
        return false;
    }

    @Override
    protected void updateButtons() {
        // DO nothing
    }

    @Override
    public void onParentValuesChanged(List<FieldOption> newValues) {
        // Do nothing
    }

}
