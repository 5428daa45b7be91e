/*
 * Edits a list of calendar dates with one row per value, using the MultiValueField row machinery.
 * Values are stored in rowValues as yyyy-MM-dd strings and shown in the device's default date
 * format. Each row's button opens a DatePickerDialog preset from getRowLayoutIds. A chosen date is
 * written back to the row, the row text is redrawn, and commitChanges is called.
 */
package com.evlalor.cashew.forms.fields;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.crash.reporting.ErrorReporter;
import com.evlalor.cashew.forms.FieldOption;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DateField extends MultiValueField {

    protected SimpleDateFormat dateFormat;

    public DateField(JSONObject schema, String parentItemKey) throws JSONException {
        super(schema, parentItemKey);
        // The pattern is replaced so the stored form never depends on the locale's default
        // pattern; the cast relies on getDateInstance returning a SimpleDateFormat.
        this.dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        this.dateFormat.applyPattern("yyyy-MM-dd");
    }

    @Override
    protected void bindRowButtons(ImageButton button, final int row) {
        final Context context = button.getContext();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The picker's month is zero-based, the same convention Calendar.set uses,
                        // so it passes through unchanged.
                        rowValues.set(row, formatDate(year, month, day));
                        View rowView = rows.get(row);
                        TextView valueView = (TextView) rowView.findViewById(R.id.date);
                        valueView.setText(formatValue(row));
                        commitChanges();
                    }
                };
                // Initial picker values are read when the button is clicked, so they reflect the
                // row's latest value.
                final int[] dateValues = getRowLayoutIds(row);
                DatePickerDialog dialog = new DatePickerDialog(context, listener,
                        dateValues[0], dateValues[1], dateValues[2]
                );
                dialog.show();
            }
        });
    }

    /**
     * Example: year Y, month 0 and day 5 give "Y-01-05". The time of day left over from
     * getInstance is kept in the Date but dropped by the pattern.
     */
    private String formatDate(int year, int month, int day) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(year, month, day);
        Date date = cal.getTime();
        return this.dateFormat.format(date);
    }

    @Override
    protected String formatValue(int row) {

        try {
            String value = rowValues.get(row);
            // An empty value means no date has been chosen yet, so the row shows blank text
            // instead of a parse error.
            if (value.equals("")) {
                return "";
            }
            Date date = this.dateFormat.parse(value);
            // Converts the stored form into the default locale's date style for display.
            return DateFormat.getDateInstance().format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }

        // Reached only after a parse failure, which has already been reported; the row then shows
        // blank text.
        return "";
    }

    @Override
    protected int[] getRowLayoutIds(int position) {
        try {
            String value = rowValues.get(position);
            Date date;
            // An empty row opens the picker on today's date.
            if (value.equals("")) {
                // Use current date
                Calendar cal = GregorianCalendar.getInstance();
                date = cal.getTime();
            }
            else {
                // Parse value
                date = this.dateFormat.parse(value);
            }
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(date);
            // Returns year, zero-based month and day, the argument order DatePickerDialog expects.
            return new int[]{
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
            };
        }
        catch (ParseException e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }

        // A stored value that cannot be parsed opens the picker on today's date, as an empty row
        // does.
        Calendar today = GregorianCalendar.getInstance();
        return new int[]{
                today.get(Calendar.YEAR),
                today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH)
        };
    }

    @Override
    public void onParentValuesChanged(List<FieldOption> values) {
    }
}
