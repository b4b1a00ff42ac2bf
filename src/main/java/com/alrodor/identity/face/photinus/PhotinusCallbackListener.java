package com.alrodor.identity.face.photinus;

import android.net.Uri;

/**
 * onFilesReady delivers the video Uri and the metadata Uri together in one call.
 */
public interface PhotinusCallbackListener {
    public void onHasEnoughFrames();

    public void onLockCameraParameterRequest();

    public void onFilesReady(Uri videoUri, Uri metadataUri);

    public void onEncoderErrorReport(String error);

    public void onTakePhotoErrorReport(String error);

    public void onException(Throwable throwable);

    void onDisplayRGB(int rgb);
}
