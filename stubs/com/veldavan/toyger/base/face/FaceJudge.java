package com.veldavan.toyger.base.face;

import android.graphics.Bitmap;

import com.veldavan.toyger.base.algorithm.TGFrame;
import com.veldavan.toyger.image.impl.ToygerImageAndroid;

import java.nio.ByteBuffer;

/**
 * Part of the face engine stand-ins (no face detection or liveness model is available): judges an
 * NV21 frame from the luminance inside the central ellipse where the screen asks for the face. Too
 * dark or too bright is BAD_BRIGHTNESS; too flat (no features) is NO_FACE; otherwise a face is
 * present, with a quality from its contrast and exposure. FRAMES_NEEDED face frames in a row make
 * the capture complete, with the best of them as the face image.
 */
public class FaceJudge {
    public static final int NO_FACE = 0;
    public static final int BAD_BRIGHTNESS = 1;
    public static final int FACE = 2;
    public static final int FRAMES_NEEDED = 8;

    private int faceFrames;
    private boolean hadFace;
    private float bestQuality;
    private TGFrame best;

    /**
     * @return the attributes of the frame's ellipse
     */
    public ToygerFaceAttr judge(byte[] nv21, int width, int height, int rotation) {
        double cx = width / 2.0, cy = height / 2.0, ax = width * 0.35, ay = height * 0.35;
        long sum = 0, sumSq = 0, n = 0;
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                double dx = (x - cx) / ax, dy = (y - cy) / ay;
                if (dx * dx + dy * dy <= 1) {
                    int v = nv21[y * width + x] & 0xff;
                    sum += v;
                    sumSq += v * v;
                    n++;
                }
            }
        }
        ToygerFaceAttr attr = new ToygerFaceAttr();
        attr.brightness = n == 0 ? 0 : sum / (float) n;
        attr.contrast = n == 0 ? 0 : (float) Math.sqrt(Math.max(0, sumSq / (double) n - attr.brightness * attr.brightness));
        attr.hasFace = stateOf(attr) == FACE;
        attr.quality = attr.hasFace ? Math.min(1f, attr.contrast / 64f) * (1f - Math.abs(attr.brightness - 128f) / 128f) : 0f;
        hadFace |= attr.hasFace;
        if (!attr.hasFace) {
            faceFrames = 0;
            best = null;
            bestQuality = 0;
        } else {
            faceFrames++;
            if (best == null || attr.quality > bestQuality) {
                bestQuality = attr.quality;
                best = new TGFrame(ByteBuffer.wrap(nv21.clone()), width, height, rotation, 0, 0);
            }
        }
        return attr;
    }

    public static int stateOf(ToygerFaceAttr attr) {
        if (attr.brightness < 40 || attr.brightness > 230) {
            return BAD_BRIGHTNESS;
        }
        return attr.contrast < 16 ? NO_FACE : FACE;
    }

    /**
     * @return whether a face seen earlier has just gone (it must then be found again)
     */
    public boolean lost(ToygerFaceAttr attr) {
        if (hadFace && !attr.hasFace) {
            hadFace = false;
            return true;
        }
        return false;
    }

    public boolean isComplete() {
        return faceFrames >= FRAMES_NEEDED;
    }

    /**
     * @return the best face frame of the current run, upright
     */
    public Bitmap bestFace() {
        return best == null ? null : new ToygerImageAndroid().tgFrameToBitmap(best, 0, 1f, null, false);
    }

    public void reset() {
        faceFrames = 0;
        hadFace = false;
        best = null;
        bestQuality = 0;
    }
}
