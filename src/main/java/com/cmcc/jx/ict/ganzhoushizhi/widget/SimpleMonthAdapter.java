package com.cmcc.jx.ict.ganzhoushizhi.widget;

import java.util.Calendar;

/**
 * Holds {@link CalendarDay}, the selected day that {@link DatePickerController#getSelectedDay()}
 * hands out.
 */
public class SimpleMonthAdapter {

    private SimpleMonthAdapter() {
    }

    /** One calendar day; month is 0-based as in {@link Calendar}. */
    public static class CalendarDay {
        public final int year;
        public final int month;
        public final int day;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public CalendarDay(Calendar calendar) {
            this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }
    }
}
