/*
 * One key and value pair that Utils.cloudRequest sends as a form field in a cloud request body.
 */
package com.jaldalor.shiftcaldev.data;

public class QueryData {

    private String key;
    private String value;

    public QueryData(String key, String value) {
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
