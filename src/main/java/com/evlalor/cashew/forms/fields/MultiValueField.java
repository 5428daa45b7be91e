/*
 * Shows a field as a vertical list of rows, each with a text view, an edit button and a remove
 * button, and keeps the raw text of each row in rowValues at the same index as its row view.
 * Subclasses turn a row's value into display text through formatValue and wire each row's edit
 * button through bindRowButtons. populateViews copies currentValues into rows, adding or removing
 * rows to match, and collectChanges reads rowValues back, drops trailing blanks and hands the
 * result to replaceValues. The add button appears only for multi-value fields in INSERT or EDIT
 * mode, and the first row can never be removed.
 */
package com.evlalor.cashew.forms.fields;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.forms.FormManager.FormMode;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MultiValueField extends FormField {

    protected ViewGroup rowContainer;
    protected ImageButton addButton;
    /**
     * rows and rowValues are kept the same length and index-aligned; addRow pads rowValues and the
     * remove handler and populateViews shrink both together.
     */
    protected List<View> rows;
    protected List<String> rowValues;

    public MultiValueField(JSONObject json, String itemKey) throws JSONException {
        super(json, itemKey);
        rows = new ArrayList<View>();
        rowValues = new ArrayList<String>();
    }

    protected abstract String formatValue(int position);

    protected abstract void bindRowButtons(ImageButton button, int position);

    protected abstract int[] getRowLayoutIds(int position);

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void inflateInto(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        container = inflater.inflate(R.layout.form_field_multi_value, parent, false);
        rowContainer = (LinearLayout) container.findViewById(R.id.files_layout);
        addButton = (ImageButton) container.findViewById(R.id.button_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRow();
                updateButtons();
            }
        });
        // A rebuild drops old row views together with their rowValues, so the new first row
        // starts empty.
        rows.clear();
        // Both lists are emptied before addRow so the new first row gets index 0 and an empty
        // value.
        rowValues.clear();
        addRow();
        parent.addView(container);

        UiUtils.applyNavBarStyle(itemKey, addButton);
    }

    private View addRow() {
        LayoutInflater inflater = (LayoutInflater) rowContainer.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Every row uses the same layout, and its text view is looked up by R.id.date whatever the
        // subclass shows.
        View row = inflater.inflate(R.layout.form_field_date, rowContainer, false);
        TextView view = (TextView) row.findViewById(R.id.date);
        ImageButton edit = (ImageButton) row.findViewById(R.id.button_edit);
        ImageButton remove = (ImageButton) row.findViewById(R.id.remove_button);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is found by its remove button because positions shift after a removal;
                // the rows after it get their edit buttons bound to their new index.
                for (int i = 0; i < rows.size(); i++) {
                    View row = rows.get(i);
                    // Matches the clicked view against each row's remove button because a row's
                    // index changes after earlier rows are removed.
                    if (row.findViewById(R.id.remove_button).equals(v)) {
                        row = rows.remove(i);
                        rowValues.remove(i);
                        // Later rows move down by one, so their edit buttons are bound again to
                        // their new index.
                        for (int j = i; j < rows.size(); j++)
                            bindRowButtons((ImageButton) rows.get(j).findViewById(R.id.button_edit), j);
                        rowContainer.removeView(row);
                        updateButtons();
                        break;
                    }
                }
            }
        });
        rowContainer.addView(row);
        rows.add(row);
        // Bound after rows.add so the index is that of the new last row.
        bindRowButtons(edit, (rows.size() - 1));
        try {
            CellStyles.applyDetailsStyle(view, itemKey);
            UiUtils.applyNavBarStyle(itemKey, edit);
            UiUtils.applyNavBarStyle(itemKey, remove);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
        }
        // Pads with "" only when the row is new, so rowValues set before this call are kept.
        while (rows.size() > rowValues.size())
            rowValues.add("");
        return row;
    }

    /**
     * Edit buttons are hidden in VIEW mode, and remove buttons also on the first row, so at least
     * one row always remains.
     */
    @Override
    protected void updateButtons() {
        // show add button according to mode and multi-value property
        addButton.setVisibility(multiValue &&
                ((mode == FormMode.INSERT) || (mode == FormMode.EDIT)) ?
                View.VISIBLE : View.GONE);
        for (int i = 0; i < rows.size(); i++) {
            View row = rows.get(i);
            row.findViewById(R.id.button_edit).setVisibility(
                    (mode == FormMode.VIEW) ? View.GONE : View.VISIBLE);
            // keep the first line without remove button; show remove buttons if not view mode
            row.findViewById(R.id.remove_button).setVisibility(((mode == FormMode.VIEW) || (i == 0)) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void populateViews() {
        View firstRow;

        // Whenever there are no current values, in INSERT or any other mode, the first row is
        // blanked in both the view and rowValues.
        if ((mode == FormMode.INSERT) && (currentValues.size() == 0)) {
            firstRow = rows.get(0);
            rowValues.set(0, "");
            ((TextView) firstRow.findViewById(R.id.date)).setText("");
        } else if (currentValues.size() > 0) {
            // rowValues is set before formatValue so the subclass can format from the stored text
            // at that index.
            for (int i = 0; i < currentValues.size(); i++) {
                FieldOption value = currentValues.get(i);
                // Rows are added as needed for extra values; surplus rows from earlier values
                // are removed below.
                View row = (rows.size() > i) ? rows.get(i) : addRow();
                rowValues.set(i, value.getText());
                ((TextView) row.findViewById(R.id.date)).setText(formatValue(i));
            }
        } else {
            firstRow = rows.get(0);
            rowValues.set(0, "");
            ((TextView) firstRow.findViewById(R.id.date)).setText("");
        }
        // Surplus rows from earlier values are removed, keeping the first row.
        while (rows.size() > Math.max(1, currentValues.size())) {
            // e.g. three rows with one current value removes rows 2 and 1, keeping the first,
            // while four values with two rows already made addRow add two in the loop above.
            rowContainer.removeView(rows.remove(rows.size() - 1));
            rowValues.remove(rowValues.size() - 1);
        }
        updateButtons();
    }

    /**
     * Rebuilds options from the row texts and returns whether they differ from the loaded values.
     */
    @Override
    public boolean collectChanges() {
        // Ids are paired by position with the loaded values; rows beyond them get -1 as new
        // values.
        Iterator<Integer> ids = getValueIds();
        List<FieldOption> values = new ArrayList<FieldOption>();
        // e.g. rows ["a", "", " "] become ["a"] after trimming, while ["", "b"] keeps its leading
        // blank because only trailing blanks are dropped.
        for (String valueText : rowValues) {
            values.add(new FieldOption(this, ids.hasNext() ? ids.next() : -1, valueText));
        }
        // clean values (remove trailing empty values)
        while (!values.isEmpty() &&
                values.get(values.size() - 1).getText().trim().equals(""))
            values.remove(values.size() - 1);
        return replaceValues(values);
    }

}
