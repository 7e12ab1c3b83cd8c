/*
 * Date-time string helpers. compare_date parses with a SimpleDateFormat created on each call, so
 * no formatter is shared.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date-time string helpers for the "yyyy-MM-dd HH:mm:ss" form.
 */
public class TimeUtil {

	/** Two digits at least: 5 gives "05". */
	public static String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + c;
	}

	/**
	 * Compares two "yyyy-MM-dd HH:mm:ss" times: -1 when the first is earlier, 1 when later, 0 when
	 * equal or when either cannot be read.
	 */
	public static int compare_date(String date1, String date2) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date d1 = df.parse(date1);
			Date d2 = df.parse(date2);
			if (d1.getTime() < d2.getTime()) {
				return -1;
			} else if (d1.getTime() > d2.getTime()) {
				return 1;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Equal times and unreadable or null input all return 0 here, so a result of 0 does not
		// prove the two times are equal.
		return 0;
	}
}
