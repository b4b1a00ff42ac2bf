package com.veldavan.toyger.base.face;

import android.content.Context;
import android.graphics.Bitmap;

import com.veldavan.toyger.base.algorithm.TGDepthFrame;
import com.veldavan.toyger.base.algorithm.TGFrame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native face liveness engine: each frame is judged by FaceJudge and reported
 * through onStateUpdated (messageCode = the FaceJudge state; staticMessage 1 when a face seen
 * before is lost). After FaceJudge.FRAMES_NEEDED face frames in a row it reports the best one
 * (onHighQualityFrame) and completes (onComplete with its JPEG). Depth frames are ignored.
 */
public class ToygerFaceService {
    private ToygerFaceCallback callback;
    private final FaceJudge judge = new FaceJudge();
    private Map<String, Object> config = new HashMap<>();
    private boolean completed;

    public boolean init(Context context, boolean isPreview, ToygerFaceCallback callback) {
        this.callback = callback;
        return callback != null;
    }

    /**
     * @return false when the camera config is missing
     */
    public boolean config(Map<String, Object> config) {
        this.config = new HashMap<>(config);
        return config.get("camera_config") != null;
    }

    public synchronized boolean processImage(List<TGFrame> frames, TGDepthFrame depthFrame) {
        if (callback == null || completed || frames == null || frames.isEmpty()) {
            return false;
        }
        TGFrame frame = frames.get(0);
        ByteBuffer buffer = frame.data.duplicate();
        buffer.rewind();
        byte[] nv21 = new byte[buffer.remaining()];
        buffer.get(nv21);
        ToygerFaceAttr attr = judge.judge(nv21, frame.width, frame.height, frame.rotation);
        ToygerFaceState state = new ToygerFaceState();
        state.messageCode = FaceJudge.stateOf(attr);
        state.staticMessage = judge.lost(attr) ? 1 : 0;
        callback.onStateUpdated(state, attr, config);
        if (judge.isComplete()) {
            completed = true;
            Bitmap best = judge.bestFace();
            callback.onHighQualityFrame(best, attr);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (best != null) {
                best.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            }
            callback.onComplete(0, jpeg.toByteArray(), null, false);
        }
        return true;
    }

    public synchronized void retry(int retryCount) {
        reset();
    }

    public synchronized void reset() {
        judge.reset();
        completed = false;
    }

    public void release() {
        callback = null;
    }

    /**
     * The stand-in does no colour-flash analysis, so there is nothing to finish.
     */
    public void finishPhotinus() {
    }
}
