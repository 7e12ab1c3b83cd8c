/*
 * Integer codes 0 to 3 for the four corners, clockwise from top-left.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget.interfaces;

/**
 * 四个角的位置
 */
public @interface Corner {
    int TOP_LEFT = 0;
    int TOP_RIGHT = 1;
    int BOTTOM_RIGHT = 2;
    int BOTTOM_LEFT = 3;
}
