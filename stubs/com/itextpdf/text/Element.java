// Stand-in for iText 5's Element (not the real library): something Document.add accepts. The
// stand-in elements are handed on to OpenPDF (com.lowagie.text), which writes the real PDF;
// toOpenPdf() returns the OpenPDF element behind each one.
package com.itextpdf.text;

public interface Element {

    int ALIGN_LEFT = com.lowagie.text.Element.ALIGN_LEFT;
    int ALIGN_CENTER = com.lowagie.text.Element.ALIGN_CENTER;

    com.lowagie.text.Element toOpenPdf();
}
