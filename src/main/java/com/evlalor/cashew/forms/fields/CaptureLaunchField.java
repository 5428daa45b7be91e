package com.evlalor.cashew.forms.fields;

import android.content.Context;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capture field whose options are loaded in the background by launchCapture, then shown through
 * onValuesLoaded on the UI thread.
 */
public abstract class CaptureLaunchField extends CaptureField {

    protected boolean modified = false; // options loaded, the views may be collected
    protected boolean viewInflated = false;

    public CaptureLaunchField(JSONObject json, String itemKey) throws JSONException {
        super(json, itemKey);
    }

    /**
     * Loads the options; runs off the UI thread.
     */
    public abstract void launchCapture(Context context);

    @Override
    public void render(ViewGroup container, boolean divider) {
        super.render(container, divider);
        // a disabled field is rendered without views
        viewInflated = (this.container != null);
    }

    public void onValuesLoaded() {
        if (viewInflated)
            populateViews();
    }

    public void markModified() {
        modified = true;
    }

    public void updateDisplay() {
        onValuesLoaded();
    }

    /**
     * @return the id of the linked parent field, -1 if none
     */
    public int getFieldIndex() {
        return linkedParentFieldId;
    }

    public int getAttachmentId() {
        return -1;
    }

    public interface CaptureCallback {
        void onCaptured(CaptureLaunchField field);
    }
}
