// Stand-in for org.webrtc.AudioTrack (native WebRTC, not served here).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
