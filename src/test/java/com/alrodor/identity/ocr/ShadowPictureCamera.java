package com.alrodor.identity.ocr;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The camera device under Robolectric: Robolectric's shadow camera, whose preview, while it runs,
 * delivers the picture that the run names (system property identity.ocr.picture, else environment
 * variable IDENTITY_OCR_PICTURE; PNG or JPEG) as NV21 frames of the preview size, ten a second,
 * on the main looper. Registered in robolectric.properties; with no picture it delivers nothing.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    public static final String PICTURE = "identity.ocr.picture";

    private Thread feeder;

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        Camera.Size size = getParameters().getPreviewSize();
        final byte[] frame = nv21(System.getProperty(PICTURE, System.getenv("IDENTITY_OCR_PICTURE")), size.width, size.height);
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
                            if (isPreviewing() && !isReleased()) {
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
        feeder.setDaemon(true);
        feeder.start();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        feeder = null;
    }

    /** The picture scaled to width x height, as NV21. */
    static byte[] nv21(String path, int width, int height) {
        BufferedImage picture;
        try {
            picture = path == null || path.isEmpty() ? null : ImageIO.read(new File(path));
        } catch (Exception e) {
            picture = null;
        }
        if (picture == null) {
            return null;
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(picture, 0, 0, width, height, null);
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = scaled.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                out[y * width + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = width * height + (y / 2) * width + x;
                    out[i] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    out[i + 1] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return out;
    }
}
