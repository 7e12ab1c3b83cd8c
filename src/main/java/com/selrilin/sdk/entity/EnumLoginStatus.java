/*
 * Lists the four login states, from no login through logging in and logged in to standby.
 */
package com.selrilin.sdk.entity;

/**
 * 登录状态
 */
public enum EnumLoginStatus {
	STATE_NONE, STATE_LOGINING, STATE_LOGINED, STATE_STANDBY
}
