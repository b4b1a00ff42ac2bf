package com.alrodor.identity.base.algorithm.doc;

/**
 * One camera frame handed to the document detector. frameMode names the pixel layout of data
 * (0 is the camera's NV21 preview format).
 */
public class Frame {
    public byte[] data;
    public int width;
    public int height;
    public int rotation;
    public int frameMode;

    public Frame(byte[] data, int width, int height, int rotation, int frameMode) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.frameMode = frameMode;
    }

    public Frame deepCopy() {
        return new Frame(data == null ? null : data.clone(), width, height, rotation, frameMode);
    }
}
