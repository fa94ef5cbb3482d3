package com.talnovia.model;

/**
 * A key and its value, shown as one row.
 */
public class KeyValue {

    private String mKey;
    private String mValue;

    public String getmKey() {
        return mKey;
    }

    public void setmKey(String mKey) {
        this.mKey = mKey;
    }

    public String getmValue() {
        return mValue;
    }

    public void setmValue(String mValue) {
        this.mValue = mValue;
    }
}
