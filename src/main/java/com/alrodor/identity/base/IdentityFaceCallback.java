/*
 * Listener for a face identity flow, covering frame hooks, integer face states and events,
 * captured Bitmaps for quality and liveness actions, and a completion with result data. Unlike
 * IDocCallback, every method returns void, so a listener cannot stop the flow through a return
 * value.
 */
package com.alrodor.identity.base;

import android.graphics.Bitmap;

import com.alrodor.identity.base.algorithm.IDFrame;
import com.alrodor.identity.base.algorithm.IdentityFaceAttr;
import com.alrodor.identity.base.api.ICallback;

import java.util.Map;

public interface IdentityFaceCallback extends ICallback {

    void preProcess();

    void processImage(IDFrame frame);

    void onFaceStateUpdate(int state, IdentityFaceAttr attr);

    void onFaceEventStated(int event);

    /**
     * The far, default and near hooks each receive one high-quality Bitmap.
     */
    void onHighQualityFarFrame(Bitmap image);

    void onHighQualityFrame(Bitmap image);

    void onHighQualityNearFrame(Bitmap image);

    void onOpenMouthFrame(Bitmap image);

    void onBlinkFrame(Bitmap image);

    void onShakeLeftFrame(Bitmap image);

    void onShakeRightFrame(Bitmap image);

    void onComplete(int code, Map<String, Object> actionDataMap);

}
