package com.alrodor.identity.service;

import android.content.Context;

import com.alrodor.identity.base.BaseIdentityFaceService;
import com.alrodor.identity.base.IdentityFaceCallback;
import com.alrodor.identity.base.algorithm.IDFrame;
import com.alrodor.identity.base.algorithm.IdentityAlgConfig;
import com.veldavan.toyger.base.face.FaceJudge;
import com.veldavan.toyger.base.face.ToygerFaceAttr;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native identity face service (loaded by name): each frame is judged by
 * FaceJudge and its state reported (onFaceStateUpdate with the FaceJudge state; 101 when a face
 * seen before is lost, 102 when one is found again). After FaceJudge.FRAMES_NEEDED face frames in
 * a row it completes with the best one. When the liveness combination asks for PhotinusLiveness
 * it first starts the colour-flash collection (event 300) and completes once told finishPhotinus.
 * Blink, head and far/near actions are not judged: a steady face counts as live.
 */
public class IdentityFaceService extends BaseIdentityFaceService {
    private IdentityFaceCallback callback;
    private final FaceJudge judge = new FaceJudge();
    private boolean photinus;
    private boolean photinusStarted;
    private boolean photinusDone;
    private boolean paused;
    private boolean completed;

    @Override
    public boolean init(Context context, IdentityAlgConfig config, IdentityFaceCallback callback) {
        this.callback = callback;
        photinus = config.livenessCombinations != null && config.livenessCombinations.contains("PhotinusLiveness");
        return true;
    }

    @Override
    public synchronized boolean processImage(IDFrame frame) {
        IdentityFaceCallback cb = callback;
        if (cb == null || completed || frame == null || frame.data == null) {
            return false;
        }
        ToygerFaceAttr attr = judge.judge(frame.data, frame.width, frame.height, frame.rotation);
        if (judge.lost(attr)) {
            paused = true;
            cb.onFaceStateUpdate(101, null);
        } else if (paused && attr.hasFace) {
            paused = false;
            cb.onFaceStateUpdate(102, null);
        }
        cb.onFaceStateUpdate(FaceJudge.stateOf(attr), null);
        if (judge.isComplete()) {
            if (photinus && !photinusDone) {
                if (!photinusStarted) {
                    photinusStarted = true;
                    cb.onFaceEventStated(300);
                }
                return true;
            }
            completed = true;
            cb.onHighQualityFrame(judge.bestFace());
            Map<String, Object> result = new HashMap<>();
            result.put("quality", attr.quality);
            cb.onComplete(0, result);
        }
        return true;
    }

    @Override
    public synchronized void reset() {
        judge.reset();
        photinusStarted = false;
        photinusDone = false;
        completed = false;
    }

    @Override
    public void release() {
        callback = null;
    }

    @Override
    public synchronized void finishPhotinus() {
        photinusDone = true;
    }

    /**
     * Far/near distance is not judged by the stand-in.
     */
    @Override
    public void setFarNeatAction(boolean on) {
    }
}
