// Stand-in for org.webrtc.PeerConnection (native WebRTC, not served here). Unified Plan only. It keeps the real
// offer/answer state machine, writes a plain SDP (one m= section per kind, with ice-ufrag and msid), gathers one
// host candidate on 127.0.0.1 after its local description is set, and reports remote tracks through onTrack when a
// remote description announces them. Connectivity checks run within this process: a remote candidate names its
// agent by ufrag, and the check succeeds when that agent is open and has taken this one's description; both then
// turn CONNECTED and each sender's video reaches the other side's remote track. A check that finds no such agent
// for 30 s ends FAILED; the peer of a closed connection turns DISCONNECTED. Every callback comes asynchronously on
// PeerConnectionFactory's thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** The open agents of this process by ICE ufrag: the network the connectivity checks run on. */
    private static final Map<String, PeerConnection> AGENTS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1);
    private static final String[] KINDS = {"audio", "video"};

    private final Observer observer;
    private final long id = IDS.getAndIncrement();
    private final String ufrag = "u" + id;
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile boolean closed;
    // Touched only on PeerConnectionFactory's thread:
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private volatile String remoteUfrag;
    private boolean gathered;
    private boolean remoteCandidate;
    private PeerConnection peer;

    PeerConnection(Observer observer) {
        this.observer = observer;
        AGENTS.put(ufrag, this);
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (closed) {
            throw new IllegalStateException("C++ addTrack failed.");
        }
        RtpSender sender = new RtpSender(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
        senders.add(sender);
        return sender;
    }

    public List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            receivers.add(transceiver.getReceiver());
        }
        return receivers;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        PeerConnectionFactory.post(() -> {
            if (closed || signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is in a wrong state.");
                return;
            }
            List<String[]> media = new ArrayList<>();
            for (String kind : KINDS) {
                RtpSender sender = sender(kind);
                if (sender != null) {
                    media.add(new String[]{kind, "sendrecv", sender.msid});
                } else if (wants(constraints, kind)) {
                    media.add(new String[]{kind, "recvonly", null});
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(media)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        PeerConnectionFactory.post(() -> {
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                return;
            }
            List<String[]> media = new ArrayList<>();
            for (String[] m : parse(remoteDescription.description)) {
                boolean remoteSends = m[1].startsWith("send");
                boolean remoteReceives = m[1].equals("sendrecv") || m[1].equals("recvonly");
                RtpSender sender = remoteReceives ? sender(m[0]) : null;
                String direction = sender != null ? (remoteSends ? "sendrecv" : "sendonly") : (remoteSends ? "recvonly" : "inactive");
                media.add(new String[]{m[0], direction, sender != null ? sender.msid : null});
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(media)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        PeerConnectionFactory.post(() -> {
            SignalingState next = next(sdp.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER);
            if (next == null || !ufrag.equals(ufragOf(sdp.description))) {
                sdpObserver.onSetFailure(failure("local", sdp));
                return;
            }
            localDescription = sdp;
            changeSignaling(next);
            sdpObserver.onSetSuccess();
            if (!gathered) {
                gathered = true;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + id + " 1 udp 2122260223 127.0.0.1 "
                        + (40000 + id % 20000) + " typ host generation 0 ufrag " + ufrag));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            check();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        PeerConnectionFactory.post(() -> {
            SignalingState next = next(sdp.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER);
            List<String[]> media = parse(sdp.description);
            String remote = ufragOf(sdp.description);
            // An SDP without any m= section is refused here, although WebRTC accepts a description
            // with no media.
            if (next == null || media == null || remote == null) {
                sdpObserver.onSetFailure(failure("remote", sdp));
                return;
            }
            remoteDescription = sdp;
            remoteUfrag = remote;
            changeSignaling(next);
            for (String[] m : media) {
                if (m[1].startsWith("send") && m[2] != null && receiver(m[0]) == null) {
                    String trackId = m[2].substring(m[2].indexOf(' ') + 1);
                    MediaStreamTrack track = m[0].equals("video") ? new VideoTrack(trackId) : new AudioTrack(trackId);
                    RtpTransceiver transceiver = new RtpTransceiver(m[0], new RtpReceiver(track));
                    transceivers.add(transceiver);
                    observer.onTrack(transceiver);
                }
            }
            sdpObserver.onSetSuccess();
            check();
        });
    }

    /** False when there is no remote description yet or the candidate is not of the remote agent. */
    public boolean addIceCandidate(IceCandidate candidate) {
        String[] words = candidate.sdp.split(" ");
        int at = Arrays.asList(words).indexOf("ufrag");
        String candidateUfrag = at >= 0 && at + 1 < words.length ? words[at + 1] : null;
        String expected = remoteUfrag;
        // A candidate with no ufrag word is refused here, whereas WebRTC matches such a candidate
        // to the remote description's ufrag.
        if (closed || expected == null || !expected.equals(candidateUfrag)) {
            return false;
        }
        PeerConnectionFactory.post(() -> {
            remoteCandidate = true;
            check();
        });
        return true;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        signalingState = SignalingState.CLOSED;
        iceState = IceConnectionState.CLOSED;
        AGENTS.remove(ufrag);
        PeerConnectionFactory.post(() -> {
            for (RtpSender sender : senders) {
                sender.connectTo(null);
            }
            PeerConnection other = peer;
            peer = null;
            if (other != null && other.peer == this) {
                other.peer = null;
                for (RtpSender sender : other.senders) {
                    sender.connectTo(null);
                }
                other.changeIce(IceConnectionState.DISCONNECTED);
            }
        });
    }

    public void dispose() {
        // Only closes the connection, while WebRTC's dispose also frees its senders, receivers,
        // transceivers and native connection.
        close();
    }

    // ==================== internals, on PeerConnectionFactory's thread ====================

    /**
     * Runs the connectivity check once both descriptions are there and a remote candidate has come in on either side
     * (the side that has one checks the other, which answers it).
     */
    private void check() {
        if (closed || peer != null || localDescription == null || remoteUfrag == null) {
            return;
        }
        if (remoteCandidate && iceState == IceConnectionState.NEW) {
            changeIce(IceConnectionState.CHECKING);
            PeerConnectionFactory.THREAD.schedule(PeerConnectionFactory.guarded(() -> {
                if (iceState == IceConnectionState.CHECKING) {
                    changeIce(IceConnectionState.FAILED);
                }
            }), 30, TimeUnit.SECONDS);
        }
        PeerConnection other = AGENTS.get(remoteUfrag);
        if (other != null && (remoteCandidate || other.remoteCandidate) && !other.closed && other.peer == null
                && ufrag.equals(other.remoteUfrag) && other.localDescription != null) {
            connect(other);
            other.connect(this);
        }
    }

    private void connect(PeerConnection other) {
        peer = other;
        if (iceState == IceConnectionState.NEW) {
            changeIce(IceConnectionState.CHECKING);
        }
        changeIce(IceConnectionState.CONNECTED);
        RtpTransceiver video = other.receiver("video");
        RtpSender sender = sender("video");
        if (sender != null && video != null) {
            sender.connectTo((VideoTrack) video.getReceiver().track());
        }
    }

    private void changeIce(IceConnectionState state) {
        if (!closed && iceState != state) {
            iceState = state;
            observer.onIceConnectionChange(state);
        }
    }

    private void changeSignaling(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    /** The state after setting a description of this type, or null where the state machine refuses it. */
    private SignalingState next(SessionDescription.Type type, SignalingState afterOffer, SignalingState answerFrom) {
        if (closed) {
            return null;
        }
        if (type == SessionDescription.Type.OFFER) {
            return signalingState == SignalingState.STABLE || signalingState == afterOffer ? afterOffer : null;
        }
        // Provisional answers and rollbacks are refused here, while WebRTC supports both.
        return type == SessionDescription.Type.ANSWER && signalingState == answerFrom ? SignalingState.STABLE : null;
    }

    private String failure(String side, SessionDescription sdp) {
        return "Failed to set " + side + " " + sdp.type.canonicalForm() + " sdp: Called in wrong state: "
                + signalingState.name().toLowerCase(Locale.US) + " or malformed SDP.";
    }

    private RtpSender sender(String kind) {
        for (RtpSender sender : senders) {
            if (sender.kind.equals(kind)) {
                return sender;
            }
        }
        return null;
    }

    private RtpTransceiver receiver(String kind) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.kind.equals(kind)) {
                return transceiver;
            }
        }
        return null;
    }

    private static boolean wants(MediaConstraints constraints, String kind) {
        String key = "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key) && pair.getValue().equals("true")) {
                return true;
            }
        }
        return false;
    }

    /** media: {kind, direction, "streamId trackId" or null} per m= section. */
    private String write(List<String[]> media) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(id).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < media.size(); i++) {
            String[] m = media.get(i);
            sdp.append("m=").append(m[0]).append(m[0].equals("audio") ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\na=ice-ufrag:").append(ufrag)
                    .append("\r\na=ice-pwd:p").append(ufrag).append(id).append("\r\na=").append(m[1]).append("\r\n");
            if (m[2] != null) {
                sdp.append("a=msid:").append(m[2]).append("\r\n");
            }
        }
        return sdp.toString();
    }

    /** The m= sections of an SDP as written above, or null when it has none or does not start with v=0. */
    private static List<String[]> parse(String sdp) {
        if (sdp == null || !sdp.startsWith("v=0")) {
            return null;
        }
        List<String[]> media = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                media.add(new String[]{line.substring(2).split(" ")[0], "sendrecv", null});
            } else if (!media.isEmpty() && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                media.get(media.size() - 1)[1] = line.substring(2);
            } else if (!media.isEmpty() && line.startsWith("a=msid:")) {
                media.get(media.size() - 1)[2] = line.substring(7);
            }
        }
        return media.isEmpty() ? null : media;
    }

    private static String ufragOf(String sdp) {
        for (String line : sdp == null ? new String[0] : sdp.split("\r?\n")) {
            if (line.startsWith("a=ice-ufrag:")) {
                return line.substring(12);
            }
        }
        return null;
    }
}
