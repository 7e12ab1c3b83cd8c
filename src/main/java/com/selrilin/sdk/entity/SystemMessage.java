package com.selrilin.sdk.entity;

/**
 * 系统消息：由服务器域（无用户名的地址）发来的消息
 */
public class SystemMessage {
}
