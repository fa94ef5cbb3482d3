package com.talnovia.model;

/**
 * One recertification, repair or removal entry: its reason and date.
 */
public class RecertificationListModel {

    private String reason;
    private String date;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
