/*
 * Plain holder for a recertification entry: recertification date, hose, scan date, serial and
 * signer. All are Strings with no initializer, so each getter returns null until its setter has
 * run. Dates stay as unparsed text, and nothing here validates or links the fields.
 */
package com.talnovia.model;

public class RecertificationModel {

    String dRecertification;
    String hose;
    String sScanDate;
    String sSerial;
    String sSignedBy;

    public String getsSignedBy() {
        return sSignedBy;
    }

    public void setsSignedBy(String sSignedBy) {
        this.sSignedBy = sSignedBy;
    }

    public String getdRecertification() {
        return dRecertification;
    }

    public void setdRecertification(String dRecertification) {
        this.dRecertification = dRecertification;
    }

    public String getHose() {
        return hose;
    }

    public void setHose(String hose) {
        this.hose = hose;
    }

    public String getsScanDate() {
        return sScanDate;
    }

    public void setsScanDate(String sScanDate) {
        this.sScanDate = sScanDate;
    }

    public String getsSerial() {
        return sSerial;
    }

    public void setsSerial(String sSerial) {
        this.sSerial = sSerial;
    }
}
