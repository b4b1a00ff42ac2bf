package com.alrodor.identity.mnn;

/**
 * Stand-in for the loader of the MNN neural-net runtime, a native library that can't be had
 * here. Nothing is loaded: the document detector stand-in (service.ocr.DocDetector) needs none.
 */
public class IdentityMnn {

    public static void loadLibrary() {
    }
}
