/*
 * Turns a raw Subject header into display text. unfoldAndDecode walks the encoded words found by
 * ENCODED_WORD and decodes each with MimeUtility. The text around them goes through decodeRaw,
 * which re-reads 8-bit text in the message's declared charset.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox.decoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * 解码 RFC 2047 编码的邮件主题
 */
public class SubjectDecoder {
	/**
	 * Charset and text may hold neither whitespace nor '?'. So "=?GBK?Q?abc?=" matches, while a
	 * word with a space inside is left as plain text.
	 */
	private static final Pattern ENCODED_WORD = Pattern
			.compile("=\\?[^?\\s]+\\?[QqBb]\\?[^?\\s]*\\?=");

	/**
	 * Unfolds the header value and decodes every encoded word in it, also words that are glued
	 * to each other or to plain text. Raw 8-bit text (read as ISO-8859-1) is decoded with the
	 * charset of the message's Content-Type.
	 */
	public static String unfoldAndDecode(String subject, MimeMessage msg) {
		if (subject == null) {
			return null;
		}
		String text = MimeUtility.unfold(subject);
		Matcher m = ENCODED_WORD.matcher(text);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (m.find()) {
			String between = text.substring(last, m.start());
			// whitespace between two encoded words is not part of the text
			if (last == 0 || between.trim().length() > 0) {
				sb.append(decodeRaw(between, msg));
			}
			try {
				sb.append(MimeUtility.decodeWord(m.group()));
			} catch (Exception e) {
				// An unknown charset or a bad encoding keeps the word as written.
				sb.append(m.group());
			}
			last = m.end();
		}
		sb.append(decodeRaw(text.substring(last), msg));
		return sb.toString();
	}

	private static String decodeRaw(String s, MimeMessage msg) {
		boolean eightBit = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 0xff) {
				return s;
			}
			eightBit |= c > 0x7f;
		}
		if (!eightBit || msg == null) {
			return s;
		}
		try {
			String charset = new ContentType(msg.getContentType()).getParameter("charset");
			return charset == null ? s : new String(s.getBytes("ISO-8859-1"),
					MimeUtility.javaCharset(charset));
		} catch (Exception e) {
			return s;
		}
	}
}
