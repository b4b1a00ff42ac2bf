/*
 * Stand-in for the native identity face service (loaded by name): each frame is judged by
 * FaceJudge and its state reported (onFaceStateUpdate with the FaceJudge state; 101 when a face
 * seen before is lost, 102 when one is found again). After FaceJudge.FRAMES_NEEDED face frames in
 * a row it completes with the best one. When the liveness combination asks for PhotinusLiveness
 * it first starts the colour-flash collection (event 300, or 7 in degrade mode) and completes once
 * told finishPhotinus. When it asks for faceFarNearLiveness, the steady face first starts the
 * far/near action (event 0); once the action is on, a face whose size (FaceJudge) falls in the far
 * window gives the far frame and event 1 (come closer), then one in the near window the near frame.
 * The windows are the config's thresholds as face sizes (default far 0.02-0.12, near 0.3-0.95).
 * Blink and head actions are not judged: a steady face counts as live.
 */
package com.alrodor.identity.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.alrodor.identity.base.BaseIdentityFaceService;
import com.alrodor.identity.base.IdentityFaceCallback;
import com.alrodor.identity.base.algorithm.IDFrame;
import com.alrodor.identity.base.algorithm.IdentityAlgConfig;
import com.veldavan.toyger.base.algorithm.TGFrame;
import com.veldavan.toyger.base.face.FaceJudge;
import com.veldavan.toyger.base.face.ToygerFaceAttr;
import com.veldavan.toyger.image.impl.ToygerImageAndroid;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class IdentityFaceService extends BaseIdentityFaceService {
    private IdentityFaceCallback callback;
    private final FaceJudge judge = new FaceJudge();
    private boolean photinus;
    private int photinusEvent;
    private boolean farNear;
    private float minFar = 0.02f, maxFar = 0.12f, minNear = 0.3f, maxNear = 0.95f;
    private boolean farNearStarted;
    private boolean farNearOn;
    private boolean farDone;
    private boolean nearDone;
    private boolean photinusStarted;
    private boolean photinusDone;
    private boolean paused;
    private boolean completed;

    @Override
    public boolean init(Context context, IdentityAlgConfig config, IdentityFaceCallback callback) {
        this.callback = callback;
        String combinations = String.valueOf(config.livenessCombinations);
        photinus = combinations.contains("PhotinusLiveness");
        photinusEvent = config.isOpenDegrade ? 7 : 300;
        farNear = combinations.contains("faceFarNearLiveness");
        if (config.maxFarThreshold > 0 && config.maxNearThreshold > 0) {
            minFar = config.minFarThreshold;
            maxFar = config.maxFarThreshold;
            minNear = config.minNearThreshold;
            maxNear = config.maxNearThreshold;
        }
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
            if (farNear && !nearDone) {
                farNearStep(cb, frame, attr);
                return true;
            }
            if (photinus && !photinusDone) {
                if (!photinusStarted) {
                    photinusStarted = true;
                    cb.onFaceEventStated(photinusEvent);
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

    private void farNearStep(IdentityFaceCallback cb, IDFrame frame, ToygerFaceAttr attr) {
        if (!farNearStarted) {
            farNearStarted = true;
            cb.onFaceEventStated(0);
        } else if (farNearOn && !farDone && attr.size >= minFar && attr.size <= maxFar) {
            farDone = true;
            cb.onHighQualityFarFrame(bitmap(frame));
            cb.onFaceEventStated(1);
        } else if (farNearOn && farDone && attr.size >= minNear && attr.size <= maxNear) {
            nearDone = true;
            cb.onHighQualityNearFrame(bitmap(frame));
        }
    }

    private static Bitmap bitmap(IDFrame frame) {
        return new ToygerImageAndroid().tgFrameToBitmap(new TGFrame(ByteBuffer.wrap(frame.data), frame.width, frame.height,
                frame.rotation, frame.frameMode, frame.frameType), 0, 1f, null, false);
    }

    @Override
    public synchronized void reset() {
        judge.reset();
        farNearStarted = false;
        farDone = false;
        nearDone = false;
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

    @Override
    public synchronized void setFarNearAction(boolean on) {
        farNearOn = on;
    }
}
