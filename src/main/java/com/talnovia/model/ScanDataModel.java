/*
 * Plain holder for one scan history entry. It holds the history type and message, the coordinates
 * and address parts, the scan date, the image and thumbnail URLs, and a product note, all as
 * strings.
 */
package com.talnovia.model;

/**
 * One scan of a product: where and when it was scanned, and what happened.
 */
public class ScanDataModel {

    private String sHistoryType;
    private String sHistoryMessage;
    /**
     * Coordinates are stored as text, not numbers, so callers must parse them before doing any
     * arithmetic.
     */
    private String sLat;
    /**
     * Its accessors are getSLong and setSLong, with a capital S, unlike the other fields.
     */
    private String SLong;
    private String sAddress;
    private String sCity;
    private String sState;
    private String sCountry;
    private String sScanDate;
    private String image;
    private String thumb_Image;
    private String productNote;

    /**
     * Several fields, such as history type, message, city and image, have a setter but no getter,
     * so they can be filled in but not read back through this class.
     */
    public void setsHistoryType(String sHistoryType) {
        this.sHistoryType = sHistoryType;
    }

    public void setsHistoryMessage(String sHistoryMessage) {
        this.sHistoryMessage = sHistoryMessage;
    }

    public String getsLat() {
        return sLat;
    }

    public void setsLat(String sLat) {
        this.sLat = sLat;
    }

    public String getSLong() {
        return SLong;
    }

    public void setSLong(String SLong) {
        this.SLong = SLong;
    }

    public String getsAddress() {
        return sAddress;
    }

    public void setsAddress(String sAddress) {
        this.sAddress = sAddress;
    }

    public void setsCity(String sCity) {
        this.sCity = sCity;
    }

    public void setsState(String sState) {
        this.sState = sState;
    }

    public void setsCountry(String sCountry) {
        this.sCountry = sCountry;
    }

    public String getsScanDate() {
        return sScanDate;
    }

    public void setsScanDate(String sScanDate) {
        this.sScanDate = sScanDate;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setThumb_Image(String thumb_Image) {
        this.thumb_Image = thumb_Image;
    }

    public String getProductNote() {
        return productNote;
    }

    public void setProductNote(String productNote) {
        this.productNote = productNote;
    }
}
