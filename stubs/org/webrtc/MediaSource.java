// Stand-in for org.webrtc.MediaSource (native WebRTC, not served here).
package org.webrtc;

public class MediaSource {
    volatile boolean disposed;

    MediaSource() {
    }

    public void dispose() {
        disposed = true;
    }
}
