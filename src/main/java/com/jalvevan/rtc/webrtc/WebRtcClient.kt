/*
 * Wraps one unified-plan PeerConnection. It drives the offer/answer exchange through SdpObserver
 * adapters and reports ICE state, local candidates and remote tracks to a WebRtcListener. The
 * factory and EglBase in the companion are built once by initFactory and shared by every client;
 * releaseFactory frees them for all clients. The required order is initFactory, then
 * createPeerConnection, then createOffer or createAnswer; before createPeerConnection, calls find
 * no PeerConnection and do nothing. The remote-description flag and the candidate queue share the
 * pendingCandidates lock, which addIceCandidate and the set-description callbacks both use.
 */
package com.jalvevan.rtc.webrtc

import android.content.Context
import android.util.Log
import com.jalvevan.rtc.model.IceServerConfig
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * 一路 PeerConnection 的封装；工厂与 EglBase 在进程内共享。
 * Candidates that arrive before the remote description are held until it is set.
 */
class WebRtcClient(
    context: Context,
    iceServers: List<IceServerConfig>,
    private var listener: WebRtcListener
) : PeerConnection.Observer {

    companion object {
        private const val TAG = "WebRtcClient"

        @JvmField
        var eglBase: EglBase? = null
        private var factory: PeerConnectionFactory? = null

        @JvmStatic
        @Synchronized
        fun initFactory(context: Context) {
            // Later calls return at once, so initialization, the EGL context and the factory are
            // built once until releaseFactory. @Synchronized stops two threads from both building
            // them.
            if (factory != null) return
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
            )
            val egl = EglBase.create()
            eglBase = egl
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
                .createPeerConnectionFactory()
        }

        @JvmStatic
        fun getEglBase(): EglBase? = eglBase

        @JvmStatic
        fun getFactory(): PeerConnectionFactory = factory ?: error("initFactory not called")

        @JvmStatic
        @Synchronized
        fun releaseFactory() {
            // The factory is disposed before the EGL context that its codec factories were built
            // on is released.
            factory?.dispose()
            factory = null
            eglBase?.release()
            eglBase = null
        }
    }

    interface WebRtcListener {
        fun onConnected()
        fun onDisconnected()
        fun onConnectionFailed()
        fun onIceCandidate(candidate: IceCandidate)
        fun onRemoteVideoTrack(track: VideoTrack)
        fun onRemoteAudioTrack(track: AudioTrack)
    }

    interface SdpCallback {
        fun onSuccess(sdp: SessionDescription)
        fun onError(error: String)
    }

    @JvmField
    var peerConnection: PeerConnection? = null
    private var videoSender: RtpSender? = null
    private var remoteVideoTrack: VideoTrack? = null
    /**
     * Becomes true at the first successful remote description and is never reset, so from then on
     * every candidate goes straight to the PeerConnection.
     */
    private var remoteDescriptionSet = false
    /**
     * Holds candidates that arrive before any remote description. onRemoteDescriptionSet flushes
     * them in arrival order.
     */
    private val pendingCandidates = mutableListOf<IceCandidate>()

    /**
     * One IceServer is built per configured entry, carrying all of that entry's urls. A null
     * username or credential becomes an empty string.
     */
    private val rtcIceServers = iceServers.map {
        PeerConnection.IceServer.builder(it.urls)
            .setUsername(it.username ?: "")
            .setPassword(it.credential ?: "")
            .createIceServer()
    }

    /**
     * The same constraints serve both offers and answers and ask to receive audio and video even
     * when no local track of that kind was added.
     */
    private val constraints = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
    }

    fun getPeerConnection(): PeerConnection? = peerConnection

    fun setListener(listener: WebRtcListener) {
        this.listener = listener
    }

    fun createPeerConnection(localStream: MediaStream?) {
        val config = PeerConnection.RTCConfiguration(rtcIceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // If creation fails, the call returns: peerConnection keeps its earlier value and no
        // tracks are added.
        val pc = getFactory().createPeerConnection(config, this) ?: return
        peerConnection = pc
        localStream?.audioTracks?.forEach { pc.addTrack(it, listOf("local_stream")) }
        // Only the last video track's sender is kept, so setVideoTrack acts on that sender alone.
        localStream?.videoTracks?.forEach { videoSender = pc.addTrack(it, listOf("local_stream")) }
    }

    fun createOffer(cb: SdpCallback) {
        peerConnection?.createOffer(createAndSetLocal(cb), constraints)
    }

    fun createAnswer(offer: SessionDescription, cb: SdpCallback) {
        val pc = peerConnection ?: return
        // The answer is created only after the offer is applied as the remote description, and
        // queued candidates are flushed first. A failure to apply the offer reaches cb.onError
        // through SdpAdapter.
        pc.setRemoteDescription(object : SdpAdapter(cb) {
            override fun onSetSuccess() {
                onRemoteDescriptionSet()
                pc.createAnswer(createAndSetLocal(cb), constraints)
            }
        }, offer)
    }

    fun setRemoteDescription(sdp: SessionDescription) {
        // With a null callback, a failure here is only logged, and no caller hears of it.
        peerConnection?.setRemoteDescription(object : SdpAdapter(null) {
            override fun onSetSuccess() = onRemoteDescriptionSet()
        }, sdp)
    }

    fun addIceCandidate(candidate: IceCandidate) {
        synchronized(pendingCandidates) {
            // The check and the enqueue happen under the same lock as the flush, so a candidate
            // cannot be queued after the flush and left there. The candidate is added to the
            // connection outside the lock.
            if (!remoteDescriptionSet) {
                pendingCandidates.add(candidate)
                return
            }
        }
        peerConnection?.addIceCandidate(candidate)
    }

    fun getRemoteVideoTrack(): VideoTrack? = remoteVideoTrack

    fun clearRemoteVideoTrack() {
        remoteVideoTrack = null
    }

    /** Replaces the track that the video sender sends (null sends nothing). */
    fun setVideoTrack(track: VideoTrack?) {
        // With false, the sender does not take ownership of the new track, so it won't dispose of
        // it later; the caller keeps ownership.
        videoSender?.setTrack(track, false)
    }

    fun close() {
        val pc = peerConnection ?: return
        // The field is cleared first, so other methods see no connection and a second close
        // returns early.
        peerConnection = null
        pc.close()
        pc.dispose()
    }

    private fun onRemoteDescriptionSet() {
        val queued = synchronized(pendingCandidates) {
            remoteDescriptionSet = true
            // The copy is taken and the list cleared inside the lock; the candidates are then
            // added outside it, in arrival order.
            pendingCandidates.toList().also { pendingCandidates.clear() }
        }
        queued.forEach { peerConnection?.addIceCandidate(it) }
    }

    /** createOffer/createAnswer observer: sets the created description as local, then hands it on. */
    private fun createAndSetLocal(cb: SdpCallback) = object : SdpAdapter(cb) {
        // The local description is applied before the caller gets the SDP. A failure of either the
        // create step or the set step goes to cb.onError.
        override fun onCreateSuccess(sdp: SessionDescription) {
            peerConnection?.setLocalDescription(object : SdpAdapter(cb) {
                override fun onSetSuccess() = cb.onSuccess(sdp)
            }, sdp)
        }
    }

    /**
     * The empty defaults let each use override only the success step it needs. Both kinds of
     * failure are logged and passed to the callback when there is one.
     */
    private open class SdpAdapter(private val cb: SdpCallback?) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) { fail(error) }
        override fun onSetFailure(error: String) { fail(error) }
        private fun fail(error: String) {
            Log.e(TAG, "sdp failure: $error")
            cb?.onError(error)
        }
    }

    // ==================== PeerConnection.Observer ====================

    override fun onIceCandidate(candidate: IceCandidate) = listener.onIceCandidate(candidate)

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        Log.d(TAG, "onIceConnectionChange: $state")
        when (state) {
            // CONNECTED and COMPLETED both call onConnected, so the listener may hear it twice in
            // one connection. NEW, CHECKING and CLOSED are ignored.
            PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> listener.onConnected()
            PeerConnection.IceConnectionState.DISCONNECTED -> listener.onDisconnected()
            PeerConnection.IceConnectionState.FAILED -> listener.onConnectionFailed()
            else -> {}
        }
    }

    override fun onTrack(transceiver: RtpTransceiver) {
        // A null track, or a track of another kind, matches no branch and produces no callback.
        when (val track = transceiver.receiver.track()) {
            is VideoTrack -> {
                // The track is kept so getRemoteVideoTrack can hand it to a renderer attached
                // later; clearRemoteVideoTrack drops it.
                remoteVideoTrack = track
                listener.onRemoteVideoTrack(track)
            }
            is AudioTrack -> listener.onRemoteAudioTrack(track)
        }
    }

    override fun onSignalingChange(state: PeerConnection.SignalingState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
    override fun onAddStream(stream: MediaStream) {}
    override fun onRemoveStream(stream: MediaStream) {}
    override fun onDataChannel(channel: DataChannel) {}
    override fun onRenegotiationNeeded() {}
}
