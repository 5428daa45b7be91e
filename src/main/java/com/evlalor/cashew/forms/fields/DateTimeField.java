/*
 * Edits date-and-time values with one row per value: a date picker opens first, and choosing a
 * date opens a time picker. The combined moment is stored in rowValues through
 * AppUtils.formatUtcIso and displayed in the default locale's date-time format. getRowLayoutIds
 * breaks a stored value into calendar fields to preset both pickers. An empty or unparseable value
 * falls back to the current time.
 */
package com.evlalor.cashew.forms.fields;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.tool.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DateTimeField extends MultiValueField {

    public DateTimeField(JSONObject schema, String parentItemKey) throws JSONException {
        super(schema, parentItemKey);
    }

    @Override
    protected void bindRowButtons(ImageButton button, final int row) {
        final Context context = button.getContext();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read once per click and shared by both dialogs, so the time picker is preset
                // from the row's value, not from the newly chosen date.
                final int[] dateTimeValues = getRowLayoutIds(row);
                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    // Once a time dialog has been opened, any later onDateSet call on this
                    // listener returns at once, so one date dialog opens at most one time dialog.
                    private boolean timeDialogShown = false;
                    @Override
                    public void onDateSet(DatePicker datePicker, final int year, final int month, final int day) {
                        if (timeDialogShown) {
                            return;
                        }
                        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                            // The same guard for the time step: after the first save, further
                            // onTimeSet calls on this listener do nothing.
                            private boolean saved = false;
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                if (saved) {
                                    return;
                                }
                                // Year, month and day come from the enclosing date step and are
                                // combined here with the chosen hour and minute.
                                rowValues.set(row, formatDateTime(year, month, day, hour, minute));
                                View rowView = rows.get(row);
                                TextView valueView = (TextView) rowView.findViewById(R.id.date);
                                valueView.setText(formatValue(row));
                                commitChanges();
                                saved = true;
                            }
                        };
                        // Indices 3 and 4 hold hour and minute; the 12- or 24-hour display follows
                        // the system setting.
                        TimePickerDialog dialog = new TimePickerDialog(context, timeListener,
                                dateTimeValues[3], dateTimeValues[4], DateFormat.is24HourFormat(context)
                        );
                        dialog.show();
                        timeDialogShown = true;
                    }
                };
                DatePickerDialog dialog = new DatePickerDialog(context, dateListener,
                        dateTimeValues[0], dateTimeValues[1], dateTimeValues[2]
                );
                dialog.show();
            }
        });
    }

    private String formatDateTime(int year, int month, int day, int hour, int minute) {
        Calendar cal = GregorianCalendar.getInstance();
        // Seconds are set to zero, but Calendar.set does not reset milliseconds, so those come
        // from the current time.
        cal.set(year, month, day, hour, minute, 0);
        Date date = cal.getTime();
        return AppUtils.formatUtcIso(date);
    }

    @Override
    protected String formatValue(int row) {
        // A null parse result shows blank text rather than failing.
        Date date = AppUtils.parseUtcIso(rowValues.get(row));
        return (date == null) ? "" :
                java.text.DateFormat.getDateTimeInstance().format(date);
    }

    @Override
    protected int[] getRowLayoutIds(int position) {
        Date date = AppUtils.parseUtcIso(rowValues.get(position));
        Calendar cal = GregorianCalendar.getInstance();
        // When the value does not parse, the calendar keeps the current date and time as the
        // default.
        if (date != null) {
            cal.setTime(date);
        }
        // Six fields in year, zero-based month, day, hour, minute, second order; the pickers read
        // only the first five.
        return new int[] {
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND)
        };
    }

    @Override
    public void onParentValuesChanged(List<FieldOption> values) {
    }
}
