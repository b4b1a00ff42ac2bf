package com.alrodor.identity.face.photinus;

import android.net.Uri;

/**
 * onFilesReady delivers the best-frame Uri and the video Uri together in one call.
 */
public interface PhotinusCallbackListener {
    public void onHasEnoughFrames();

    public void onLockCameraParameterRequest();

    public void onFilesReady(Uri bestFrameUri, Uri videoUri);

    public void onEncoderErrorReport(String error);

    public void onTakePhotoErrorReport(String error);

    public void onException(Throwable throwable);

    void onDisplayRGB(int rgb);
}
