package com.alrodor.identity.base.utils;

import android.graphics.BitmapFactory;

import com.alrodor.identity.base.CameraData;

import java.util.ArrayList;
import java.util.List;

public class CameraUtil {

    /**
     * @return the NV21 bytes of each frame, in order
     */
    public static List<byte[]> toBufferList(List<CameraData> frames) {
        List<byte[]> buffers = new ArrayList<>();
        for (CameraData frame : frames) {
            buffers.add(frame.nv21);
        }
        return buffers;
    }

    /**
     * @return the largest power of two that keeps the decoded size at or above the requested one
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
