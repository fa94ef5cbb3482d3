/*
 * Plain holder for one product note: the note text in reason, its date, and the URLs of the full
 * image and its thumbnail, each kept as given with no validation.
 */
package com.talnovia.model;

/**
 * A note on a product: its text, date, image and thumbnail URLs.
 */
public class AddNotesModel {

    /**
     * Holds the note's own text, not a cause.
     */
    private String reason;
    private String date;
    private String image;
    private String thumb_Image;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumb_Image() {
        return thumb_Image;
    }

    public void setThumb_Image(String thumb_Image) {
        this.thumb_Image = thumb_Image;
    }
}
