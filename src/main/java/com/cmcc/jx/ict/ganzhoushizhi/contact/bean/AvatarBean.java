/*
 * Public-field holder for an avatar upload response, with no logic.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

public class AvatarBean {
    // 上传结果
    public String result_code;
    // 头像地址
    public String headImg;
}
