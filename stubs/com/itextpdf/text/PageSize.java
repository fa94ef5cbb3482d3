// Stand-in for iText 5's PageSize (not the real library): the page sizes the app uses, taken
// from OpenPDF.
package com.itextpdf.text;

public final class PageSize {

    public static final Rectangle A4 = new Rectangle(com.lowagie.text.PageSize.A4);

    private PageSize() {
    }
}
