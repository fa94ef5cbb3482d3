/*
 * Holds one certificate record as three Strings: a date, a certificate PDF reference and a
 * certificate type. Each is null until its setter runs, and nothing is parsed or checked.
 */
package com.talnovia.model;

public class PdfMain {

    private String date ;
    private String sCertificatePdf;
    private String sCertificateType;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getsCertificatePdf() {
        return sCertificatePdf;
    }

    public void setsCertificatePdf(String sCertificatePdf) {
        this.sCertificatePdf = sCertificatePdf;
    }

    public String getsCertificateType() {
        return sCertificateType;
    }

    public void setsCertificateType(String sCertificateType) {
        this.sCertificateType = sCertificateType;
    }
}
