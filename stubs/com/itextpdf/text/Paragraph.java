// Stand-in for iText 5's Paragraph (not the real library): wraps an OpenPDF paragraph. Text
// added after setFont is written in that font, as OpenPDF's Phrase.add(String) uses the current
// font.
package com.itextpdf.text;

public class Paragraph implements Element {

    private final com.lowagie.text.Paragraph paragraph;

    public Paragraph() {
        paragraph = new com.lowagie.text.Paragraph();
    }

    public Paragraph(String text) {
        paragraph = new com.lowagie.text.Paragraph(text);
    }

    public void setAlignment(int alignment) {
        paragraph.setAlignment(alignment);
    }

    public void setFont(Font font) {
        paragraph.setFont(font.toOpenPdf());
    }

    public boolean add(String text) {
        return paragraph.add(text);
    }

    public void setIndentationRight(float indentation) {
        paragraph.setIndentationRight(indentation);
    }

    @Override
    public com.lowagie.text.Element toOpenPdf() {
        return paragraph;
    }
}
