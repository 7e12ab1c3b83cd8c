// Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelmsg.WXMediaMessage (not served by any registry).
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** The content of a message (a web page, text, image, ...). */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}
}
