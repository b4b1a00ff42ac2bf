package com.veldavan.toyger.base.blob;

/**
 * Stand-in for the face engine SDK's cached frame info.
 */
public class FaceDataFrameInfo {
    public static String info_cache_bak = "";
}
