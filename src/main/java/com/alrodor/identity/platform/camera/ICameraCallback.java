/*
 * CameraSurfaceView calls onSurfaceCreated and then onSurfaceChanged once its preview starts,
 * onPreviewFrame for each frame, and onSurfaceDestroyed when its surface goes.
 */
package com.alrodor.identity.platform.camera;

import com.alrodor.identity.base.CameraData;

/**
 * What a camera reports. Error codes: 100 no camera, 101 the camera cannot be opened, 102 the
 * preview stream fails.
 */
public interface ICameraCallback {
    void onSurfaceCreated();

    void onSurfaceChanged(double previewWidth, double previewHeight);

    void onSurfaceDestroyed();

    void onError(int errorCode, Throwable throwable);

    void onPreviewFrame(CameraData cameraData);
}
