package com.veldavan.toyger.image.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.veldavan.toyger.base.algorithm.TGFrame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for the face engine SDK's image converter: NV21 frames to upright images through the
 * framework's YuvImage.
 */
public class ToygerImageAndroid {

    /**
     * @param width target width (0: use scale), scale used when width is 0, format "png" or JPEG,
     *              flip mirrors horizontally
     */
    public Bitmap tgFrameToBitmap(TGFrame frame, int width, float scale, String format, boolean flip) {
        ByteBuffer buffer = frame.data.duplicate();
        buffer.rewind();
        byte[] nv21 = new byte[buffer.remaining()];
        buffer.get(nv21);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, frame.width, frame.height, null)
                .compressToJpeg(new Rect(0, 0, frame.width, frame.height), 95, jpeg);
        Bitmap raw = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        if (raw == null) {
            return null;
        }
        float s = width > 0 ? width / (float) frame.width : scale > 0 ? scale : 1f;
        Matrix matrix = new Matrix();
        matrix.postRotate(frame.rotation);
        matrix.postScale(flip ? -s : s, s);
        return Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
    }

    public byte[] tgFrameToBlob(TGFrame frame, int width, float scale, String format, boolean flip) {
        Bitmap bitmap = tgFrameToBitmap(frame, width, scale, format, flip);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress("png".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    public byte[] tgFrameToBlobData(TGFrame frame, int width, float scale, String format, boolean flip) {
        return tgFrameToBlob(frame, width, scale, format, flip);
    }
}
