// Stand-in for org.webrtc.VideoTrack (native WebRTC, not served here): hands each frame that reaches it to its
// sinks while it is enabled.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    /** What a sender feeds the matching remote track through. */
    final VideoSink input = this::deliver;

    VideoTrack(String id) {
        super(id);
    }

    /**
     * There is no null check here, while WebRTC throws IllegalArgumentException for a null sink.
     */
    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        if (live()) {
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
        }
    }
}
