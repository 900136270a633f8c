/*
 * Plain holder passed from ActivityFragment to ImageAsync. All three fields start null and are set
 * one at a time, so a holder is complete only after each setter has run. It keeps a reference to
 * the view it will fill.
 */
package com.obleren.stravel.models;

import android.widget.ImageView;

/**
 * One image for ImageAsync: where to show it, the file it is saved as, and its path under webURL.
 */
public class ImageInfo {
    ImageView imageView;
    String filename;
    String imageURL;

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }
}
