/*
 * Abstract document-detection service that also acts as an IDocDelegate; subclasses implement
 * initialisation with a callback, model and asset paths, preprocessing, per-frame image handling,
 * reset and release.
 */
package com.alrodor.identity.base;

import android.content.Context;

import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.IDocDelegate;

import java.util.Map;

public abstract class BaseIdentityDocService implements IDocDelegate {

    /**
     * 初始化检测算法
     */
    public abstract boolean init(Context context, IDocCallback docCallback,
                                 String modelPath, String assetPath, Map<String, Object> extra);

    public abstract void preProcess();

    /**
     * Handles a single Frame; the boolean outcome is defined by each implementation.
     */
    public abstract boolean processImage(Frame frame);

    public abstract void reset();

    public abstract void release();
}
