/*
 * One per-device entry of AndroidClientConfig.deviceSettings: plain public fields with getters, so
 * the algorithm angle and the camera choice come straight from the init answer, unchecked.
 */
package com.alrodor.identity.platform.config;

public class DeviceSetting {
    public boolean algorithmAuto;
    public int algorithmAngle;
    public boolean cameraAuto;
    /** 0 is the back camera. */
    public int cameraID;

    public boolean isAlgorithmAuto() {
        return algorithmAuto;
    }

    public int getAlgorithmAngle() {
        return algorithmAngle;
    }

    public boolean isCameraAuto() {
        return cameraAuto;
    }

    public int getCameraID() {
        return cameraID;
    }
}
