package com.evlalor.cashew.forms.fields;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crash.reporting.ErrorReporter;
import com.couchbase.lite.CouchbaseLiteException;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.forms.ConditionalFieldOption;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.forms.FormManager;
import com.evlalor.cashew.forms.FormManager.FormMode;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A field with one EditText row per value. Reference fields keep the chosen document in a ValueTag
 * on the EditText.
 */
public class MultiValueField2 extends CaptureField {

    protected ViewGroup listLayout;
    protected List<View> rowViews = new ArrayList<View>();
    protected ImageButton addButton;
    private Handler handler = null;

    public MultiValueField2(JSONObject source, String styleKey) throws JSONException {
        super(source, styleKey);
    }

    public void inflateInto(ViewGroup parent) {
        // Create the core view
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container = inflater.inflate(R.layout.form_field_multi_value, parent, false);

        // Recuperate and tag all views for fast access later
        listLayout = (LinearLayout)container.findViewById(R.id.files_layout);
        addButton = (ImageButton)container.findViewById(R.id.button_add);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View row = addRow();
                updateButtons();

                // Scroll to new row
                ViewParent parent = listLayout;
                while (!(parent instanceof ScrollView) && parent != null) {
                    parent = parent.getParent();
                }
                if (parent != null && parent instanceof ScrollView) {
                    final ScrollView scrollView = (ScrollView)parent;
                    final ViewTreeObserver observer = row.getViewTreeObserver();
                    if (observer != null) {
                        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                scrollView.smoothScrollBy(0, row.getHeight());
                                // The listener removes itself, so each added row scrolls the view
                                // only once.
                                observer.removeGlobalOnLayoutListener(this);
                            }
                        });
                    }
                }
            }
        });

        // Create the first empty row
        rowViews.clear();
        addRow();

        // Add to parent
        parent.addView(container);

        // style the add button
        UiUtils.applyNavBarStyle(itemKey, addButton);

        // Get handler for main thread
        handler = new Handler();
    }

    protected View addRow() {

        LayoutInflater inflater = (LayoutInflater) listLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View row = inflater.inflate(R.layout.form_field_text, listLayout, false);

        TextView value = (TextView) row.findViewById(R.id.value);
        final ImageButton scanButton = (ImageButton) row.findViewById(R.id.scan_button);
        scanButton.setTag(this);
        scanButton.setVisibility(allowCapture ? View.VISIBLE : View.GONE);

        final EditText editText = (EditText) row.findViewById(R.id.edittext);
        editText.setSingleLine();
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // onLostFocus apply changes
                    commitChanges();
                }
            }
        });

        // Disable if capture is allowed but manual entry is not
        editText.setEnabled(!allowCapture || allowManualCapture);

        editText.setInputType(keyboardType);
        final ImageButton removeButton = (ImageButton) row.findViewById(R.id.remove_button);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int rowQuantity = rowViews.size();
                // The last row is never removed, only cleared, so rowViews is never empty.
                if (rowQuantity == 1) {
                    // Clear the value only if it's the last one
                    EditText rowEditText = (EditText)rowViews.get(0)
                            .findViewById(R.id.edittext);
                    rowEditText.setText("");
                    rowEditText.setTag(null);
                } else {
                    // Remove row from list
                    for(int i = 0; i < rowQuantity; i++) {
                        View row = rowViews.get(i);
                        View rowRemoveButton = row.findViewById(R.id.remove_button);
                        if (rowRemoveButton.equals(v)) {
                            View view = rowViews.remove(i);

                            // Now remove from view
                            listLayout.removeView(view);

                            updateButtons();
                            break;
                        }
                    }
                }
            }
        });

        // Allow manual capture
        if (allowCapture && allowManualCapture) {
            // make it so we can't edit directly
            editText.setInputType(InputType.TYPE_NULL);
            // But touching will popup a dialog with the current input as value
            editText.setOnTouchListener(new View.OnTouchListener(){

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        final Context context = v.getContext();
                        final int inputIndex = getRowIndex(scanButton);
                        final String currentText = getValueAt(inputIndex);
                        final int capturedKeyboardType = keyboardType;
                        DialogHelper.showInputDialog(v.getContext(), R.string.form_scan_input_title, R.string.form_scan_input_text, currentText, capturedKeyboardType, new DialogHelper.InputCallback() {
                            @Override
                            public void onInput(String input) {
                                applyValue(context, inputIndex, input);
                            }
                        });
                    }
                    // Consuming every touch stops the EditText from taking focus or opening the
                    // keyboard.
                    return true;
                }
            });
        }

        // Add to parent
        listLayout.addView(row);
        rowViews.add(row);

        try {
            // styles the new list's item main views
            CellStyles.applyDetailsStyle(value, itemKey, true, true);
            CellStyles.applyDetailsStyle(editText, itemKey, true, true);
            // style the buttons if present
            UiUtils.applyNavBarStyle(itemKey, scanButton);
            UiUtils.applyNavBarStyle(itemKey, removeButton);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }

        return row;
    }

    @Override
    protected void updateButtons() {
        // Show the add button in edit or insert mode
        boolean yes = multiValue && (mode == FormMode.INSERT || mode == FormMode.EDIT);
        addButton.setVisibility(yes ? View.VISIBLE : View.GONE);
        // Show or hide the remove/locked buttons
        // Each row is its own mode
        // When the editing mode is APPEND, rows with pre-existing values should be locked

        for(int i = 0; i < rowViews.size(); i++) {
            FormMode mode = this.mode;

            // If it is already saved and users shouldn't be able to edit preexisting values, override mode to view
            if (this.mode == FormMode.EDIT && editable == FormField.Editable2.APPEND && values.size() > i) {
                mode = FormMode.VIEW;
            }

            View row = rowViews.get(i);
            View value = row.findViewById(R.id.value);
            value.setVisibility(mode == FormMode.VIEW ? View.VISIBLE : View.GONE);
            View edit = row.findViewById(R.id.editViewGroup);
            edit.setVisibility(mode == FormMode.VIEW ? View.GONE : View.VISIBLE);
            View remove = row.findViewById(R.id.remove_button);
            // Not show remove button in view mode.
            remove.setVisibility((allowCapture || multiValue) && mode != FormMode.VIEW ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onParentValuesChanged(List<FieldOption> newValues) {

    }

    public void populateViews() {
        // Rows are reused or added as needed. Extra rows beyond currentValues are removed, keeping
        // at least one row.
        if (currentValues.size() > 0) {
            // Show the values
            for(int i = 0; i < currentValues.size(); i++) {
                FieldOption fieldOption = currentValues.get(i);

                View rowView;
                if (rowViews.size() > i) {
                    rowView = rowViews.get(i);
                } else {
                    rowView = addRow();
                }

                EditText editText = (EditText)rowView.findViewById(R.id.edittext);
                TextView value = (TextView)rowView.findViewById(R.id.value);
                // Is referenced field?
                if (sourceFormId != -1 && sourceFormMatchFieldId != -1) {
                    // Capture it with the map so we can use it later if the input changes
                    String key = fieldOption.getText();
                    String text = null;
                    String extra = null;
                    if (fieldOption instanceof ConditionalFieldOption) {
                        ConditionalFieldOption conditionalFieldOption = (ConditionalFieldOption) fieldOption;
                        text = conditionalFieldOption.getKey();
                        extra = conditionalFieldOption.getExtra();
                    }
                    // If there's no text set - use key
                    if (text == null) {
                        text = key;
                    }
                    editText.setText(text);
                    value.setText(text);

                    // Set the options as tag
                    ValueTag tag = new ValueTag();
                    tag.uuid = key;
                    tag.text = text;
                    tag.extra = extra;
                    editText.setTag(tag);

                } else {
                    // Is raw value
                    String fieldOptionValue = fieldOption.getText();
                    editText.setText(fieldOptionValue);
                    value.setText(fieldOptionValue);
                }
            }
        } else {
            // Clear the first one
            View row = rowViews.get(0);
            TextView value = (TextView)row.findViewById(R.id.value);
            value.setText("");
            EditText edittext = (EditText)row.findViewById(R.id.edittext);
            edittext.setText("");
            row.findViewById(R.id.edittext).setTag(null);
        }
        while (rowViews.size() > Math.max(1, currentValues.size())) {
            listLayout.removeView(rowViews.remove(rowViews.size() - 1));
        }
        updateButtons();

    }

    public boolean collectChanges() {
        // Existing value ids are handed out in row order. Rows past the saved values get -1.
        Iterator<Integer> ids = getValueIds();
        List<FieldOption> newItems = new ArrayList<FieldOption>();
        for(View row : rowViews) {
            EditText editText = (EditText)row.findViewById(R.id.edittext);
            // Field is a raw value
            if (sourceFormId == -1) {
                String value = editText.getText().toString();
                newItems.add(new FieldOption(this, ids.hasNext() ? ids.next() : -1, value));
            } else {
                // Field is a reference. Better have a reference here...
                ValueTag tag = (ValueTag)editText.getTag();
                String typed = editText.getText().toString();
                // Typed text is looked up in the source form, as a scanned code is: an unknown one
                // is refused and the row keeps its value
                if ((sourceFormMatchFieldId != -1) && !typed.trim().equals("") && ((tag == null) || !typed.equals(tag.text))) {
                    ValueTag found = lookUp(typed);
                    if (found != null) {
                        tag = found;
                        editText.setTag(tag);
                    } else {
                        Toast.makeText(editText.getContext(), R.string.form_field_invalid_input, Toast.LENGTH_SHORT).show();
                    }
                    editText.setText((tag != null) ? tag.text : "");
                }
                if (tag != null) {
                    String uuid = tag.uuid;
                    String value = tag.text;
                    String extra = tag.extra;
                    newItems.add(new ConditionalFieldOption(this, ids.hasNext() ? ids.next() : -1, uuid, value, extra));
                }
            }
        }
        // Remove trailing empty values
        while (!newItems.isEmpty() && newItems.get(newItems.size() - 1).getText().trim().equals("")) {
            newItems.remove(newItems.size() - 1);
        }

        return replaceValues(newItems);
    }

    public String getValueAt(int position) {
        if (rowViews.size() > position) {
            View row = rowViews.get(position);
            EditText editText = (EditText)row.findViewById(R.id.edittext);

            // Is referenced field?
            if (sourceFormId != -1 && sourceFormMatchFieldId != -1) {

                // Try in synchronized fields
                List<FormField> previousFields = getLinkedFields();
                for(FormField previousField : previousFields) {
                    if (previousField instanceof StringListField) {
                        StringListField stringListField = (StringListField)previousField;
                        List<String> values = stringListField.getValueList();
                        if (values != null && !values.isEmpty()) {
                            return values.get(0);
                        }
                    }
                }

                // Try the referenced document
                ValueTag tag = (ValueTag)editText.getTag();
                if (tag != null) {
                    Map<String, Object> item = CouchbaseManager.getInstance().getDocument(tag.uuid);
                    // Takes the first match-field value of the referenced document. Returns ""
                    // when there is none.
                    List<String> values = FormManager.getFieldValues(item, sourceFormMatchFieldId);
                    if (values != null && !values.isEmpty()) {
                        return values.get(0);
                    }
                }

                return "";

            } else {
                return editText.getText().toString();
            }
        } else {
            return "";
        }
    }

    /**
     * Finds the first row whose value is empty.
     *
     * @return the index of the first empty row, or -1 if there is none
     */
    @Override
    public int findFirstEmptyIndex() {
        for(int i = 0; i < rowViews.size(); i++) {
            View row = rowViews.get(i);
            EditText editText = (EditText)row.findViewById(R.id.edittext);
            if (editText.getText().toString().trim().equals("")) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getRowIndex(ImageButton button) {
        for(int i = 0; i < rowViews.size(); i++) {
            View row = rowViews.get(i);
            View rowButton = row.findViewById(R.id.scan_button);
            if (rowButton.equals(button)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The source form's instance whose match field holds the value, as a row's tag. The value is
     * found only when it matches exactly one instance: zero or several matches give null.
     */
    private ValueTag findReference(String value) throws CouchbaseLiteException {
        List<Map<String, Object>> result = CouchbaseManager.getInstance().getFormInstancesByFieldValue(sourceFormId, sourceFormMatchFieldId, value);
        if (result.size() != 1) {
            return null;
        }
        Map<String, Object> item = result.get(0);
        ValueTag tag = new ValueTag();
        tag.uuid = (String)item.get("uuid");
        tag.text = FormManager.joinValues(item, sourceFieldIds);
        tag.extra = FormManager.buildCacheKey(item, sourceFieldIds);
        return tag;
    }

    /** A typed value's tag; null, as for a code no instance holds, when the store fails. */
    private ValueTag lookUp(String value) {
        try {
            return findReference(value);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            ErrorReporter.report(e);
            return null;
        }
    }

    /**
     * Tries to apply value, if it's not a valid reference returns false
     */
    @Override
    public boolean applyValue(int position, final String value) {
        // Returns false for -1 or any index past the last row.
        if (position != -1 && rowViews != null && rowViews.size() > position) {
            View row = rowViews.get(position);
            final EditText editText = (EditText)row.findViewById(R.id.edittext);

            if (sourceFormId != -1 && sourceFormMatchFieldId != -1) {
                // Is reference field
                try {
                    final ValueTag tag = findReference(value);
                    if (tag != null) {
                        // Edit text changes need to be done on the UI thread
                        if (editText != null && handler != null) {
                            // The UI change is posted, and the commit runs after the new text and
                            // tag are in place.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    editText.setText(tag.text);
                                    editText.setTag(tag);
                                    commitChanges();
                                }
                            });
                        }

                        return true;
                    }

                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                    ErrorReporter.report(e);
                    return false;
                }
                return false;

            } else {
                // edit text changes need to be done on the UI thread
                if (editText != null && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            editText.setText(value);
                            commitChanges();
                        }
                    });
                }
                return true;
            }
        }

        return false;
    }

    private class ValueTag {
        public String uuid;
        public String text;
        public String extra;
    }

}
