package com.alrodor.identity.base.utils;

import android.graphics.Bitmap;

public class BitmapUtil {

    /**
     * Turns a raw frame buffer into a bitmap. Mode 0 is the camera's NV21 preview format; other
     * modes are not decoded and give null.
     */
    public static Bitmap bytes2Bitmap(byte[] data, int width, int height, int mode) {
        if (mode != 0 || data == null || data.length < width * height * 3 / 2) {
            return null;
        }
        int[] argb = new int[width * height];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = (data[y * width + x] & 0xff) - 16;
                int i = uv + (y >> 1) * width + (x & ~1);
                int v = (data[i] & 0xff) - 128;
                int u = (data[i + 1] & 0xff) - 128;
                int c = 1192 * Math.max(lum, 0);
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
