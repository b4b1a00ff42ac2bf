/*
 * Lets the flow treat colour-only and depth cameras alike: sizes, rotation, mirroring and the
 * colour-to-depth mapping come from the implementation. CameraSurfaceView reports zero depth
 * sizes, null params and the whole frame as the region of interest.
 */
package com.alrodor.identity.platform.camera;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;

/**
 * A camera that delivers NV21 preview frames to an ICameraCallback.
 */
public interface ICameraInterface {
    Camera getCamera();

    int getColorWidth();

    int getColorHeight();

    int getPreviewWidth();

    int getPreviewHeight();

    /**
     * @return the clockwise rotation, in degrees, with which the preview is shown in the view
     */
    int getCameraViewRotation();

    int getDepthWidth();

    int getDepthHeight();

    PointF colorToDepth(PointF colorPoint);

    boolean isMirror();

    /**
     * @return the intrinsics of a depth camera, or null for a colour-only camera
     */
    CameraParams getCameraParams();

    Rect getROI();

    void lockCameraWhiteBalanceAndExposure();
}
