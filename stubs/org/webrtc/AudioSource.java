// Stand-in for org.webrtc.AudioSource (native WebRTC, not served here): no microphone is read.
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
