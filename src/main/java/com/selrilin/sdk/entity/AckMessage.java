package com.selrilin.sdk.entity;

/**
 * 消息回执：对方（或服务器）确认收到了一条消息
 */
public class AckMessage {
}
