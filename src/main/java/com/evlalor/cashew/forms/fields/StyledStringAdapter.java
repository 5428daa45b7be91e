/*
 * Shows a list of strings in the form_field_select_item layout and styles every row, closed or
 * dropped down, with the style named by itemStyle. ArrayAdapter builds or reuses each TextView
 * first; a style error is printed and reported, and the row is still returned.
 */
package com.evlalor.cashew.forms.fields;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.crash.reporting.ErrorReporter;
import com.evlalor.cashew.item.CellStyles;

import java.util.List;

import org.json.JSONException;

public class StyledStringAdapter extends ArrayAdapter<String> {

    /**
     * Style key passed to CellStyles for every row; set once in the constructor.
     */
    private String itemStyle;

    public StyledStringAdapter(String itemStyle, Context context, List<String> labels) {
        super(context, R.layout.form_field_select_item, labels);
        this.itemStyle = itemStyle;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView)super.getDropDownView(position, convertView, parent);
        try {
            CellStyles.applyDetailsStyle(view, this.itemStyle);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on the item layout's root being a TextView, which ArrayAdapter requires
        // when given no text field id.
        TextView view =(TextView)super.getView(position, convertView, parent);
        try {
            CellStyles.applyDetailsStyle(view, this.itemStyle);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }
        return view;
    }

}
