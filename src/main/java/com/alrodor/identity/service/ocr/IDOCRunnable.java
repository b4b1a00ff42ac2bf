/*
 * Runnable that hands the Frame in its public field to the native IdentityDoc.processImage on
 * whichever thread runs it.
 */
package com.alrodor.identity.service.ocr;

import com.alrodor.identity.base.algorithm.doc.Frame;

class IDOCRunnable implements Runnable {
    private static final String TAG = "IdentityRunnable";
    public Frame frame;

    IDOCRunnable(Frame frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        IdentityDoc.processImage(frame);
    }
}
