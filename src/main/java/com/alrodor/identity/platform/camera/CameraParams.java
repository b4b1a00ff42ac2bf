/*
 * A plain holder with no logic; CameraSurfaceView, being colour-only, returns null rather than one
 * of these.
 */
package com.alrodor.identity.platform.camera;

/**
 * Intrinsics of the colour and depth streams and the extrinsics between them.
 */
public class CameraParams {
    public float[] color_intrin;
    public float[] depth_intrin;
    public float[] extrin;
    public boolean isAligned;
}
