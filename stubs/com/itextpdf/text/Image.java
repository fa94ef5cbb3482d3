// Stand-in for iText 5's Image (not the real library): wraps an OpenPDF image read from encoded
// bytes (PNG, JPEG, GIF and the other formats OpenPDF reads).
package com.itextpdf.text;

import java.io.IOException;

public class Image implements Element {

    public static final int LEFT = com.lowagie.text.Image.LEFT;

    private final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    public static Image getInstance(byte[] bytes) throws DocumentException, IOException {
        try {
            return new Image(com.lowagie.text.Image.getInstance(bytes));
        } catch (com.lowagie.text.BadElementException e) {
            throw new DocumentException(e);
        }
    }

    public void setAlignment(int alignment) {
        image.setAlignment(alignment);
    }

    @Override
    public com.lowagie.text.Element toOpenPdf() {
        return image;
    }
}
