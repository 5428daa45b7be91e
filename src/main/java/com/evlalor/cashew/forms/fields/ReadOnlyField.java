/*
 * Builds a PictureField from the same JSON and style key, then clears its allowGallery flag.
 */
package com.evlalor.cashew.forms.fields;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadOnlyField extends PictureField {

    public ReadOnlyField(JSONObject source, String styleKey) throws JSONException {
        super(source, styleKey);
        allowGallery = false;
    }
}
