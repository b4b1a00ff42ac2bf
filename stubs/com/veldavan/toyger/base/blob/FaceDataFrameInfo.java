/*
 * Stand-in for the face engine SDK's cached frame info.
 */
package com.veldavan.toyger.base.blob;

public class FaceDataFrameInfo {
    public static String info_cache_bak = "";
}
