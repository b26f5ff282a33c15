/*
 * Stand-in for com.android.datetimepicker.time.TimePickerDialog (the datetimepicker library is
 * not served). It shows the platform's TimePicker and calls back with the picked time on OK.
 */
package com.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    /**
     * Unlike the library, which saves hour, minute and mode for recreation, these fields reset
     * when the fragment is recreated.
     */
    private OnTimeSetListener callback;
    private int initialHourOfDay;
    private int initialMinute;
    private boolean is24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute,
            boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.callback = callback;
        dialog.initialHourOfDay = hourOfDay;
        dialog.initialMinute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view passed to onTimeSet holds a platform TimePicker, not the library's radial
        // clock.
        final RadialPickerLayout layout = new RadialPickerLayout(getActivity(), null);
        final TimePicker picker = new TimePicker(getActivity());
        picker.setIs24HourView(is24HourMode);
        picker.setCurrentHour(initialHourOfDay);
        picker.setCurrentMinute(initialMinute);
        layout.addView(picker);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (callback != null) {
                            callback.onTimeSet(layout, picker.getCurrentHour(), picker.getCurrentMinute());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
