package com.veldavan.toyger.base.algorithm;

import android.graphics.Rect;

/**
 * Stand-in for the face engine SDK's camera description.
 */
public class ToygerCameraConfig {
    public float[] colorIntrin;
    public float[] depthIntrin;
    public float[] color2depthExtrin;
    public boolean isAligned;
    public Rect roiRect;
}
