package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TimePicker;

/**
 * The time picker view of {@link TimePickerDialog}: a frame holding a platform TimePicker. The
 * dialog hands it to {@link TimePickerDialog.OnTimeSetListener} with the chosen time.
 */
public class RadialPickerLayout extends FrameLayout {
    private final TimePicker mTimePicker;

    public RadialPickerLayout(Context context) {
        this(context, null);
    }

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTimePicker = new TimePicker(context);
        addView(mTimePicker, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Sets the shown time (hour 0..23) and whether the picker uses 24-hour mode. */
    public void initialize(int hourOfDay, int minute, boolean is24HourMode) {
        mTimePicker.setIs24HourView(is24HourMode);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
    }

    /** Hour of day, 0..23. */
    public int getHours() {
        mTimePicker.clearFocus();
        return mTimePicker.getCurrentHour();
    }

    public int getMinutes() {
        mTimePicker.clearFocus();
        return mTimePicker.getCurrentMinute();
    }
}
