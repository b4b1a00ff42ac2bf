// Stand-in for org.webrtc.EglBase (native WebRTC, not served here): there is no EGL; the context is a plain token
// that renderers and texture helpers are handed.
package org.webrtc;

public interface EglBase {

    interface Context {
    }

    /**
     * Creates no EGL context, unlike WebRTC's, which sets up a real one.
     */
    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
