/*
 * Carries one order line's editable product values as plain getter and setter pairs, with no logic
 * or validation. Each of hose, od, endConn and clamp is held three ways: as display text, as an Id
 * and as a ValueId. Nothing links the three, so callers must keep them in step. All String fields
 * start as empty strings, so reads return "" rather than null unless a setter stores null. Only
 * the spinner list starts null.
 */
package com.talnovia.model;

import java.util.ArrayList;

public class EmpOrderDetailModel {

    /**
     * Display texts start empty, so an unset field can be compared with equals or concatenated
     * without a null check.
     */
    private String hose = "";
    private String od = "";
    private String endConn = "";
    private String clamp = "";
    private String recertifyDate = "";
    private String currentDate = "";

    private String productId = "";

    /**
     * Ids for the four fields are set independently of the display text above, so changing one
     * never updates the other.
     */
    private String hoseId = "";
    private String odId = "";
    private String endConnId = "";
    private String clampId = "";

    /**
     * A second id per field, stored apart from the Ids above and with the same empty default.
     */
    private String hoseValueId = "";
    private String odValueId = "";
    private String endConnValueId = "";
    private String clampValueId = "";

    private String productNote = "";
    private String strSearch = "";

    /**
     * This field has no initializer, so it is null until setArrayList_spinner is called and must
     * be checked before iterating.
     */
    ArrayList<SpinnerModel> arrayList_spinner;

    public ArrayList<SpinnerModel> getArrayList_spinner() {
        return arrayList_spinner;
    }

    public void setArrayList_spinner(ArrayList<SpinnerModel> arrayList_spinner) {
        // Stores the caller's list reference itself, so later changes to that list show through
        // this model.
        this.arrayList_spinner = arrayList_spinner;
    }

    public String getProductNote() {
        return productNote;
    }

    public void setProductNote(String productNote) {
        this.productNote = productNote;
    }

    public String getHoseValueId() {
        return hoseValueId;
    }

    public void setHoseValueId(String hoseValueId) {
        this.hoseValueId = hoseValueId;
    }

    public String getOdValueId() {
        return odValueId;
    }

    public void setOdValueId(String odValueId) {
        this.odValueId = odValueId;
    }

    public String getEndConnValueId() {
        return endConnValueId;
    }

    public void setEndConnValueId(String endConnValueId) {
        this.endConnValueId = endConnValueId;
    }

    public String getClampValueId() {
        return clampValueId;
    }

    public void setClampValueId(String clampValueId) {
        this.clampValueId = clampValueId;
    }

    public String getHoseId() {
        return hoseId;
    }

    public void setHoseId(String hoseId) {
        this.hoseId = hoseId;
    }

    public String getOdId() {
        return odId;
    }

    public void setOdId(String odId) {
        this.odId = odId;
    }

    public String getEndConnId() {
        return endConnId;
    }

    public void setEndConnId(String endConnId) {
        this.endConnId = endConnId;
    }

    public String getClampId() {
        return clampId;
    }

    public void setClampId(String clampId) {
        this.clampId = clampId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getHose() {
        return hose;
    }

    public void setHose(String hose) {
        this.hose = hose;
    }

    public String getOd() {
        return od;
    }

    public void setOd(String od) {
        this.od = od;
    }

    public String getEndConn() {
        return endConn;
    }

    public void setEndConn(String endConn) {
        this.endConn = endConn;
    }

    public String getClamp() {
        return clamp;
    }

    public void setClamp(String clamp) {
        this.clamp = clamp;
    }

    public String getRecertifyDate() {
        return recertifyDate;
    }

    public void setRecertifyDate(String recertifyDate) {
        this.recertifyDate = recertifyDate;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public String getStrSearch() {
        return strSearch;
    }

    public void setStrSearch(String strSearch) {
        this.strSearch = strSearch;
    }
}
