// Stand-in for iText 5's Document (not the real library): wraps an OpenPDF document, which the
// stand-in PdfWriter attaches to an output stream; add hands each element on to it.
package com.itextpdf.text;

public class Document {

    private final com.lowagie.text.Document document;

    public Document(Rectangle pageSize, float marginLeft, float marginRight, float marginTop,
            float marginBottom) {
        document = new com.lowagie.text.Document(pageSize.toOpenPdf(), marginLeft, marginRight,
                marginTop, marginBottom);
    }

    public void open() {
        document.open();
    }

    public boolean add(Element element) throws DocumentException {
        try {
            return document.add(element.toOpenPdf());
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    /** Finishes the PDF and closes the writer's output stream. */
    public void close() {
        document.close();
    }

    public com.lowagie.text.Document toOpenPdf() {
        return document;
    }
}
