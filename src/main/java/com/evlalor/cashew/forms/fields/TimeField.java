/*
 * Stores each row of a multi-value field as an "HH:mm" string and shows it in the device's short
 * time style. Tapping a row's button opens a time picker seeded by getRowLayoutIds. The chosen
 * time is written back through formatTime, redisplayed through formatValue and committed. All
 * three methods share timeFormat, so stored values and the parser always use the same 24-hour
 * pattern.
 */
package com.evlalor.cashew.forms.fields;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.forms.FieldOption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeField extends MultiValueField {

    /**
     * Shared parser and formatter for stored row values. The constructor replaces its locale
     * pattern with "HH:mm", so every stored value takes a form such as "17:05".
     */
    protected SimpleDateFormat timeFormat = (SimpleDateFormat) SimpleDateFormat.getTimeInstance();

    public TimeField(JSONObject json, String dataKey) throws JSONException {
        super(json, dataKey);

        // This must run before any row is parsed or formatted; otherwise the default time-instance
        // pattern would be used.
        timeFormat.applyPattern("HH:mm");
    }

    /**
     * Time rows do not depend on parent field values, so changes to them are ignored.
     */
    @Override
    public void onParentValuesChanged(List<FieldOption> parentValues) {
    }

    @Override
    protected String formatValue(int indexOfRow) {
        String result = "";
        try {
            final String rowValue = rowValues.get(indexOfRow);
            if (!rowValue.equals("")) {
                final Date date = timeFormat.parse(rowValue);

                final java.text.DateFormat formatter = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
                result = formatter.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            com.crash.reporting.ErrorReporter.logException(e);
        }
        return result;
    }

    @Override
    protected void bindRowButtons(ImageButton button, int rowIndex) {
        // Each listener captures its own row index, so each button edits only its row.
        final int rowIndexCopy = rowIndex;
        final Context context = button.getContext();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The new value is stored first so that formatValue reads it when
                        // refreshing the row's TextView. commitChanges runs only after both the
                        // value and the view are updated.
                        rowValues.set(rowIndexCopy, formatTime(hourOfDay, minute));
                        TextView textView = (TextView) rows.get(rowIndexCopy).findViewById(R.id.date);
                        textView.setText(formatValue(rowIndexCopy));
                        commitChanges();
                    }
                };

                // The picker starts at the row's current hour and minute, or at the current time
                // for an empty row. is24HourFormat only picks the dial style, not the stored
                // format.
                int[] fields = getRowLayoutIds(rowIndexCopy);
                TimePickerDialog timePick = new TimePickerDialog(context, onTimeSetListener, fields[0], fields[1], DateFormat.is24HourFormat(context));
                timePick.show();
            }
        });

    }

    /**
     * Sets the hour and minute on the current date and keeps only the HH:mm text, so (9, 5) gives
     * "09:05". The date and seconds are dropped by the pattern.
     */
    private String formatTime(int hourOfDay, int minute) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);

        Date date = cal.getTime();
        return timeFormat.format(date);
    }

    // Hour and minute of the row's value, or of the current time when the row is empty or its
    // value cannot be parsed.
    @Override
    protected int[] getRowLayoutIds(int indexOfRow) {
        int[] result = null;

        try {
            final String rowValue = rowValues.get(indexOfRow);

            Date date;
            if (rowValue.equals("")) {
                date = GregorianCalendar.getInstance().getTime();
            } else {
                date = timeFormat.parse(rowValue);
            }
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(date);

            result = new int[]{
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE)
            };
        } catch (ParseException e) {
            e.printStackTrace();
            com.crash.reporting.ErrorReporter.logException(e);
            Calendar now = GregorianCalendar.getInstance();
            result = new int[]{now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)};
        }

        return result;
    }
}
