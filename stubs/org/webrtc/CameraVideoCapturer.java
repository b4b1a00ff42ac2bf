// Stand-in for org.webrtc.CameraVideoCapturer (native WebRTC, not served here).
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {

    /**
     * Empty here, while WebRTC's handler declares callbacks for camera opening, errors and
     * closing.
     */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
