// Stand-in for iText 5's LineSeparator (not the real library): wraps OpenPDF's LineSeparator, a
// horizontal rule across the text width drawn at the current position; a negative offset moves it
// below the baseline.
package com.itextpdf.text.pdf.draw;

import com.itextpdf.text.Element;

public class LineSeparator implements Element {

    private final com.lowagie.text.pdf.draw.LineSeparator separator =
            new com.lowagie.text.pdf.draw.LineSeparator();

    public LineSeparator() {
    }

    public void setOffset(float offset) {
        separator.setOffset(offset);
    }

    @Override
    public com.lowagie.text.Element toOpenPdf() {
        return separator;
    }
}
