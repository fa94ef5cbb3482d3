// Stand-in for iText 5's DocumentException (not the real library): thrown when OpenPDF, which
// does the work behind the stand-in, rejects a document operation; the OpenPDF exception is the
// cause.
package com.itextpdf.text;

public class DocumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public DocumentException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
