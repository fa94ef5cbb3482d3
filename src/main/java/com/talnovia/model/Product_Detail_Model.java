/*
 * Holds one scanned product record, mostly as String fields, plus lists of scan-data entries,
 * dynamic key and value names, and spinner models. Apart from accessors, the only logic is
 * identity. Both equals and hashCode key on sSerial ignoring case, so in sets or maps two records
 * whose serials differ only in letter case collapse into one. Both methods call methods on
 * sSerial, so it must be set before a record is compared, hashed or put into a hash-based
 * collection. Accessors store and return list references directly, without copying.
 */
package com.talnovia.model;

import java.util.ArrayList;
import java.util.Locale;

public class Product_Detail_Model {

    /**
     * Fields with no initializer read null until set. Only the job, category, removal, certificate
     * and parent/child fields start as empty strings.
     */
    String hose;
    String nJobNumber ="",nJobId = "";
    String nCategoryId = "";
    String Endconn;
    String nOrderId;
    String sSerial;
    String sProductDetails;
    String dRecertification;
    String nCompanyId;
    String sSignature;
    String sSignedBy;
    /**
     * Coordinates are kept as text, and nothing here parses them or checks their range.
     */
    String sLat;
    String sLong;
    String sQrCode;
    String sOrderStatus;
    String sDeleteReason;
    String eStatus;
    String dtCreatedDate;
    String dtUpdatedDate;
    String sProductName;
    String sRepairReason;
    String sRecertificationReason;
    /**
     * Quantity is a String, so callers must parse it before counting with it.
     */
    String nQty;
    String sScanDate;
    String sFullAddress;
    String sAddress;
    String sCity;
    String sState;
    String sCountry;
    String sArea;
    String od55;
    String Clamp;
    /**
     * The removal flag, date and reason all start empty. The flag is a String, so callers compare
     * text rather than test a boolean.
     */
    String IsRemove = "",RemoveDate = "",RemoveReason = "";
    String sCertificatePdf = "";

    String parentField = "";
    String childField = "";

    /**
     * Starts as an empty list, so getScanDataDetailList returns a usable list until a setter
     * replaces it.
     */
    ArrayList<ScanDataModel> ScanDataDetailList = new ArrayList<>();

    /**
     * Key names and value names sit in two separate lists. Nothing here keeps their sizes or order
     * matched, so a caller that pairs them by index must keep them aligned itself.
     */
    ArrayList<String> dynamicKeyNames = new ArrayList<>();
    ArrayList<String> dynamicValueNames = new ArrayList<>();


    /**
     * Unlike the lists above, this one has no initializer and is null until setSpinnerModelList
     * runs.
     */
    ArrayList<SpinnerModel> spinnerModelList;

    public ArrayList<SpinnerModel> getSpinnerModelList() {
        return spinnerModelList;
    }

    public void setSpinnerModelList(ArrayList<SpinnerModel> spinnerModelList) {
        this.spinnerModelList = spinnerModelList;
    }

    public String getClamp() {
        return Clamp;
    }

    public void setClamp(String clamp) {
        // Assigns without this. because the field is capitalised and the parameter is not, so the
        // two names differ.
        Clamp = clamp;
    }

    public String getnCategoryId() {
        return nCategoryId;
    }

    public void setnCategoryId(String nCategoryId) {
        this.nCategoryId = nCategoryId;
    }

    public String getnJobNumber() {
        return nJobNumber;
    }

    public void setnJobNumber(String nJobNumber) {
        this.nJobNumber = nJobNumber;
    }

    public String getnJobId() {
        return nJobId;
    }

    public void setnJobId(String nJobId) {
        this.nJobId = nJobId;
    }

    public String getsCertificatePdf() {
        return sCertificatePdf;
    }

    public void setsCertificatePdf(String sCertificatePdf) {
        this.sCertificatePdf = sCertificatePdf;
    }

    public ArrayList<String> getDynamicKeyNames() {
        // Returns the live list, so adding to it changes this record's contents.
        return dynamicKeyNames;
    }

    public void setDynamicKeyNames(ArrayList<String> dynamicKeyNames) {
        this.dynamicKeyNames = dynamicKeyNames;
    }

    public ArrayList<String> getDynamicValueNames() {
        return dynamicValueNames;
    }

    public void setDynamicValueNames(ArrayList<String> dynamicValueNames) {
        this.dynamicValueNames = dynamicValueNames;
    }

    public String getRemoveDate() {
        return RemoveDate;
    }

    public void setRemoveDate(String removeDate) {
        RemoveDate = removeDate;
    }

    public String getRemoveReason() {
        return RemoveReason;
    }

    public void setRemoveReason(String removeReason) {
        RemoveReason = removeReason;
    }

    public String getIsRemove() {
        return IsRemove;
    }

    public void setIsRemove(String isRemove) {
        IsRemove = isRemove;
    }

    public ArrayList<ScanDataModel> getScanDataDetailList() {
        return ScanDataDetailList;
    }

    public void setScanDataDetailList(ArrayList<ScanDataModel> scanDataDetailList) {
        // Replaces the stored reference, so this record no longer holds the previous list.
        ScanDataDetailList = scanDataDetailList;
    }

    public String getnQty() {
        return nQty;
    }

    public void setnQty(String nQty) {
        this.nQty = nQty;
    }

    public String getsScanDate() {
        return sScanDate;
    }

    public void setsScanDate(String sScanDate) {
        this.sScanDate = sScanDate;
    }

    public String getsFullAddress() {
        return sFullAddress;
    }

    public void setsFullAddress(String sFullAddress) {
        this.sFullAddress = sFullAddress;
    }

    public String getsAddress() {
        return sAddress;
    }

    public void setsAddress(String sAddress) {
        this.sAddress = sAddress;
    }

    public String getsCity() {
        return sCity;
    }

    public void setsCity(String sCity) {
        this.sCity = sCity;
    }

    public String getsState() {
        return sState;
    }

    public void setsState(String sState) {
        this.sState = sState;
    }

    public String getsCountry() {
        return sCountry;
    }

    public void setsCountry(String sCountry) {
        this.sCountry = sCountry;
    }

    public String getsArea() {
        return sArea;
    }

    public void setsArea(String sArea) {
        this.sArea = sArea;
    }

    public String getHose() {
        return hose;
    }

    public void setHose(String hose) {
        this.hose = hose;
    }

    public String getOd55() {
        return od55;
    }

    public void setOd55(String od55) {
        this.od55 = od55;
    }

    public String getEndconn() {
        return Endconn;
    }

    public void setEndconn(String endconn) {
        Endconn = endconn;
    }

    public String getnOrderId() {
        return nOrderId;
    }

    public void setnOrderId(String nOrderId) {
        this.nOrderId = nOrderId;
    }

    public String getsSerial() {
        return sSerial;
    }

    public void setsSerial(String sSerial) {
        this.sSerial = sSerial;
    }

    public String getsProductDetails() {
        return sProductDetails;
    }

    public void setsProductDetails(String sProductDetails) {
        this.sProductDetails = sProductDetails;
    }

    public String getdRecertification() {
        return dRecertification;
    }

    public void setdRecertification(String dRecertification) {
        this.dRecertification = dRecertification;
    }

    public String getnCompanyId() {
        return nCompanyId;
    }

    public void setnCompanyId(String nCompanyId) {
        this.nCompanyId = nCompanyId;
    }

    public String getsSignature() {
        return sSignature;
    }

    public void setsSignature(String sSignature) {
        this.sSignature = sSignature;
    }

    public String getsSignedBy() {
        return sSignedBy;
    }

    public void setsSignedBy(String sSignedBy) {
        this.sSignedBy = sSignedBy;
    }

    public String getsLat() {
        return sLat;
    }

    public void setsLat(String sLat) {
        this.sLat = sLat;
    }

    public String getsLong() {
        return sLong;
    }

    public void setsLong(String sLong) {
        this.sLong = sLong;
    }

    public String getsQrCode() {
        return sQrCode;
    }

    public void setsQrCode(String sQrCode) {
        this.sQrCode = sQrCode;
    }

    public String getsOrderStatus() {
        return sOrderStatus;
    }

    public void setsOrderStatus(String sOrderStatus) {
        this.sOrderStatus = sOrderStatus;
    }

    public String getsDeleteReason() {
        return sDeleteReason;
    }

    public void setsDeleteReason(String sDeleteReason) {
        this.sDeleteReason = sDeleteReason;
    }

    public String geteStatus() {
        return eStatus;
    }

    public void seteStatus(String eStatus) {
        this.eStatus = eStatus;
    }

    public String getDtCreatedDate() {
        return dtCreatedDate;
    }

    public void setDtCreatedDate(String dtCreatedDate) {
        this.dtCreatedDate = dtCreatedDate;
    }

    public String getDtUpdatedDate() {
        return dtUpdatedDate;
    }

    public void setDtUpdatedDate(String dtUpdatedDate) {
        this.dtUpdatedDate = dtUpdatedDate;
    }

    public String getsProductName() {
        return sProductName;
    }

    public void setsProductName(String sProductName) {
        this.sProductName = sProductName;
    }

    public String getsRepairReason() {
        return sRepairReason;
    }

    public void setsRepairReason(String sRepairReason) {
        this.sRepairReason = sRepairReason;
    }

    public String getsRecertificationReason() {
        return sRecertificationReason;
    }

    public void setsRecertificationReason(String sRecertificationReason) {
        this.sRecertificationReason = sRecertificationReason;
    }

    public String getParentField() {
        return parentField;
    }

    public void setParentField(String parentField) {
        this.parentField = parentField;
    }

    public String getChildField() {
        return childField;
    }

    public void setChildField(String childField) {
        this.childField = childField;
    }

    /**
     * The inner class is not static, so each OrderDetail needs an enclosing Product_Detail_Model
     * to be created, for example record.new OrderDetail().
     */
    public class OrderDetail {

        private String nFieldId;
        private String nProductFieldId;

        public String getnFieldId() {
            return nFieldId;
        }

        public void setnFieldId(String nFieldId) {
            this.nFieldId = nFieldId;
        }

        public String getnProductFieldId() {
            return nProductFieldId;
        }

        public void setnProductFieldId(String nProductFieldId) {
            this.nProductFieldId = nProductFieldId;
        }
    }

    // Two products are equal when their serials match, ignoring case
    @Override
    public boolean equals(Object anotherObject) {
        // This local is only assigned and returned and has no effect beyond the return value.
        boolean same;
        // instanceof is false for null, so equals(null) returns false here without reading
        // sSerial.
        if (!(anotherObject instanceof Product_Detail_Model)) {
            return same = false;
        } else {
            Product_Detail_Model otherProduct = (Product_Detail_Model) anotherObject;
            // Example: serials "HS-01a" and "hs-01A" match, so the two records are equal. If the
            // other record's serial is null, equalsIgnoreCase gives false, but this record's own
            // serial must be set.
            same = this.sSerial.equalsIgnoreCase(otherProduct.sSerial);
            return same;
        }
    }

    // Equal products (same serial, ignoring case) give the same hash code
    @Override
    public int hashCode() {
        // Lowercases with Locale.ROOT so the hash does not depend on the device locale. "HS-01a"
        // and "hs-01A" both hash as "hs-01a", which keeps hashing in line with the
        // case-insensitive equals.
        return sSerial.toLowerCase(Locale.ROOT).hashCode();
    }
}
