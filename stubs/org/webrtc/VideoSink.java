// Stand-in for org.webrtc.VideoSink (native WebRTC, not served here).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
