package com.alrodor.identity.base;

import java.nio.ByteBuffer;

/**
 * One NV21 preview frame of a colour-only camera. The colour data wraps nv21 (a heap buffer);
 * there is no depth stream, so the depth data is null.
 */
public class CameraData {
    /**
     * The frame mode of NV21 colour frames, the image format the face algorithm is configured for.
     */
    public static final int FRAME_MODE_NV21 = 4;

    public byte[] nv21;
    private final ByteBuffer colorData;
    private final int width;
    private final int height;
    private int rotateAngle;

    public CameraData(byte[] nv21, int width, int height) {
        this.nv21 = nv21;
        this.colorData = ByteBuffer.wrap(nv21);
        this.width = width;
        this.height = height;
    }

    public ByteBuffer getColorData() {
        return colorData;
    }

    public int getColorWidth() {
        return width;
    }

    public int getColorHeight() {
        return height;
    }

    public int getColorFrameMode() {
        return FRAME_MODE_NV21;
    }

    public ByteBuffer getDepthData() {
        return null;
    }

    public int getDepthWidth() {
        return 0;
    }

    public int getDepthHeight() {
        return 0;
    }

    public int getPreviewWidth() {
        return width;
    }

    public int getPreviewHeight() {
        return height;
    }

    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public int getRotateAngle() {
        return rotateAngle;
    }
}
