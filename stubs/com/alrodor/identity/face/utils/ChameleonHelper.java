package com.alrodor.identity.face.utils;

import android.hardware.Camera;

import com.alrodor.identity.base.CameraData;

/**
 * Stand-in for the native chameleon-frame check, which has no served counterpart. With a camera,
 * checkAndSetChameleon arms the check and holds completion back; the next frame checked is taken
 * as the chameleon frame, which releases it. It does no frame analysis.
 */
public class ChameleonHelper {
    private Camera camera;
    private boolean armed;

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public synchronized boolean checkChameleonFrame(CameraData cameraData) {
        if (armed && cameraData != null) {
            armed = false;
            return true;
        }
        return false;
    }

    public synchronized boolean checkAndSetChameleon(int mode) {
        armed = camera != null;
        return armed;
    }

    public synchronized void resetChameleonFlag() {
        armed = false;
        camera = null;
    }
}
