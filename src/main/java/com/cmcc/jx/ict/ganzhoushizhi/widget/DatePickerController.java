/*
 * Callbacks a date picker's views use to read the selected day, year bounds and week start, report
 * selections, vibrate, and register date-change listeners.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

interface DatePickerController {

    SimpleMonthAdapter.CalendarDay getSelectedDay();

    void tryVibrate();

    void onYearSelected(int year);

    void onDayOfMonthSelected(int year, int month, int day);

    void registerOnDateChangedListener(DatePickerDialog.OnDateChangedListener listener);

    void unregisterOnDateChangedListener(DatePickerDialog.OnDateChangedListener listener);

    int getMinYear();

    int getMaxYear();

    int getFirstDayOfWeek();

}
