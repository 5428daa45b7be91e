package com.evlalor.cashew.forms.fields;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evlalor.cablepark.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multi-value field whose rows are three-line editors anchored at the top left.
 */
public class MultiLineTextField extends MultiValueField2 {

    public MultiLineTextField(JSONObject source, String styleKey) throws JSONException {
        super(source, styleKey);
    }

    @Override
    public void inflateInto(ViewGroup parent) {
        // Create the core view
        super.inflateInto(parent);
        // The rows that exist at inflation time are changed here; rows added later get the same
        // setup in addRow.
        for(View row : rowViews) {
            EditText edittext = (EditText)row.findViewById(R.id.edittext);
            edittext.setLines(3);
            edittext.setGravity(Gravity.TOP | Gravity.LEFT);
            edittext.setSingleLine(false);
        }
    }

    @Override
    protected View addRow() {
        View row = super.addRow();
        EditText edittext = (EditText)row.findViewById(R.id.edittext);
        edittext.setLines(3);
        edittext.setGravity(Gravity.TOP | Gravity.LEFT);
        edittext.setSingleLine(false);
        return row;
    }

}
