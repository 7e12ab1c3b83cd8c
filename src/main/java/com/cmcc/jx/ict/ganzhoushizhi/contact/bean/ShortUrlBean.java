/*
 * Public-field holder for a short and long URL pair and an int type.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

public class ShortUrlBean {
    public String url_short;
    public String url_long;
    public int type;
}
