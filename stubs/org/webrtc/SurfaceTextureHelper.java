// Stand-in for org.webrtc.SurfaceTextureHelper (native WebRTC, not served here): there is no GL texture; the
// capturer stand-in makes its frames itself.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    /**
     * Empty; WebRTC's version stops its thread and frees its texture.
     */
    public void dispose() {
    }
}
