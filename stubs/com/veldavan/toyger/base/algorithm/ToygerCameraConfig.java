/*
 * Stand-in for the face engine SDK's camera description.
 */
package com.veldavan.toyger.base.algorithm;

import android.graphics.Rect;

public class ToygerCameraConfig {
    public float[] colorIntrin;
    public float[] depthIntrin;
    public float[] color2depthExtrin;
    public boolean isAligned;
    public Rect roiRect;
}
