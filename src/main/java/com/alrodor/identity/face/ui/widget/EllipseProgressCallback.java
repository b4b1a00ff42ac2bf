/*
 * Receives each timer step and the end of a progress run.
 */
package com.alrodor.identity.face.ui.widget;

public interface EllipseProgressCallback {
    public void onProgress(int progress);

    public void onFinish();
}
