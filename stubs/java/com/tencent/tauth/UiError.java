// Stand-in for the Tencent QQ Open SDK class com.tencent.tauth.UiError (not served by any registry).
package com.tencent.tauth;

public class UiError {
	public String errorMessage;

	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
