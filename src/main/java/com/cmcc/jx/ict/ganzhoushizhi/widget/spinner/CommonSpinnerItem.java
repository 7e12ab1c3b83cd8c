package com.cmcc.jx.ict.ganzhoushizhi.widget.spinner;

/**
 * One choice of a {@link CommonSpinner}: a key and the value shown in the list.
 */
public class CommonSpinnerItem {
    private final String key;
    private final String value;

    public CommonSpinnerItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
