/*
 * Static helpers that convert a TGFrame into a byte blob or an Android Bitmap by creating a new
 * ToygerImageAndroid on each call, so no state is shared between calls.
 */
package com.veldavan.toyger.image;

import android.graphics.Bitmap;

import com.veldavan.toyger.base.algorithm.TGFrame;
import com.veldavan.toyger.image.impl.ToygerImageAndroid;

/*
 * ToygerImageUtil.java
 * Content:
 * This class provides an image format conversion method
 */

public class ToygerImageUtil {

    //将TGFrame图像转为byte数组
    public static byte[] tgFrameToBlob(TGFrame frame, int width, float scale, String format, boolean flip) {
        byte[] data = new ToygerImageAndroid().tgFrameToBlob(frame, width, scale, format, flip);
        // A null result from the converter is returned as is, so callers must handle null.
        if(null == data) {
            return data;
        }
        int length = data.length;
        return data;
    }

    public static Bitmap tgFrameToBitmap(TGFrame frame, int width, float scale, boolean flip) {
        // The format argument is passed as null because a Bitmap needs no encoding format.
        return new ToygerImageAndroid().tgFrameToBitmap(frame, width, scale, null, flip);
    }


    public static byte[] tgFrameToBlobData(TGFrame frame, int width, float scale, String format, boolean flip) {
        return new ToygerImageAndroid().tgFrameToBlobData(frame, width, scale, format, flip);
    }
}
