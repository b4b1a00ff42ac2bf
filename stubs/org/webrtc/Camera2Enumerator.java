// Stand-in for org.webrtc.Camera2Enumerator (native WebRTC and a camera device, neither available here): the
// device has camera "0" facing back and "1" facing front; a started capturer reports frames of the requested size
// at the requested rate to its observer, on the WebRTC stand-in's thread.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Camera2Enumerator {
    private static final List<String> DEVICES = Arrays.asList("0", "1");

    /**
     * The context is ignored and no camera is queried, whereas WebRTC's enumerator lists the
     * device's cameras through the Android camera service.
     */
    public Camera2Enumerator(Context context) {
    }

    public String[] getDeviceNames() {
        return DEVICES.toArray(new String[0]);
    }

    public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The events handler is ignored here, whereas WebRTC's capturer reports camera opening,
        // first frame, errors and closing to it.
        return DEVICES.contains(deviceName) ? new Capturer(deviceName) : null;
    }

    private class Capturer implements CameraVideoCapturer {
        private String device;
        private CapturerObserver observer;
        private ScheduledFuture<?> frames;

        Capturer(String device) {
            this.device = device;
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
            observer = capturerObserver;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            if (observer == null) {
                throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
            }
            stopCapture();
            observer.onCapturerStarted(true);
            CapturerObserver target = observer;
            frames = PeerConnectionFactory.THREAD.scheduleAtFixedRate(PeerConnectionFactory.guarded(
                    () -> target.onFrameCaptured(new VideoFrame(width, height, isFrontFacing(device) ? 270 : 90))),
                    0, 1000 / Math.max(1, framerate), TimeUnit.MILLISECONDS);
        }

        @Override
        public synchronized void stopCapture() {
            if (frames != null) {
                frames.cancel(false);
                frames = null;
                observer.onCapturerStopped();
            }
        }

        @Override
        public void dispose() {
            stopCapture();
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            PeerConnectionFactory.post(() -> {
                synchronized (this) {
                    if (frames == null) {
                        handler.onCameraSwitchError("switchCamera: camera is not running.");
                        return;
                    }
                    device = DEVICES.get((DEVICES.indexOf(device) + 1) % DEVICES.size());
                }
                handler.onCameraSwitchDone(isFrontFacing(device));
            });
        }
    }
}
