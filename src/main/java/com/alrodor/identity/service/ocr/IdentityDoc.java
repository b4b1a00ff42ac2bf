/*
 * Static bridge to the native document library: loadLibrary loads the shared libraries, and the
 * native methods then run init, config, per-frame processing, reset and release, which
 * IdentityDocService calls on its process thread.
 */
package com.alrodor.identity.service.ocr;

import android.content.Context;

import com.alrodor.identity.base.algorithm.doc.Config;
import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.IDocDelegate;
import com.alrodor.identity.mnn.IdentityMnn;

import java.util.Map;

public class IdentityDoc {

    public static void loadLibrary(Context context) {

        // Loads the shared C++ runtime, then the MNN libraries, then the doc library, all before
        // any native method here is called.
        System.loadLibrary("c++_shared");
        IdentityMnn.loadLibrary();
        System.loadLibrary("doc");

    }

    public static native boolean init(Context context, String path, Map info);

    public static native void release();

    public static native boolean config(IDocDelegate delegate, Config config);

    public static native void reset();


     /*
    @param frame: image info, the accurate format reference Frame
    @return success or failure
    */
    public static native boolean processImage(Frame frame);

}
