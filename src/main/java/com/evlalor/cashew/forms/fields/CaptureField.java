package com.evlalor.cashew.forms.fields;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.tool.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the fields that can take a scanned (captured) value, either from the scanner or typed
 * in by hand when the field allows it.
 */
public abstract class CaptureField extends FormField {

    protected boolean allowCapture;
    protected boolean allowManualCapture;
    protected int sourceFormMatchFieldId;

    public CaptureField(JSONObject json, String itemKey) throws JSONException {
        super(json, itemKey);
        allowCapture = json.optBoolean("allow_capture", false);
        allowManualCapture = json.optBoolean("allow_manual_capture", false);
        sourceFormMatchFieldId = json.optInt("source_form_match_field_id", -1);
    }

    public boolean isAllowCapture() {
        return allowCapture;
    }

    public boolean isAllowManualCapture() {
        return allowManualCapture;
    }

    public int getInputType() {
        return keyboardType;
    }

    public abstract String getValueAt(int index);

    /**
     * Applies the value at the given index; may read the local store, so it runs off the UI thread.
     *
     * @return false when the value cannot be used
     */
    public abstract boolean applyValue(int index, String value);

    /**
     * Applies the value in the background and tells the user when it was refused.
     */
    public void applyValue(final Context context, final int index, final String value) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return applyValue(index, value);
            }

            @Override
            protected void onPostExecute(Boolean applied) {
                if (!applied)
                    Toast.makeText(context, R.string.form_field_invalid_input, Toast.LENGTH_SHORT).show();
            }
        };
        AppUtils.executeTask(task);
    }

    /**
     * @return the row index of the given scan button
     */
    public abstract int getRowIndex(ImageButton button);

    /**
     * @return the index of the first empty value, or -1 if there is none
     */
    public abstract int findFirstEmptyIndex();

    /**
     * @return the index a scanned value goes to: the first empty one, else the first
     */
    public int getCurrentIndex() {
        int index = findFirstEmptyIndex();
        return (index != -1) ? index : 0;
    }
}
