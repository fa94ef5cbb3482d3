// Stand-in for iText 5's Rectangle (not the real library): a page size, held as an OpenPDF
// rectangle.
package com.itextpdf.text;

public class Rectangle {

    private final com.lowagie.text.Rectangle rectangle;

    Rectangle(com.lowagie.text.Rectangle rectangle) {
        this.rectangle = rectangle;
    }

    /** The same page turned to the other orientation (landscape for a portrait page). */
    public Rectangle rotate() {
        return new Rectangle(rectangle.rotate());
    }

    com.lowagie.text.Rectangle toOpenPdf() {
        return rectangle;
    }
}
