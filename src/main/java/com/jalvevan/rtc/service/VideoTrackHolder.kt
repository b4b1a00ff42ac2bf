/*
 * Process-wide store that carries a minimized call from its screen to FloatingCallService and
 * back. saveSession and saveGroupSession first wipe everything through save and clearSavedSession,
 * then write the shared fields, the kind-specific ones and the flags, setting hasSession last;
 * readers use the plain getters without locking. Session writes go through synchronized methods,
 * the pending group messages through their own lock, and the group track map is concurrent.
 */
package com.jalvevan.rtc.service

import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * 进程内保存最小化通话（悬浮窗）的会话，以及悬浮窗显示用的视频轨道。
 * The module objects are kept as Any? because every caller casts them. The track store
 * (set, setRemoteVideoTrack, saveGroupRemoteTracks) outlives clearSavedSession/clearGroupSession:
 * restore reads it after clearing the session.
 */
object VideoTrackHolder {

    // 1 = WAITING, 2 = CHATING, 0 = other
    @Volatile private var hasSession = false
    @Volatile private var isGroup = false
    @Volatile private var configJson: String? = null
    @Volatile private var friendJson: String? = null
    @Volatile private var callState = 0
    @Volatile private var chatTime = 0
    @Volatile private var groupId = 0L
    @Volatile private var inviterId = 0L
    @Volatile private var userInfosJson: String? = null
    @Volatile private var isJoining = false
    /**
     * Written only inside synchronized methods and read by the plain getters without locking.
     */
    private var webRtcClient: Any? = null
    private var signalingClient: Any? = null
    private var cameraCapture: Any? = null
    private var localStream: Any? = null
    private var eglBase: Any? = null
    private var audioManager: Any? = null
    private var peerConnections: Any? = null
    private var isSpeaker = true
    private var isMicroPhone = true
    private var isCameraOn = true
    private var isFacing = true
    /**
     * Group message JSON handed over by drainPendingGroupMessages; guarded by its own monitor and
     * emptied whenever the session is cleared.
     */
    private val pendingGroupMessages = mutableListOf<String>()

    @Volatile private var remoteVideoTrack: VideoTrack? = null
    @Volatile private var localVideoTrack: VideoTrack? = null
    @Volatile private var eglBaseContext: EglBase.Context? = null
    @Volatile private var activityClassName: String? = null
    @Volatile private var peerConnection: PeerConnection? = null
    /**
     * Remote video per group user id; saveGroupRemoteTracks replaces the whole set.
     */
    private val groupRemoteTracks = java.util.concurrent.ConcurrentHashMap<Long, VideoTrack>()

    /**
     * hasSession is volatile and written after every other field of a save, so a thread that reads
     * true here also sees that save's values.
     */
    fun hasSavedSession(): Boolean = hasSession
    /**
     * False without a session even if isGroup were left set.
     */
    fun isGroupSession(): Boolean = hasSession && isGroup

    @Synchronized
    fun saveSession(
        configJson: String, friendJson: String, callState: Int, chatTime: Int,
        webRtcClient: Any?, signalingClient: Any?, cameraCapture: Any?, localStream: Any?,
        eglBase: Any?, audioManager: Any?,
        isSpeaker: Boolean, isMicroPhone: Boolean, isCameraOn: Boolean, isFacing: Boolean
    ) {
        save(configJson, callState, chatTime, signalingClient, cameraCapture, localStream, eglBase, audioManager,
            isSpeaker, isMicroPhone, isCameraOn, isFacing)
        this.friendJson = friendJson
        this.webRtcClient = webRtcClient
        isGroup = false
        hasSession = true
    }

    @Synchronized
    fun saveGroupSession(
        configJson: String, state: Int, chatTime: Int, groupId: Long, inviterId: Long,
        userInfosJson: String, isJoining: Boolean, signalingClient: Any?, cameraCapture: Any?,
        localStream: Any?, eglBase: Any?, audioManager: Any?, peerConnections: Any?,
        isSpeaker: Boolean, isMicroPhone: Boolean, isCameraOn: Boolean, isFacing: Boolean
    ) {
        save(configJson, state, chatTime, signalingClient, cameraCapture, localStream, eglBase, audioManager,
            isSpeaker, isMicroPhone, isCameraOn, isFacing)
        this.groupId = groupId
        this.inviterId = inviterId
        this.userInfosJson = userInfosJson
        this.isJoining = isJoining
        // Stored as given, so the caller and FloatingCallService share one map object.
        this.peerConnections = peerConnections
        isGroup = true
        hasSession = true
    }

    private fun save(
        configJson: String, callState: Int, chatTime: Int, signalingClient: Any?, cameraCapture: Any?,
        localStream: Any?, eglBase: Any?, audioManager: Any?,
        isSpeaker: Boolean, isMicroPhone: Boolean, isCameraOn: Boolean, isFacing: Boolean
    ) {
        // Wiping first means a private save never inherits a group's id, peers or user list, and
        // queued group messages are dropped too.
        clearSavedSession()
        this.configJson = configJson
        this.callState = callState
        this.chatTime = chatTime
        this.signalingClient = signalingClient
        this.cameraCapture = cameraCapture
        this.localStream = localStream
        this.eglBase = eglBase
        this.audioManager = audioManager
        this.isSpeaker = isSpeaker
        this.isMicroPhone = isMicroPhone
        this.isCameraOn = isCameraOn
        this.isFacing = isFacing
    }

    /** Drops the saved session, private or group. */
    @Synchronized
    fun clearSavedSession() {
        hasSession = false
        isGroup = false
        configJson = null; friendJson = null; userInfosJson = null
        callState = 0; chatTime = 0; groupId = 0; inviterId = 0; isJoining = false
        webRtcClient = null; signalingClient = null; cameraCapture = null; localStream = null
        eglBase = null; audioManager = null; peerConnections = null
        synchronized(pendingGroupMessages) { pendingGroupMessages.clear() }
    }

    /**
     * Same as clearSavedSession; both kinds of session share the fields.
     */
    fun clearGroupSession() = clearSavedSession()

    fun getSavedConfigJson(): String? = configJson
    /**
     * Null for a group session.
     */
    fun getSavedFriendJson(): String? = if (isGroup) null else friendJson
    fun getSavedChatTime(): Int = chatTime
    fun getSavedCallState(): Int = callState
    fun getSavedGroupId(): Long = groupId
    fun getSavedInviterId(): Long = inviterId
    fun getSavedUserInfosJson(): String? = userInfosJson
    fun getSavedIsJoining(): Boolean = isJoining
    fun getSavedWebRtcClient(): Any? = webRtcClient
    fun getSavedSignalingClient(): Any? = signalingClient
    fun getSavedCameraCapture(): Any? = cameraCapture
    fun getSavedLocalStream(): Any? = localStream
    fun getSavedEglBase(): Any? = eglBase
    fun getSavedAudioManager(): Any? = audioManager
    fun getSavedPeerConnections(): Any? = peerConnections
    fun getSavedIsSpeaker(): Boolean = isSpeaker
    fun getSavedIsMicroPhone(): Boolean = isMicroPhone
    fun getSavedIsCameraOn(): Boolean = isCameraOn
    fun getSavedIsFacing(): Boolean = isFacing

    /**
     * The updates are ignored once the session is cleared, so a late tick or state change cannot
     * bring old values back.
     */
    fun updateSavedUserInfosJson(json: String) { if (hasSession) userInfosJson = json }
    fun updateSavedCallState(state: Int) { if (hasSession) callState = state }
    fun updateSavedChatTime(chatTime: Int) { if (hasSession) this.chatTime = chatTime }

    fun addPendingGroupMessage(json: String) {
        synchronized(pendingGroupMessages) { pendingGroupMessages.add(json) }
    }

    /**
     * Copies and empties the queue under one lock, so each message is returned by exactly one
     * drain.
     */
    fun drainPendingGroupMessages(): List<String> = synchronized(pendingGroupMessages) {
        pendingGroupMessages.toList().also { pendingGroupMessages.clear() }
    }

    /**
     * Users missing from the new map lose their track.
     */
    fun saveGroupRemoteTracks(tracks: Map<Long, VideoTrack>) {
        groupRemoteTracks.clear()
        groupRemoteTracks.putAll(tracks)
    }

    fun getSavedGroupRemoteTrack(userId: Long): VideoTrack? = groupRemoteTracks[userId]

    @JvmStatic
    fun set(remote: VideoTrack?, local: VideoTrack?, eglContext: EglBase.Context?, activityClassName: String) {
        remoteVideoTrack = remote
        localVideoTrack = local
        eglBaseContext = eglContext
        this.activityClassName = activityClassName
    }

    @JvmStatic
    fun setPeerConnection(pc: PeerConnection) { peerConnection = pc }

    /**
     * Used by FloatingCallService for a private call's remote video received while floating.
     */
    fun setRemoteVideoTrack(track: VideoTrack) { remoteVideoTrack = track }

    fun getRemoteVideoTrack(): VideoTrack? = remoteVideoTrack
}
