/*
 * Feeds a fixed picture into Robolectric's camera preview. startPreview converts the picture once,
 * at the preview size set at that moment. It then starts one daemon thread that posts a copy of
 * the frame to the main looper every 100 ms, until the preview stops or the camera is released.
 * stopPreview drops the thread reference so that a later start can make a new thread. Preview
 * parameters must therefore be set before startPreview, because a later size change does not
 * resize the frame.
 */
package com.alrodor.identity.ocr;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.alrodor.identity.face.CameraPictureFeed;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import javax.imageio.ImageIO;

/**
 * The camera device under Robolectric: Robolectric's shadow camera, whose preview, while it runs,
 * delivers the picture that the run names (system property identity.ocr.picture, else environment
 * variable IDENTITY_OCR_PICTURE; PNG or JPEG) as NV21 frames of the preview size, ten a second,
 * on the main looper. Only a camera facing away from the user gets it (the face step's front
 * camera is fed by CameraPictureFeed). Registered in robolectric.properties.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    public static final String PICTURE = "identity.ocr.picture";

    /**
     * Non-null while a feeding thread belongs to this camera, so a second startPreview during a
     * running preview does not start another thread.
     */
    private Thread feeder;

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        Camera.Size size = getParameters().getPreviewSize();
        final byte[] frame = nv21(System.getProperty(PICTURE, System.getenv("IDENTITY_OCR_PICTURE")), size.width, size.height);
        // The base preview has already started at this point, so a camera without a picture still
        // previews, only with no frames.
        if (frame == null || feeder != null) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        feeder = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isPreviewing() && !isReleased()) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread because a frame posted just before
                            // stopPreview or release can run after it.
                            if (isPreviewing() && !isReleased()) {
                                // Each delivery gets its own copy, so a receiver that writes into
                                // the buffer cannot change later frames.
                                invokePreviewCallback(frame.clone());
                            }
                        }
                    });
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "PictureCamera");
        // A daemon thread, so a feeder still looping at the end of a test does not hold the JVM
        // open.
        feeder.setDaemon(true);
        feeder.start();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        feeder = null;
    }

    /**
     * The picture as an NV21 frame of width x height, made by the face part's camera feed; null
     * without a picture or for a camera that faces the user.
     */
    private byte[] nv21(String path, int width, int height) {
        try {
            int id = ReflectionHelpers.getField(this, "id");
            Camera.CameraInfo info = new Camera.CameraInfo();
            // A fresh CameraInfo has facing 0, which equals CAMERA_FACING_BACK, so an id with no
            // registered camera is treated as facing away and gets the picture.
            if (id < Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(id, info);
            }
            return path == null || path.isEmpty() || info.facing != Camera.CameraInfo.CAMERA_FACING_BACK ? null
                    : CameraPictureFeed.nv21(ImageIO.read(new File(path)), width, height);
        } catch (Exception e) {
            // Any failure in reflection, in reading the file or in conversion gives null, so the
            // preview runs without frames instead of failing.
            return null;
        }
    }
}
