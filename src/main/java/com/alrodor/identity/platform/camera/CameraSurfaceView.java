/*
 * Drives the legacy camera API behind ICameraInterface. startCamera picks and opens a camera, asks
 * for a preview size near 640×480 in NV21, works out the display rotation and starts the preview.
 * The SurfaceHolder callbacks attach the preview whenever the surface appears, because the camera
 * may start before or after that. Each frame is length-checked in onPreviewFrame and then
 * forwarded; stopCamera detaches and releases the camera. The callback must be set before
 * startCamera, which reports its failures through it.
 */
package com.alrodor.identity.platform.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.alrodor.identity.base.CameraData;

import java.util.List;

/**
 * The preview of the front camera (the first camera when there is none) on android.hardware.Camera.
 * startCamera opens it and starts the NV21 preview, whose frames go to the callback as CameraData;
 * the preview is shown once the surface exists.
 */
@SuppressWarnings("deprecation")
public class CameraSurfaceView extends SurfaceView implements ICameraInterface, SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The target resolution: closestSize picks the supported size whose pixel area is nearest to
     * 640×480 = 307200.
     */
    private static final int WANTED_WIDTH = 640, WANTED_HEIGHT = 480;

    private ICameraCallback callback;
    private Camera camera;
    private boolean front;
    /**
     * Set by the surface callbacks. startCamera attaches the preview display only when this is
     * true; otherwise surfaceCreated attaches it later.
     */
    private boolean surfaceReady;
    private int previewWidth, previewHeight;
    private int viewRotation;

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCallback(ICameraCallback callback) {
        this.callback = callback;
    }

    public void startCamera() {
        // A second call while the camera is open does nothing, so only one camera is ever open.
        if (camera != null) {
            return;
        }
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            callback.onError(100, null);
            return;
        }
        // Stays 0 when no camera faces front. The first camera is then used, and front ends up
        // false, which also turns mirroring off.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
                break;
            }
        }
        Camera.getCameraInfo(id, info);
        front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            callback.onError(101, e);
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // Read back after setParameters, so the stored size is the one the camera accepted,
            // not merely the one asked for.
            Camera.Size preview = camera.getParameters().getPreviewSize();
            previewWidth = preview.width;
            previewHeight = preview.height;
            int degrees = displayRotation() * 90;
            // For a front camera, the sensor and display angles are added and the sum is
            // subtracted from 360; for a back camera, the display angle is subtracted from the
            // sensor's. Example: a front sensor at 270 with the display at 0 gives (360 − 270) %
            // 360 = 90; a back sensor at 90 with the display at 90 gives 0.
            viewRotation = front ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(viewRotation);
            camera.setPreviewCallback(this);
            if (surfaceReady) {
                camera.setPreviewDisplay(getHolder());
            }
            camera.startPreview();
        } catch (Exception e) {
            // Releases the camera opened above before reporting. A failed start therefore leaves
            // nothing open, and a later startCamera can try again.
            stopCamera();
            callback.onError(102, e);
            return;
        }
        // Called once the preview has started, not when the surface appears, and it carries the
        // preview size rather than the view's.
        callback.onSurfaceCreated();
        callback.onSurfaceChanged(previewWidth, previewHeight);
    }

    public void stopCamera() {
        if (camera != null) {
            // The frame callback is cleared first, so no frame arrives for a camera that is being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private int displayRotation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 1;
            case Surface.ROTATION_180:
                return 2;
            case Surface.ROTATION_270:
                return 3;
            default:
                return 0;
        }
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        // A null list yields null, and the camera then keeps its default preview size.
        for (Camera.Size size : sizes == null ? java.util.Collections.<Camera.Size>emptyList() : sizes) {
            // Strict less-than keeps the first of two equally close sizes. Example: measured
            // against 307200, 352×288 (101376) is off by 205824 and 1280×720 (921600) by 614400.
            // So 352×288 wins unless 640×480 itself is listed.
            if (best == null || Math.abs(size.width * size.height - WANTED_WIDTH * WANTED_HEIGHT)
                    < Math.abs(best.width * best.height - WANTED_WIDTH * WANTED_HEIGHT)) {
                best = size;
            }
        }
        return best;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        if (callback == null) {
            return;
        }
        // NV21 holds 1.5 bytes per pixel, so 640×480 needs at least 460800 bytes. A shorter frame
        // is reported as stream error 102 instead of being forwarded.
        if (data == null || data.length < previewWidth * previewHeight * 3 / 2) {
            callback.onError(102, null);
            return;
        }
        callback.onPreviewFrame(new CameraData(data, previewWidth, previewHeight));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            try {
                // The preview is stopped around setPreviewDisplay so that it restarts on the new
                // surface.
                camera.stopPreview();
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                callback.onError(102, e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (callback != null) {
            callback.onSurfaceDestroyed();
        }
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    @Override
    public int getColorWidth() {
        return previewWidth;
    }

    @Override
    public int getColorHeight() {
        return previewHeight;
    }

    @Override
    public int getPreviewWidth() {
        return previewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return previewHeight;
    }

    @Override
    public int getCameraViewRotation() {
        return viewRotation;
    }

    @Override
    public int getDepthWidth() {
        return 0;
    }

    @Override
    public int getDepthHeight() {
        return 0;
    }

    /**
     * A colour-only camera: the point is returned unchanged.
     */
    @Override
    public PointF colorToDepth(PointF colorPoint) {
        return new PointF(colorPoint.x, colorPoint.y);
    }

    @Override
    public boolean isMirror() {
        return front;
    }

    @Override
    public CameraParams getCameraParams() {
        return null;
    }

    @Override
    public Rect getROI() {
        return new Rect(0, 0, previewWidth, previewHeight);
    }

    @Override
    public void lockCameraWhiteBalanceAndExposure() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isAutoWhiteBalanceLockSupported()) {
                parameters.setAutoWhiteBalanceLock(true);
            }
            if (parameters.isAutoExposureLockSupported()) {
                parameters.setAutoExposureLock(true);
            }
            camera.setParameters(parameters);
        }
    }
}
