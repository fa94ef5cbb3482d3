// Stand-in for iText 5's Font (not the real library): a size and style, held in an OpenPDF font
// of the default family (Helvetica).
package com.itextpdf.text;

public class Font {

    public static final int NORMAL = com.lowagie.text.Font.NORMAL;
    public static final int UNDERLINE = com.lowagie.text.Font.UNDERLINE;

    private final com.lowagie.text.Font font = new com.lowagie.text.Font();

    public Font() {
    }

    public void setSize(float size) {
        font.setSize(size);
    }

    public void setStyle(int style) {
        font.setStyle(style);
    }

    com.lowagie.text.Font toOpenPdf() {
        return font;
    }
}
