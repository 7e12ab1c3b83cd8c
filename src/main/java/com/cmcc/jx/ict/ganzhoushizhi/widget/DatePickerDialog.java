/*
 * One Calendar, mCalendar, holds the selected date. onCreate loads it from the arguments or saved
 * state, and every later change goes through onDayOfMonthSelected. Create it with newInstance so
 * the start date arrives as arguments. onCreateDialog builds the picker from mCalendar, and OK
 * reports mCalendar's fields. Registered OnDateChangedListeners hear of each change, and the
 * DatePickerController methods give other views the selection and the year range.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

/**
 * Date picker shown as a dialog fragment: a platform DatePicker with OK and cancel buttons. OK
 * hands the chosen date (month 0-based) to the {@link OnDateSetListener} given to newInstance.
 */
public class DatePickerDialog extends DialogFragment implements DatePickerController,
        DatePicker.OnDateChangedListener {

    /** Receives the date the user confirmed; monthOfYear is 0-based. */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    /** Told whenever the selected day changes while the dialog is open. */
    public interface OnDateChangedListener {
        void onDateChanged();
    }

    /**
     * Bundle keys shared by the arguments and the saved state, so onCreate reads either in the
     * same way.
     */
    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";
    /**
     * Applied to the picker as 1 January of MIN_YEAR through 31 December of MAX_YEAR.
     */
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    /**
     * Holds the time of construction until onCreate sets the date; set keeps the time-of-day
     * fields.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    /**
     * A set, so registering the same listener twice has no extra effect.
     */
    private final HashSet<OnDateChangedListener> mListeners = new HashSet<OnDateChangedListener>();
    /**
     * Set only by newInstance and kept in neither the arguments nor the saved state, so a fragment
     * the system recreates has none; the null check on OK allows for that.
     */
    private OnDateSetListener mCallBack;
    private DatePicker mDatePicker;

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year,
                                               int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallBack = callBack;
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, monthOfYear);
        args.putInt(KEY_DAY, dayOfMonth);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so a date changed before recreation is
        // kept.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null) {
            mCalendar.set(state.getInt(KEY_YEAR), state.getInt(KEY_MONTH), state.getInt(KEY_DAY));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_YEAR, mCalendar.get(Calendar.YEAR));
        outState.putInt(KEY_MONTH, mCalendar.get(Calendar.MONTH));
        outState.putInt(KEY_DAY, mCalendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDatePicker = new DatePicker(getActivity());
        mDatePicker.setMinDate(new GregorianCalendar(getMinYear(), Calendar.JANUARY, 1).getTimeInMillis());
        mDatePicker.setMaxDate(new GregorianCalendar(getMaxYear(), Calendar.DECEMBER, 31).getTimeInMillis());
        // init sets the starting date and registers this fragment as the change listener, which
        // feeds onDateChanged.
        mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH), this);
        return new AlertDialog.Builder(getActivity())
                .setView(mDatePicker)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryVibrate();
                        // Focus is cleared before mCalendar is read, which ends any typing still
                        // going on in the picker's fields.
                        mDatePicker.clearFocus();
                        if (mCallBack != null) {
                            // Reports mCalendar rather than reading the picker, so the result is
                            // whatever onDayOfMonthSelected last stored.
                            mCallBack.onDateSet(DatePickerDialog.this, mCalendar.get(Calendar.YEAR),
                                    mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }

    @Override
    public void onDestroyView() {
        // Dropped along with the view, so tryVibrate and onDayOfMonthSelected skip the picker
        // while no dialog view exists.
        mDatePicker = null;
        super.onDestroyView();
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        tryVibrate();
        // The user's changes in the picker take the shared update path; since the picker already
        // shows the date, updateDate is skipped there.
        onDayOfMonthSelected(year, monthOfYear, dayOfMonth);
    }

    @Override
    public SimpleMonthAdapter.CalendarDay getSelectedDay() {
        return new SimpleMonthAdapter.CalendarDay(mCalendar);
    }

    @Override
    public void tryVibrate() {
        if (mDatePicker != null) {
            mDatePicker.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    @Override
    public void onYearSelected(int year) {
        // Keeps the month; the day is cut to the month's length in the new year (29 Feb).
        Calendar probe = (Calendar) mCalendar.clone();
        // Day 1 is set first so that changing the year cannot roll over: 29 February moved into a
        // non-leap year would otherwise become 1 March.
        probe.set(Calendar.DAY_OF_MONTH, 1);
        probe.set(Calendar.YEAR, year);
        // Clamps to the month length in the new year, so 29 February in a non-leap year becomes
        // 28.
        int day = Math.min(mCalendar.get(Calendar.DAY_OF_MONTH),
                probe.getActualMaximum(Calendar.DAY_OF_MONTH));
        onDayOfMonthSelected(year, mCalendar.get(Calendar.MONTH), day);
    }

    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {
        // mCalendar is updated first so that listeners and getSelectedDay see the new date; a
        // lenient Calendar rolls an out-of-range day into the next month.
        mCalendar.set(year, month, day);
        // Skips updateDate when the picker already shows this date, as when the change came from
        // the picker itself.
        if (mDatePicker != null && (mDatePicker.getYear() != year
                || mDatePicker.getMonth() != month || mDatePicker.getDayOfMonth() != day)) {
            mDatePicker.updateDate(year, month, day);
        }
        // Iterates over a copy, so a listener may register or unregister during its callback
        // without breaking the loop.
        for (OnDateChangedListener listener : new HashSet<OnDateChangedListener>(mListeners)) {
            listener.onDateChanged();
        }
    }

    @Override
    public void registerOnDateChangedListener(OnDateChangedListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterOnDateChangedListener(OnDateChangedListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public int getMinYear() {
        return MIN_YEAR;
    }

    @Override
    public int getMaxYear() {
        return MAX_YEAR;
    }

    @Override
    public int getFirstDayOfWeek() {
        // Taken from mCalendar's locale, so it is Sunday in some locales and Monday in others.
        return mCalendar.getFirstDayOfWeek();
    }
}
