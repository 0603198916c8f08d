/*
 * Shows a date-picker dialog set up from the fragment's arguments and reports each outcome to the
 * host activity, which must implement the nested listener interface. The arguments give the
 * initial, minimum and maximum values as epoch milliseconds, the three button labels, and a tag
 * that is passed back unchanged on every callback. onCreateDialog seeds the shared calendar from
 * the initial value, and the inner picker is then initialised from that calendar, so
 * setOnChangeListener must run after the seeding.
 */
package uy.com.zalrolio.icbanking;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Holds the date shown when the dialog opens; cancelDialog resets it to the raw initialValue
     * argument.
     */
    private final Calendar calendar = GregorianCalendar.getInstance();
    private OnDateSetListener _onDateSetListener;

    public interface OnDateSetListener {
        void onDateSet(long value, Object tag);
        void onDateChange(long value, Object tag);
        void onDateCancel(long value, Object tag);
        void onDateClear(Object tag);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host does not implement OnDateSetListener, and
        // every callback below relies on this reference.
        _onDateSetListener = (OnDateSetListener)context;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing or zero initialValue falls back to the current time, so 0 opens the dialog on
        // today.
        long initialValue = getArguments().getLong("initialValue");
        // The array must hold at least three labels in the order positive, neutral (clear) and
        // negative (cancel), or the indexing below throws.
        final String[] buttons = getArguments().getStringArray("buttons");
        calendar.setTimeInMillis(initialValue == 0? new Date().getTime(): initialValue);

        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        setMinAndMaxDates(dialog);
        // The dialog itself is the positive listener, so this button goes through
        // DatePickerDialog's own handling, which ends in onDateSet below.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttons[0], dialog);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttons[1], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    clearDate();
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttons[2], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    cancelDialog();
                    dialog.dismiss();
                }
            }
        });

        // Runs after the buttons are set because init gives the inner picker the calendar's date
        // together with the change listener.
        setOnChangeListener(dialog);

        return dialog;
    }

    @TargetApi(11)
    private void setMinAndMaxDates(final DatePickerDialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            long minValue = getArguments().getLong("minValue");
            long maxValue = getArguments().getLong("maxValue");

            // Zero or negative bounds count as unset, and the calendar view is hidden only when at
            // least one bound is applied.
            if (minValue > 0 || maxValue > 0) {
                android.widget.DatePicker datePicker = dialog.getDatePicker();
                if (minValue > 0) {
                    datePicker.setMinDate(minValue);
                }

                if (maxValue > 0) {
                    datePicker.setMaxDate(maxValue);
                }

                datePicker.setCalendarViewShown(false);
            }
        }
    }

    @TargetApi(11)
    private void setOnChangeListener(DatePickerDialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.widget.DatePicker.OnDateChangedListener onDateChanged = new android.widget.DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(android.widget.DatePicker datePicker, int year, int month, int dayOfMonth) {
                    // Turns the picked day into midnight local time in milliseconds;
                    // GregorianCalendar months are zero-based, like the picker's month argument.
                    DatePicker.this._onDateSetListener.onDateChange(new GregorianCalendar(year, month, dayOfMonth).getTimeInMillis(),
                            DatePicker.this.getArguments().get("tag"));
                }
            };

            dialog.getDatePicker().init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), onDateChanged);
        }
    }

    private void clearDate() {
        _onDateSetListener.onDateClear(getArguments().get("tag"));
    }

    private void cancelDialog() {
        // Reads the raw argument, so a zero initialValue is reported as 0 and not as the current
        // time the dialog opened on.
        long initialValue = getArguments().getLong("initialValue");
        calendar.setTimeInMillis(initialValue);

        _onDateSetListener.onDateCancel(initialValue, getArguments().get("tag"));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back presses and other cancellations take the same path as the negative button, so the
        // host hears about them the same way.
        cancelDialog();
    }

    @Override
    public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
        // Reports midnight local time of the chosen day, for example 2024, 0, 5 becomes the
        // milliseconds of January 5 at 00:00.
        _onDateSetListener.onDateSet(new GregorianCalendar(year, month, dayOfMonth).getTimeInMillis(), getArguments().get("tag"));
    }
}
