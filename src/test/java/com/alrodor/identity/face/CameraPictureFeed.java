package com.alrodor.identity.face;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.alrodor.identity.platform.camera.ICameraInterface;

import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The camera for runs under Robolectric: gives the shadow camera a front camera and feeds its
 * preview frames made from a picture, the file (PNG or JPEG) named by the system property
 * identity.camera.picture or else the environment variable IDENTITY_CAMERA_PICTURE.
 */
public class CameraPictureFeed {
    public static final String PICTURE = "identity.camera.picture";

    /**
     * Robolectric's camera list starts empty; this adds a front camera (sensor upright).
     */
    public static void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 0;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Delivers one preview frame of the picture to the camera that the activity's camera view
     * is previewing, on the calling thread.
     *
     * @return false when no camera previews or no picture is set
     */
    public static boolean feed(Activity activity) throws IOException {
        ICameraInterface cameraView = find(activity.getWindow().getDecorView());
        Camera camera = cameraView == null ? null : cameraView.getCamera();
        String path = System.getProperty(PICTURE, System.getenv("IDENTITY_CAMERA_PICTURE"));
        if (camera == null || !shadowOf(camera).isPreviewing() || path == null) {
            return false;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(ImageIO.read(new File(path)), size.width, size.height));
        return true;
    }

    private static ICameraInterface find(View view) {
        if (view instanceof ICameraInterface) {
            return (ICameraInterface) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ICameraInterface found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The picture stretched to width x height, as NV21.
     */
    static byte[] nv21(BufferedImage image, int width, int height) {
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x * image.getWidth() / width, y * image.getHeight() / height);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                out[y * width + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    out[uv] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    out[uv + 1] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return out;
    }
}
