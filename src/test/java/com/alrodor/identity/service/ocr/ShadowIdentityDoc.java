/*
 * Each native static of IdentityDoc forwards to the static of the same name on DocDetector and
 * returns its result unchanged. init passes on only the path; the context and the info map are not
 * used. Frames, configs and delegates go through exactly as the service hands them over.
 */
package com.alrodor.identity.service.ocr;

import android.content.Context;

import com.alrodor.identity.base.algorithm.doc.Config;
import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.IDocDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

/**
 * Binds IdentityDoc's native methods to the detector stand-in (stubs/ DocDetector) under
 * Robolectric, which runs the tests and examples; registered in robolectric.properties.
 */
@Implements(IdentityDoc.class)
public class ShadowIdentityDoc {

    @Implementation
    protected static boolean init(Context context, String path, Map info) {
        return DocDetector.init(path);
    }

    @Implementation
    protected static void release() {
        DocDetector.release();
    }

    @Implementation
    protected static boolean config(IDocDelegate delegate, Config config) {
        return DocDetector.config(delegate, config);
    }

    @Implementation
    protected static void reset() {
        DocDetector.reset();
    }

    @Implementation
    protected static boolean processImage(Frame frame) {
        return DocDetector.processImage(frame);
    }
}
