/*
 * Decides whether a keyword is an in-order subsequence of a value, ignoring case, for filtering
 * A-Z lists.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

/**
 * Section-index matching for A-Z lists.
 */
public class StringMatcher {

	/**
	 * True when every character of keyword appears in value in the same order (ignoring case);
	 * an empty keyword matches nothing.
	 */
	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null || keyword.length() == 0 || keyword.length() > value.length()) {
			return false;
		}
		String v = value.toUpperCase();
		String k = keyword.toUpperCase();
		int i = 0;
		int j = 0;
		// Greedy scan: each keyword character takes its first occurrence after the previous match,
		// e.g. "ZS" in "zhangsan" matches Z at 0 and S at 5.
		while (i < v.length() && j < k.length()) {
			if (v.charAt(i) == k.charAt(j)) {
				j++;
			}
			i++;
		}
		return j == k.length();
	}
}
