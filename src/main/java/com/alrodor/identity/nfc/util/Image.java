/*
 * An immutable pair: both fields are final and set once in the constructor, and ImageUtil.getImage
 * builds one from each picture it reads. Either part may be null only if the caller passes null.
 */
package com.alrodor.identity.nfc.util;

import android.graphics.Bitmap;

/**
 * One picture read from the chip: the decoded bitmap and the raw bytes as Base64.
 */
public class Image {

    private final Bitmap bitmapImage;
    private final String base64Image;

    public Image(Bitmap bitmapImage, String base64Image) {
        this.bitmapImage = bitmapImage;
        this.base64Image = base64Image;
    }

    public Bitmap getBitmapImage() {
        return bitmapImage;
    }

    public String getBase64Image() {
        return base64Image;
    }
}
