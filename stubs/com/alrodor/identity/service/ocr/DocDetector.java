package com.alrodor.identity.service.ocr;

import com.alrodor.identity.base.algorithm.doc.Attr;
import com.alrodor.identity.base.algorithm.doc.Config;
import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.IDocDelegate;
import com.alrodor.identity.base.algorithm.doc.Info;
import com.alrodor.identity.base.algorithm.doc.State;

/**
 * Stand-in for the native document detector behind IdentityDoc (library "doc" with its model
 * CardDetection.mnn), which can't be had here. It works on the luminance of the NV21 frames it
 * gets: a card is where a bright, filled quadrilateral stands out from a darker background. Its
 * corners are reported as Attr.points; once they stay put for Config.stableFrames frames the
 * frame is finished. It reads no text, so no fields come from it.
 */
public class DocDetector {

    private static IDocDelegate delegate;
    private static int stableFrames = 3;
    private static float[] lastPoints;
    private static int stableCount;
    private static boolean finished;

    public static synchronized boolean init(String modelPath) {
        reset();
        return true;
    }

    public static synchronized boolean config(IDocDelegate docDelegate, Config config) {
        if (config == null) {
            return false;
        }
        delegate = docDelegate;
        stableFrames = Math.max(1, config.stableFrames);
        return true;
    }

    public static synchronized void reset() {
        lastPoints = null;
        stableCount = 0;
        finished = false;
    }

    public static synchronized void release() {
        reset();
        delegate = null;
    }

    public static synchronized boolean processImage(Frame frame) {
        if (delegate == null || finished || frame == null || frame.frameMode != 0
                || frame.data == null || frame.data.length < frame.width * frame.height) {
            return false;
        }
        float[] points = findCard(frame.data, frame.width, frame.height);
        if (points == null) {
            reset();
            delegate.handleUpdate(State.NO_CARD, new Attr(null));
            return true;
        }
        stableCount = isNear(points, lastPoints, frame.width) ? stableCount + 1 : 1;
        lastPoints = points;
        if (stableCount < stableFrames) {
            delegate.handleUpdate(State.CARD_FOUND, new Attr(points));
            return true;
        }
        finished = true;
        delegate.handleUpdate(State.CARD_CAPTURED, new Attr(points));
        delegate.handleFinish(0, new Info(frame.deepCopy(), new Attr(points)));
        return true;
    }

    /** The corners of the bright region, or null when no filled bright region of a card's size stands out. */
    static float[] findCard(byte[] y, int width, int height) {
        long sum = 0;
        int max = 0;
        for (int i = 0; i < width * height; i++) {
            int v = y[i] & 0xff;
            sum += v;
            max = Math.max(max, v);
        }
        int mean = (int) (sum / (width * height));
        int threshold = (mean + max) / 2;
        if (max - mean < 40) {
            return null;
        }
        // Extremes of x+y and x-y give the corners of a convex bright region.
        int count = 0, minSum = Integer.MAX_VALUE, maxSum = Integer.MIN_VALUE,
                minDiff = Integer.MAX_VALUE, maxDiff = Integer.MIN_VALUE;
        int[] p = new int[8];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if ((y[row * width + col] & 0xff) < threshold) {
                    continue;
                }
                count++;
                int s = col + row, d = col - row;
                if (s < minSum) { minSum = s; p[0] = col; p[1] = row; }
                if (d > maxDiff) { maxDiff = d; p[2] = col; p[3] = row; }
                if (d < minDiff) { minDiff = d; p[4] = col; p[5] = row; }
                if (s > maxSum) { maxSum = s; p[6] = col; p[7] = row; }
            }
        }
        double area = Math.abs(shoelace(p[0], p[1], p[2], p[3], p[6], p[7])
                + shoelace(p[0], p[1], p[6], p[7], p[4], p[5]));
        if (count < width * height / 10 || count > width * height * 9 / 10 || count < area * 0.85) {
            return null;
        }
        float[] points = new float[8];
        for (int i = 0; i < 8; i++) {
            points[i] = p[i];
        }
        return points;
    }

    private static double shoelace(int x1, int y1, int x2, int y2, int x3, int y3) {
        return ((x2 - x1) * (double) (y3 - y1) - (x3 - x1) * (double) (y2 - y1)) / 2;
    }

    private static boolean isNear(float[] a, float[] b, int width) {
        if (b == null) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (Math.abs(a[i] - b[i]) > width / 50f) {
                return false;
            }
        }
        return true;
    }
}
