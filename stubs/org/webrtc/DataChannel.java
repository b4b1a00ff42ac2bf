// Stand-in for org.webrtc.DataChannel (native WebRTC, not served here): only a type in PeerConnection.Observer;
// this stand-in opens no data channels.
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
