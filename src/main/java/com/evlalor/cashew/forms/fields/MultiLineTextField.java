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
        // Only the rows that exist at inflation time are changed here. Rows added later through
        // addRow keep the single-line setup.
        for(View row : rowViews) {
            EditText edittext = (EditText)row.findViewById(R.id.edittext);
            edittext.setLines(3);
            edittext.setGravity(Gravity.TOP | Gravity.LEFT);
            edittext.setSingleLine(false);
        }
    }

}
