package com.alrodor.identity.base.algorithm;

/**
 * One camera frame handed to an algorithm service.
 */
public class IDFrame {
    public byte[] data;
    public int width;
    public int height;
    public int rotation;
    public int frameMode;
    public int frameType;

    public IDFrame(byte[] data, int width, int height, int rotation, int frameMode, int frameType) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.frameMode = frameMode;
        this.frameType = frameType;
    }
}
