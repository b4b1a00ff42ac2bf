/*
 * One fixed set of encoder numbers: the single constant L carries a bit rate of 1,500,000, 15
 * frames per second and an I-frame interval of 1, read through public final fields.
 */
package com.alrodor.identity.face.photinus;

/**
 * H.264 encoder settings for the verify video.
 */
public enum VideoFormatConfig {
    L(1_500_000, 15, 1);

    public final int bitRate;
    public final int frameRate;
    public final int iFrameInterval;

    VideoFormatConfig(int bitRate, int frameRate, int iFrameInterval) {
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
    }
}
