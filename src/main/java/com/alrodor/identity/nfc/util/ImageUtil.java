/*
 * getImage reads exactly getImageLength bytes from the chip's image stream and decodes them only
 * when the MIME type is JPEG. Anything else, or JPEG bytes that fail to decode, becomes a light
 * gray bitmap of the recorded size. The Base64 text is always taken from the raw bytes, so it
 * keeps the original format even when the bitmap is a placeholder. scaleImage only shrinks: a
 * picture already within MAX_SIDE keeps its size.
 */
package com.alrodor.identity.nfc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import org.jmrtd.lds.ImageInfo;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Decodes the pictures of DG2/DG3/DG5/DG7. JPEG is decoded as Android does; JPEG 2000 and WSQ,
 * which Android cannot decode, become a plain gray placeholder of the recorded size.
 */
public class ImageUtil {

    private static final int MAX_SIDE = 480;

    public static Image getImage(Context context, ImageInfo imageInfo) throws IOException {
        byte[] bytes = new byte[imageInfo.getImageLength()];
        // readFully throws EOFException when the stream ends before getImageLength bytes, so a
        // short image fails the whole call.
        new DataInputStream(imageInfo.getImageInputStream()).readFully(bytes);
        Bitmap bitmap = ImageInfo.JPEG_MIME_TYPE.equals(imageInfo.getMimeType())
                ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        if (bitmap == null) {
            // Math.max(1, ...) keeps a recorded width or height of 0 from reaching createBitmap,
            // which rejects zero sizes.
            bitmap = Bitmap.createBitmap(Math.max(1, imageInfo.getWidth()), Math.max(1, imageInfo.getHeight()),
                    Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.LTGRAY);
        }
        return new Image(bitmap, Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    /**
     * Shrinks a face so its longer side is at most MAX_SIDE; null stays null.
     */
    public static Bitmap scaleImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The scale is capped at 1. Example: 960x1280 gives 480/1280 = 0.375 and a 360x480 result;
        // 300x400 gives 1 and keeps its size.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
