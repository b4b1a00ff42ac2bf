// Stand-in for org.webrtc.DefaultVideoDecoderFactory (native WebRTC, not served here): nothing is decoded.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
