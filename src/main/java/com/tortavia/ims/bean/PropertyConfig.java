package com.tortavia.ims.bean;

/**
 * One row of the property_config table: a key and its text value.
 */
public class PropertyConfig {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
