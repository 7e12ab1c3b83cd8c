/*
 * Builds search keys for names. toPinyin looks up the first pinyin reading of each non-ASCII
 * character, and the two converters turn that into initials or head-capitalized pinyin.
 * converEnToNumber then maps letters to keypad digits, so the initials "ZS" become "97".
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin keys of Chinese names (via pinyin4j; a character with several readings takes the first)
 * and their phone-keypad digits.
 */
public class ConverChCharToEnUtil {

	/**
	 * Indexed by letter minus 'A': 'S' is 18 and position 18 holds '7'; 'Z' is 25 and gives '9'.
	 */
	private static final String KEYPAD = "22233344455566677778889999";

	/** Uppercase initial of each character's pinyin: "张三" gives "ZS". Other letters and digits are kept (uppercased); anything else is left out. */
	public static String converterToAllFirstSpellsUppercase(String chines) {
		StringBuilder sb = new StringBuilder();
		// Null gives "" rather than throwing.
		if (chines == null) {
			return "";
		}
		for (char c : chines.toCharArray()) {
			String py = toPinyin(c);
			if (py != null) {
				sb.append(Character.toUpperCase(py.charAt(0)));
			} else if (Character.isLetterOrDigit(c)) {
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}

	/** Full pinyin with each syllable's head letter uppercase: "张三" gives "ZhangSan". Other characters are kept as they are. */
	public static String converterToPingYingHeadUppercase(String chines) {
		StringBuilder sb = new StringBuilder();
		if (chines == null) {
			return "";
		}
		for (char c : chines.toCharArray()) {
			String py = toPinyin(c);
			if (py != null) {
				sb.append(Character.toUpperCase(py.charAt(0))).append(py.substring(1));
			} else {
				// Unlike the initials, spaces and punctuation are kept: "张 三" gives "Zhang San".
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Letters become their phone-keypad digit (ABC 2 … WXYZ 9), digits stay, the rest is left out. */
	public static String converEnToNumber(String str) {
		StringBuilder sb = new StringBuilder();
		if (str == null) {
			return "";
		}
		// Upper-casing first lets lowercase letters map too, so "zs" gives "97".
		for (char c : str.toUpperCase().toCharArray()) {
			if (c >= 'A' && c <= 'Z') {
				sb.append(KEYPAD.charAt(c - 'A'));
			} else if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Lowercase toneless pinyin (ü as v) of a Chinese character, or null for any other character. */
	private static String toPinyin(char c) {
		// ASCII never reaches pinyin4j, so letters and digits fall to the callers' own branches.
		if (c < 0x80) {
			return null;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		try {
			String[] all = PinyinHelper.toHanyuPinyinStringArray(c, format);
			// The empty check keeps py.charAt(0) in the callers from failing.
			if (all != null && all.length > 0 && all[0].length() > 0) {
				return all[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return null;
	}
}
