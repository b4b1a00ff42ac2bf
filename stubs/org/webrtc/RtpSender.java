// Stand-in for org.webrtc.RtpSender (native WebRTC, not served here): once its peer connection is connected, the
// video frames of its track reach the matching remote track of the other peer connection.
package org.webrtc;

public class RtpSender {
    final String kind;
    final String msid;
    private MediaStreamTrack track;
    private VideoTrack remote;

    RtpSender(MediaStreamTrack track, String streamId) {
        this.track = track;
        this.kind = track instanceof VideoTrack ? "video" : "audio";
        this.msid = streamId + " " + track.id();
    }

    public synchronized MediaStreamTrack track() {
        return track;
    }

    /**
     * Always returns true and ignores takeOwnership; WebRTC can return false, and it disposes an
     * owned track when that track is replaced or the sender is disposed.
     */
    public synchronized boolean setTrack(MediaStreamTrack newTrack, boolean takeOwnership) {
        VideoTrack wired = remote;
        connectTo(null);
        track = newTrack;
        connectTo(wired);
        return true;
    }

    /** Feeds this sender's video to the other peer's remote track (null: to none). */
    synchronized void connectTo(VideoTrack remoteTrack) {
        if (remote != null && track instanceof VideoTrack) {
            ((VideoTrack) track).removeSink(remote.input);
        }
        remote = remoteTrack;
        if (remote != null && track instanceof VideoTrack) {
            ((VideoTrack) track).addSink(remote.input);
        }
    }
}
