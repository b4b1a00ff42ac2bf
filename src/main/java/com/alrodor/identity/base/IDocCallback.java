package com.alrodor.identity.base;

import android.graphics.Bitmap;

import com.alrodor.identity.base.algorithm.doc.Attr;
import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.State;
import com.alrodor.identity.base.api.ICallback;

import java.util.Map;

/**
 * Every hook except preProcess returns a boolean; per the docs below, true lets the flow continue
 * and false stops it.
 */
public interface IDocCallback extends ICallback {

    /**
     * Negative code given to onEvent when detector initialisation fails.
     */
    int EVENT_CODE_INIT_FAIL = -4;

    void preProcess();

    boolean processImage(Frame frame);

    /**
     *
     * @param image         origin image
     * @param attr          算法检测参数，详见，Attr
     * @return              true 当前流程继续处理 false 停止
     */
    boolean onComplete(Bitmap image, Attr attr);

    /**
     *
     * @param state         算法当前状态，详见 State
     * @param attr          算法处理后信息，以图加业务方处理 详见 Attr
     * @param params        特定状态和业务自定义参数信息，详见 State
     * @return              true 当前流程继续处理 false 停止
     */
    boolean onStateUpdated(State state, Attr attr, Map<String, Object> params);

    /**
     *
     * @param event         事件码，如 EVENT_CODE_INIT_FAIL
     * @param message       事件信息
     * @return              true 当前流程继续处理 false 停止
     */
    boolean onEvent(int event, String message);

}
