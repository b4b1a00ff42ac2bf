// Stand-in for org.webrtc.MediaStreamTrack (native WebRTC, not served here): keeps its enabled state; a disposed
// track refuses to be used, as the real one does.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        checkAlive();
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        checkAlive();
        enabled = enable;
        return true;
    }

    boolean live() {
        return enabled && !disposed;
    }

    /**
     * Disposing twice passes silently here, while WebRTC's track throws on a second dispose.
     */
    public void dispose() {
        disposed = true;
    }

    private void checkAlive() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
