/*
 * Declares an empty class with no members and no behavior.
 */
package com.cmcc.jx.ict.ganzhoushizhi.emis;

public class MaterialPhotoActivity {
}
