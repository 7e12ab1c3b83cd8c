/*
 * Holds one emoji cell as an immutable pair: both values are fixed by the constructor and are only
 * read back through the two getters.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im.bean;

/**
 * One emoji of the chat panel: the bitmap drawable shown for it and the code ("[#1]" ... ) that
 * stands for it in message text. A drawable id of -1 marks the backspace cell.
 */
public class Emoji {
	private int drawableId;
	private String code;

	public Emoji(int drawableId, String code) {
		this.drawableId = drawableId;
		this.code = code;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public String getCode() {
		return code;
	}
}
