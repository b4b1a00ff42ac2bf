// Stand-in for org.webrtc.PeerConnectionFactory (native WebRTC, not served here): makes the stand-in peer
// connections, streams, sources and tracks. Its one daemon thread plays the native signaling thread: every
// observer callback of this package arrives on it, never inside the call that caused it.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class PeerConnectionFactory {
    static final ScheduledExecutorService THREAD = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile boolean initialized;
    private volatile boolean disposed;

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private Builder() {
        }

        /**
         * Ignores the factory, unlike WebRTC, which keeps it to choose the video encoders; the
         * decoder setter below likewise ignores its factory.
         */
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {
    }

    /**
     * Only marks the class ready and ignores the options, where WebRTC loads and sets up its
     * native library.
     */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Null when an ICE server URL is not a stun:/stuns:/turn:/turns: URL, as the native code refuses it. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkAlive();
        for (PeerConnection.IceServer server : rtcConfig.iceServers) {
            if (server.urls.isEmpty()) {
                return null;
            }
            for (String url : server.urls) {
                if (!url.matches("(stuns?|turns?):.+")) {
                    return null;
                }
            }
        }
        return new PeerConnection(observer);
    }

    /**
     * The label is dropped here, whereas in WebRTC it becomes the stream's id.
     */
    public MediaStream createLocalMediaStream(String label) {
        checkAlive();
        return new MediaStream();
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkAlive();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkAlive();
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkAlive();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkAlive();
        return new AudioTrack(id);
    }

    public void dispose() {
        disposed = true;
    }

    private void checkAlive() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }

    static void post(Runnable task) {
        THREAD.execute(guarded(task));
    }

    /** An exception thrown by a callback is printed, and the thread goes on (the executor would hide it). */
    static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
            }
        };
    }
}
