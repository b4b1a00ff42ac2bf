// Stand-in for org.webrtc.RtpTransceiver (native WebRTC, not served here): here, the receiving side of one remote
// media section.
package org.webrtc;

public class RtpTransceiver {
    final String kind;
    private final RtpReceiver receiver;

    RtpTransceiver(String kind, RtpReceiver receiver) {
        this.kind = kind;
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
