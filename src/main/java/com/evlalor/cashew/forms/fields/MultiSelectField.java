/*
 * Lets the user pick several entries through a button that opens a multi-choice dialog, and lists
 * the picked labels one per line in a text view. The options are loaded by launchCapture from one
 * of two sources. One is the instances of another form read from Couchbase and wrapped in a
 * SelectFieldAdapter; the other is the field's own valuesById wrapped in a StyledStringAdapter.
 * Until launchCapture runs, adapter, labels and selected are unset; populateViews then shows a
 * loading text, or in VIEW mode the keys of the current values. collectChanges turns the selected
 * flags into FieldOption or ConditionalFieldOption values, and applyValue lets a scanned value
 * select an entry.
 */
package com.evlalor.cashew.forms.fields;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.evlalor.cablepark.R;
import com.crash.reporting.ErrorReporter;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;
import com.evlalor.cashew.forms.ConditionalFieldOption;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.forms.FormManager;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiSelectField extends CaptureLaunchField {

    /**
     * labels and selected are parallel arrays of the same length and are always replaced together.
     */
    private String[] labels;
    private boolean[] selected;

    private Button selectButton = null;
    private TextView valueView;
    private ImageButton scanButton;

    /**
     * Null until launchCapture has loaded the options; the methods below use it as the loaded
     * flag.
     */
    private SpinnerAdapter adapter = null;

    /**
     * The parent's values the options were last filtered by, null before the first filter.
     */
    private String parentKey = null;

    public MultiSelectField(JSONObject schema, String parentItemKey) throws JSONException {
        super(schema, parentItemKey);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void inflateInto(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.container = inflater.inflate(R.layout.form_field_multi_select, parent, false);
        this.valueView = (TextView) this.container.findViewById(R.id.value);
        this.selectButton = (Button) this.container.findViewById(R.id.select_button);
        this.scanButton = (ImageButton) this.container.findViewById(R.id.scan_button);
        // The scan button carries the field as its tag so a shared capture handler can reach it.
        this.scanButton.setTag(this);
        parent.addView(this.container);
        try {
            CellStyles.applyDetailsStyle(this.valueView, itemKey, true, false);
            CellStyles.applyButtonStyle(this.selectButton, itemKey);
            UiUtils.applyNavBarStyle(itemKey, this.selectButton);
            UiUtils.applyNavBarStyle(itemKey, this.scanButton);
        }
        catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles in the dialog write straight into selected; commitChanges and the text
                // refresh run only when OK is pressed.
                new AlertDialog.Builder(v.getContext())
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                commitChanges();
                                updateValueText();
                                dialog.dismiss();
                            }
                        })
                        .setMultiChoiceItems(labels, selected, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                selected[which] = isChecked;
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    @Override
    protected void updateButtons() {
        // The select button is hidden in VIEW mode. The scan button shows only when scanning is
        // enabled, a scan position is set, and the mode is not VIEW.
        this.selectButton.setVisibility(mode == FormManager.FormMode.VIEW ? View.GONE : View.VISIBLE);
        this.scanButton.setVisibility(allowCapture && sourceFormMatchFieldId != -1 && mode != FormManager.FormMode.VIEW ?
                View.VISIBLE : View.GONE);
    }

    @Override
    public void populateViews() {
        // not rendered, as a field left out of a filter form
        if (this.valueView == null) {
            return;
        }
        if (this.adapter == null) {
            // Before the options are loaded, INSERT shows a loading text, VIEW shows the stored
            // keys, and any other mode leaves the text unchanged.
            switch (mode) {
                case INSERT:
                    valueView.setText(R.string.loading);
                    break;
                case VIEW:
                    updateValueText();
                    break;
            }
        }
        else {
            // Matched entries are set to true; entries not listed in currentValues keep their
            // current flag.
            if (currentValues.size() > 0) {
                for (FieldOption opt : currentValues) {
                    String value = opt.getText();
                    if (value != null) {
                        // Options from valuesById are matched by label text, while options from a
                        // source form are matched by the uuid stored as the value.
                        if (this.sourceFormId == -1) {
                            int index = indexOfValue(value);
                            if (index != -1) {
                                selected[index] = true;
                            }
                        }
                        else {
                            if (this.adapter != null) {
                                int index = ((SelectFieldAdapter) this.adapter)
                                        .indexOfUuid(value);
                                if (index != -1) {
                                    selected[index] = true;
                                }
                            }
                        }
                    }
                }
                updateValueText();
            }
            else {
                // With no current values every flag is cleared and the text is emptied.
                for (int i = 0; i < this.selected.length; i++) {
                    this.selected[i] = false;
                }
                this.valueView.setText("");
            }
        }
    }

    private void updateValueText() {
        StringBuffer labels = new StringBuffer();
        // Without loaded options, only VIEW mode shows anything: the keys of the
        // ConditionalFieldOption values, one per line.
        if (this.adapter == null) {
            if (mode == FormManager.FormMode.VIEW && currentValues.size() > 0) {
                for (FieldOption opt : currentValues) {
                    if (opt instanceof ConditionalFieldOption) {
                        ConditionalFieldOption copt = (ConditionalFieldOption) opt;
                        if (labels.length() > 0)
                            labels.append("\n");
                        labels.append(copt.getKey());
                    }
                }
            }
        }
        else {
            // Example: labels A, B, C with selected true, false, true give the text "A\nC".
            for (int i = 0; i < this.labels.length; i++) {
                if (this.selected[i]) {
                    if (labels.length() > 0)
                        labels.append("\n");
                    labels.append(this.labels[i]);
                }
            }
        }
        this.valueView.setText(labels.toString());
    }

    @Override
    public boolean collectChanges() {
        boolean changed = false;
        if (this.adapter != null) {
            FieldOption opt = null;
            // Stored IDs go to selected entries in order; entries beyond the stored count get -1.
            Iterator<Integer> idIt = getValueIds();
            List<FieldOption> opts = new ArrayList<>();
            for (int i = 0; i < this.selected.length; i++) {
                if (this.selected[i]) {
                    if (this.sourceFormId == -1) {
                        String value = this.labels[i];
                        opt = new FieldOption(this, idIt.hasNext() ? idIt.next() : -1, value);
                    }
                    else {
                        // Source-form items are maps holding a "uuid" entry; that key, its label
                        // and its description together form the stored value.
                        @SuppressWarnings("unchecked")
                        String key = (String) ((Map<String, Object>) this.adapter
                                .getItem(i)).get("uuid");
                        String humanId = ((SelectFieldAdapter) this.adapter).getLabel(key);
                        String value = ((SelectFieldAdapter) this.adapter).getDescription(key);
                        opt = new ConditionalFieldOption(this, idIt.hasNext() ? idIt.next() : -1,
                                key, humanId, value);
                    }
                    opts.add(opt);
                }
            }
            // Before the options are loaded this branch is skipped, so collectChanges returns
            // false and the values are not touched.
            changed = replaceValues(opts);
        }
        return changed;
    }

    @Override
    public void launchCapture(Context context) {
        if (this.sourceFormId != -1) {
            try {
                CouchbaseManager cbm = CouchbaseManager.getInstance();
                String fid = Integer.toString(this.sourceFormId);
                Map<String, Object> form = cbm.getDocument(DocumentKeys.formKey(fid));
                List<Map<String, Object>> values;
                // A missing form document gives an empty option list rather than an error.
                if (form == null) {
                    values = new ArrayList<Map<String, Object>>();
                }
                else {
                    // For forms marked owner-viewable, only instances belonging to the current
                    // user are offered.
                    if (FormManager.isOwnerViewable(form)) {
                        values = cbm.getFormInstancesByUser(fid, null, DataManager.getUserId());
                    }
                    else {
                        values = cbm.getFormInstances(fid, null);
                    }
                }
                final SelectFieldAdapter adapter = new SelectFieldAdapter(this.itemKey, values,
                        this.sourceFieldIds, this.orderingFieldId, this.orderingDesc);
                this.labels = adapter.getLabels();
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        // a filter has published: labels and flags follow the visible items
                        labels = adapter.getLabels();
                        selected = new boolean[labels.length];
                        onValuesLoaded();
                    }
                });
                this.adapter = adapter;
            }
            catch (CouchbaseLiteException e) {
                e.printStackTrace();
                ErrorReporter.report(e);
                return;
            }
        }
        else {
            // Own options come from valuesById, and labels are taken in the same iteration order
            // as the adapter's list.
            List<String> optionsList = new ArrayList<>(this.valuesById.values());
            StyledStringAdapter stringAdapter = new StyledStringAdapter(this.itemKey, context, optionsList);
            this.adapter = stringAdapter;
            this.labels = this.valuesById.values().toArray(new String[this.valuesById.size()]);
        }
        // A fresh array drops any earlier selection; populateViews must run again to restore it
        // from currentValues.
        this.selected = new boolean[this.labels.length];
    }

    @Override
    public void onParentValuesChanged(List<FieldOption> values) {
        if (this.sourceFormId != -1) {
            if (this.adapter != null) {
                SelectFieldAdapter adapter = ((SelectFieldAdapter) this.adapter);
                // Only source-form options are filtered, by the parent's values on the linked
                // field; the labels and selection are rebuilt when the filter publishes.
                adapter.filterAsync(this.linkedSourceFieldId, values);

                // The choice is dropped only when the parent's values change, not when they are
                // told again (a page shown again, an instance loaded).
                StringBuilder key = new StringBuilder();
                for (FieldOption value : values)
                    key.append(value.getText()).append('\n');
                if (this.parentKey != null && !this.parentKey.equals(key.toString()))
                    this.currentValues.clear();
                this.parentKey = key.toString();
                refresh();
            }
        }
    }

    @Override
    public boolean applyValue(int index, String value) {
        // Works only with a scan position set and options loaded, and assumes the adapter is a
        // SelectFieldAdapter; the index argument is not used.
        if (this.sourceFormMatchFieldId != -1 && this.adapter != null) {
            int position = ((SelectFieldAdapter) adapter)
                    .findPositionOfValue(this.sourceFormMatchFieldId, value);

            if (position != -1) {
                this.selected[position] = true;
                commitChanges();

                // Update the shown text later, through the view's message queue
                if (rootView != null) {
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            updateValueText();
                        }
                    });
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public String getValueAt(int index) {
        // Always returns an empty string, whatever the index.
        return "";
    }

    @Override
    public int findFirstEmptyIndex() {
        // Returns -1 as soon as any entry is selected and 0 when none is: for example, flags
        // false, true give -1.
        int result = 0;
        for (int i = 0; i < this.selected.length; i++) {
            if (this.selected[i]) {
                result = -1;
                break;
            }
        }
        return result;
    }

    @Override
    public int getRowIndex(ImageButton button) {
        // Always returns 0: the field has a single scan button.
        return 0;
    }
}
