/*
 * Shows a time picker in a dialog fragment and reports the time chosen. newInstance keeps the
 * listener in a field and the starting time in the arguments bundle. onCreate loads the time from
 * saved state if there is any, else from the arguments, and onCreateDialog builds the picker and
 * the AlertDialog around it. onSaveInstanceState copies the picker's current values back, so a
 * rebuilt dialog shows what the user had set.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Time picker shown as a dialog fragment: a {@link RadialPickerLayout} with OK and cancel
 * buttons. OK hands the chosen hour (0..23) and minute to the {@link OnTimeSetListener} given to
 * newInstance.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    /**
     * These keys serve both the arguments and the saved state, so onCreate reads either bundle the
     * same way.
     */
    private static final String KEY_HOUR = "hour_of_day";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_24H = "is_24_hour_view";

    /**
     * Set only by newInstance; when it is null, the OK button just closes the dialog.
     */
    private OnTimeSetListener mCallback;
    private RadialPickerLayout mTimePicker;
    private int mHourOfDay;
    private int mMinute;
    private boolean mIs24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay,
                                               int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.mCallback = callback;
        Bundle args = new Bundle();
        args.putInt(KEY_HOUR, hourOfDay);
        args.putInt(KEY_MINUTE, minute);
        args.putBoolean(KEY_24H, is24HourMode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so after recreation the dialog resumes the time the
        // user had picked rather than the starting one.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null) {
            mHourOfDay = state.getInt(KEY_HOUR);
            mMinute = state.getInt(KEY_MINUTE);
            mIs24HourMode = state.getBoolean(KEY_24H);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mTimePicker is null before onCreateDialog has run, and then the fields are saved as they
        // were loaded.
        if (mTimePicker != null) {
            mHourOfDay = mTimePicker.getHours();
            mMinute = mTimePicker.getMinutes();
        }
        outState.putInt(KEY_HOUR, mHourOfDay);
        outState.putInt(KEY_MINUTE, mMinute);
        outState.putBoolean(KEY_24H, mIs24HourMode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTimePicker = new RadialPickerLayout(getActivity());
        mTimePicker.initialize(mHourOfDay, mMinute, mIs24HourMode);
        return new AlertDialog.Builder(getActivity())
                .setView(mTimePicker)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            // The hour and minute are read at the moment OK is pressed, and the
                            // picker view itself is passed along.
                            mCallback.onTimeSet(mTimePicker, mTimePicker.getHours(),
                                    mTimePicker.getMinutes());
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }
}
