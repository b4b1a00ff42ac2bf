/*
 * Keeps a minimized call alive behind an ongoing notification and an overlay window showing the
 * elapsed time, which restores the call screen when tapped. Each start rebuilds the window, takes
 * the call objects out of VideoTrackHolder through takeSession and restarts a one-second ticker
 * and a 15-second heartbeat on the main handler. Call messages arrive as broadcasts and go to
 * whichever session was taken: offers are answered, answers and candidates applied, offers made
 * once the other side accepts, and endCall releases everything on an ending message. PeerListener
 * replaces the peers' listeners so their candidates and connection events reach this service.
 */
package com.jalvevan.rtc.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.jalvevan.rtc.R
import com.jalvevan.rtc.RtcManager
import com.jalvevan.rtc.audio.RtcAudioManager
import com.jalvevan.rtc.model.CallConfig
import com.jalvevan.rtc.model.FriendInfo
import com.jalvevan.rtc.model.RtcMessage
import com.jalvevan.rtc.model.RtcMessageType
import com.jalvevan.rtc.signaling.SignalingClient
import com.jalvevan.rtc.webrtc.CameraCapture
import com.jalvevan.rtc.webrtc.WebRtcClient
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * 通话悬浮窗服务：显示悬浮窗并计时，点击恢复通话界面；最小化期间继续通话建立与心跳。
 *
 * It takes the minimized call's objects from VideoTrackHolder when started and keeps its own
 * references, because RtcManager clears the holder before an ending message reaches this service.
 * A call ended while floating (103-106, or 202-205 leaving nobody) is released here.
 */
class FloatingCallService : Service() {

    companion object {
        private const val TAG = "FloatingCallService"
        /**
         * Notification channel id, created on Android 8 and later.
         */
        private const val CHANNEL_ID = "rtc_call"
    }

    /** 私聊（语音与视频）悬浮会话 */
    class PrivateFloatingSession(
        val signalingClient: SignalingClient,
        val friend: FriendInfo,
        val config: CallConfig,
        val webRtcClient: WebRtcClient?
    )

    /** 群聊悬浮会话；peers 与通话界面保存的是同一个 Map，恢复时界面接着用 */
    class GroupFloatingSession(
        val signalingClient: SignalingClient,
        val groupId: Long,
        val config: CallConfig,
        val peers: MutableMap<Long, WebRtcClient>,
        val localStream: MediaStream?
    )

    /**
     * Ticker and heartbeat run on this main-looper handler; PeerListener posts markConnected to
     * it.
     */
    val handler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    private var isGroup = false
    /**
     * Elapsed seconds, seeded from the start intent.
     */
    private var chatTime = 0
    /**
     * While true the ticker keeps posting but does not count.
     */
    private var isWaiting = false
    private var floatView: View? = null
    private var tvTime: TextView? = null
    private var privateSession: PrivateFloatingSession? = null
    private var groupSession: GroupFloatingSession? = null
    private var cameraCapture: CameraCapture? = null
    private var audioManager: RtcAudioManager? = null
    /**
     * Chosen by takeSession; null when no session was taken, and then no heartbeat is posted.
     */
    private var heartbeat: Runnable? = null

    /**
     * Counting resumes once waiting ends: 125 seconds shows 02:05, and minutes widen past two
     * digits at 100. The saved chat time follows, so a restored call screen continues the count.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!isWaiting) {
                chatTime++
                VideoTrackHolder.updateSavedChatTime(chatTime)
                tvTime?.text = String.format("%02d:%02d", chatTime / 60, chatTime % 60)
            }
            handler.postDelayed(this, 1000)
        }
    }

    private val privateHeartbeat = object : Runnable {
        override fun run() {
            privateSession?.let { it.signalingClient.privateHeartbeat(it.friend.id, null) }
            // Reposts itself every 15 seconds even without a private session, until the handler is
            // cleared.
            handler.postDelayed(this, 15_000)
        }
    }

    private val dismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the window and the service go; nothing of the call is released here.
            removeFloat()
            stopSelf()
        }
    }

    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // An intent without the rtc_message extra is dropped.
            val json = intent?.getStringExtra("rtc_message") ?: return
            val msg = gson.fromJson(json, RtcMessage::class.java)
            // takeSession sets at most one session, so a message reaches one handler or none.
            privateSession?.let { onPrivateMessage(it, msg) }
            groupSession?.let { onGroupMessage(it, msg) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter("com.jalvevan.rtc.ACTION_RTC_PRIVATE_MESSAGE").apply {
            addAction("com.jalvevan.rtc.ACTION_RTC_GROUP_MESSAGE")
        }
        val dismissFilter = IntentFilter("com.jalvevan.rtc.FLOAT_DISMISS")
        // From Android 13 the receivers are not exported; earlier, senders must hold the
        // permission RtcManager.receiverPermission returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, filter, RECEIVER_NOT_EXPORTED)
            registerReceiver(dismissReceiver, dismissFilter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(messageReceiver, filter, RtcManager.receiverPermission(this), null)
            registerReceiver(dismissReceiver, dismissFilter, RtcManager.receiverPermission(this), null)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before the null-intent return, so every start posts the ongoing notification.
        startInForeground()
        if (intent == null) return START_NOT_STICKY
        isGroup = intent.getStringExtra("call_mode") == "group"
        chatTime = intent.getIntExtra("chat_time", 0)
        // Without the extra, a call at 0 seconds counts as waiting and any other as connected.
        isWaiting = intent.getBooleanExtra("is_waiting", chatTime == 0)
        removeFloat()
        // A repeated start replaces the old window and timers instead of running two of each.
        handler.removeCallbacksAndMessages(null)
        if (isGroup) {
            val views = FloatingViewHelper.createGroupFloat(
                this, chatTime, intent.getBooleanExtra("is_camera_on", false),
                intent.getBooleanExtra("is_mic_on", true), isWaiting
            )
            showFloat(views.wrapper, views.tvTime, views.layoutParams)
        } else {
            val views = FloatingViewHelper.create(this, intent.getStringExtra("call_mode") ?: "video", chatTime, isWaiting)
            // The private helper returns the window, its time label and its layout params as an
            // array, in that order.
            showFloat(views[0] as View, views[1] as TextView, views[2] as WindowManager.LayoutParams)
        }
        takeSession()
        handler.postDelayed(ticker, 1000)
        // takeSession picked the heartbeat just above; its first beat comes 15 seconds after the
        // start.
        heartbeat?.let { handler.postDelayed(it, 15_000) }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        removeFloat()
        // unregisterReceiver throws for a receiver that is not registered, hence the guards.
        try { unregisterReceiver(messageReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(dismissReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun startInForeground() {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Low importance shows the notification without sound; creating the same channel on
            // later starts raises no error.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "通话", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        // Reusing id 1 lets repeated starts update one notification.
        startForeground(1, builder.setSmallIcon(R.drawable.ic_call_end).setContentTitle("通话进行中").setOngoing(true).build())
    }

    private fun showFloat(view: View, time: TextView, params: WindowManager.LayoutParams) {
        view.setOnClickListener {
            if (isGroup) RtcManager.getInstance().restoreGroupCall() else RtcManager.getInstance().restorePrivateCall()
        }
        try {
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
            floatView = view
            tvTime = time
        } catch (e: Exception) {
            // Adding the overlay can fail, for example without overlay permission; floatView then
            // stays null, only the time label update is skipped and the call goes on.
            Log.e(TAG, "showFloat: cannot add the floating window: ${e.message}")
        }
    }

    private fun removeFloat() {
        val view = floatView ?: return
        // Cleared before removal, so a second call returns at once.
        floatView = null
        tvTime = null
        try { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(view) } catch (_: Exception) {}
    }

    /** Keeps this service's own references to the minimized call's objects. */
    @Suppress("UNCHECKED_CAST")
    private fun takeSession() {
        // Reset first, so a start whose holder lacks the signaling client, config or friend leaves
        // no session or heartbeat, and messages are then ignored.
        privateSession = null
        groupSession = null
        heartbeat = null
        val signalingClient = VideoTrackHolder.getSavedSignalingClient() as? SignalingClient ?: return
        // Gson returns null for a null JSON string, which ends the take here.
        val config = gson.fromJson(VideoTrackHolder.getSavedConfigJson(), CallConfig::class.java) ?: return
        cameraCapture = VideoTrackHolder.getSavedCameraCapture() as? CameraCapture
        audioManager = VideoTrackHolder.getSavedAudioManager() as? RtcAudioManager
        if (isGroup) {
            // Kept as the same map object, so peers created while floating stay in the map the
            // call screen shares; a missing map becomes a new empty one.
            val peers = VideoTrackHolder.getSavedPeerConnections() as? MutableMap<Long, WebRtcClient> ?: mutableMapOf()
            val session = GroupFloatingSession(signalingClient, VideoTrackHolder.getSavedGroupId(), config, peers,
                VideoTrackHolder.getSavedLocalStream() as? MediaStream)
            // Swapping listeners routes candidates and connection events here while floating.
            peers.forEach { (userId, peer) -> peer.setListener(PeerListener(userId)) }
            groupSession = session
            heartbeat = GroupHeartbeatRunnable(signalingClient, session.groupId, this)
        } else {
            // The holder gives no friend JSON for a group save.
            val friend = gson.fromJson(VideoTrackHolder.getSavedFriendJson() ?: return, FriendInfo::class.java)
            val client = VideoTrackHolder.getSavedWebRtcClient() as? WebRtcClient
            // With no client, offers, answers and candidates for this call are skipped.
            client?.setListener(PeerListener(friend.id))
            privateSession = PrivateFloatingSession(signalingClient, friend, config, client)
            heartbeat = privateHeartbeat
        }
    }

    private fun onPrivateMessage(session: PrivateFloatingSession, msg: RtcMessage) {
        val client = session.webRtcClient
        when (msg.type) {
            // Only the other side's accept, only while waiting and only on the host: the ringtone
            // stops and the host offers for the call's mode.
            RtcMessageType.RTC_ACCEPT -> if (!msg.selfSend && isWaiting && session.config.isHost) {
                audioManager?.stopCallRingtone()
                if (session.config.mode == "video") continueVideoCallSetupWhileFloating(session)
                else continueVoiceCallSetupWhileFloating(session)
            }
            RtcMessageType.RTC_OFFER -> client?.createAnswer(SessionDescription(SessionDescription.Type.OFFER, sdpOf(msg)), object : WebRtcClient.SdpCallback {
                override fun onSuccess(sdp: SessionDescription) {
                    // Sent back as JSON with type and sdp keys, the shape sdpOf reads.
                    val answer = mapOf("type" to sdp.type.canonicalForm(), "sdp" to sdp.description)
                    session.signalingClient.privateAnswer(session.friend.id, gson.toJson(answer), null)
                }

                override fun onError(error: String) {
                    Log.e(TAG, "answer while floating failed: $error")
                }
            })
            RtcMessageType.RTC_ANSWER -> client?.setRemoteDescription(SessionDescription(SessionDescription.Type.ANSWER, sdpOf(msg)))
            RtcMessageType.RTC_CANDIDATE -> client?.addIceCandidate(candidateOf(msg))
            // Ending types release only once the holder has no saved session; types not listed are
            // ignored.
            RtcMessageType.RTC_REJECT, RtcMessageType.RTC_CANCEL, RtcMessageType.RTC_FAILED, RtcMessageType.RTC_HANDUP -> if (!VideoTrackHolder.hasSavedSession()) endCall()
        }
    }

    private fun onGroupMessage(session: GroupFloatingSession, msg: RtcMessage) {
        // Messages without a sender id are ignored.
        val from = msg.sendId ?: return
        when (msg.type) {
            RtcMessageType.RTC_GROUP_ACCEPT -> if (!msg.selfSend) {
                // Any accept from another member counts as connected.
                markConnected()
                val offerIds = try {
                    JsonParser.parseString(msg.content ?: "[]").asJsonArray.map { it.asLong }
                } catch (e: Exception) { emptyList() }
                // The content lists the user ids expected to offer: with [7, 9] and our userId 9,
                // this device offers to the sender; unreadable content yields no offer.
                if (offerIds.contains(session.config.userId)) continueGroupCallSetupWhileFloating(session, from)
            }
            RtcMessageType.RTC_GROUP_OFFER -> handleGroupOffer(session, from, msg)
            // Answers and candidates reach only a peer already in the map, while an offer creates
            // one through peerFor.
            RtcMessageType.RTC_GROUP_ANSWER -> session.peers[from]?.setRemoteDescription(SessionDescription(SessionDescription.Type.ANSWER, sdpOf(msg)))
            RtcMessageType.RTC_GROUP_CANDIDATE -> session.peers[from]?.addIceCandidate(candidateOf(msg))
            RtcMessageType.RTC_GROUP_REJECT, RtcMessageType.RTC_GROUP_FAILED, RtcMessageType.RTC_GROUP_CANCEL, RtcMessageType.RTC_GROUP_QUIT -> if (!VideoTrackHolder.hasSavedSession()) endCall()
        }
    }

    private fun continueVoiceCallSetupWhileFloating(session: PrivateFloatingSession) {
        session.webRtcClient?.createOffer(ContinueVoiceCallSdpCallback(session))
    }

    private fun continueVideoCallSetupWhileFloating(session: PrivateFloatingSession) {
        session.webRtcClient?.createOffer(ContinueVideoCallSdpCallback(session))
    }

    private fun continueGroupCallSetupWhileFloating(session: GroupFloatingSession, remoteUserId: Long) {
        peerFor(session, remoteUserId).createOffer(ContinueGroupCallSdpCallback(session, remoteUserId))
    }

    private fun handleGroupOffer(session: GroupFloatingSession, remoteUserId: Long, msg: RtcMessage) {
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdpOf(msg))
        peerFor(session, remoteUserId).createAnswer(offer, HandleGroupOfferSdpCallback(session, remoteUserId))
    }

    /**
     * Creates the peer on first use with its own PeerListener and the saved local stream, stored
     * in the session map so later answers and candidates find it.
     */
    private fun peerFor(session: GroupFloatingSession, userId: Long): WebRtcClient = session.peers.getOrPut(userId) {
        WebRtcClient(this, session.config.iceServers, PeerListener(userId)).apply { createPeerConnection(session.localStream) }
    }

    private fun sdpOf(msg: RtcMessage): String =
        (gson.fromJson(msg.content, Map::class.java)["sdp"] as? String).orEmpty()

    private fun candidateOf(msg: RtcMessage): IceCandidate {
        val map = gson.fromJson(msg.content, Map::class.java)
        // Gson parses JSON numbers as Double, so an index 0 arrives as 0.0 and is narrowed back;
        // the keys match PeerListener.onIceCandidate.
        return IceCandidate(map["sdpMid"] as String, (map["sdpMLineIndex"] as Double).toInt(), map["candidate"] as String)
    }

    private fun markConnected() {
        // Does nothing unless waiting, so only the first connection or accept counts: the ticker
        // starts, the ringtone stops and the holder records state 2 if it still has a session.
        if (!isWaiting) return
        isWaiting = false
        FloatingViewHelper.isWaiting = false
        audioManager?.stopCallRingtone()
        VideoTrackHolder.updateSavedCallState(2)
    }

    /** The call ended while minimized: release what the call screen would have released. */
    private fun endCall() {
        Log.d(TAG, "endCall: releasing the minimized call")
        // Peers are closed and the map emptied before releaseFactory runs.
        privateSession?.webRtcClient?.close()
        groupSession?.peers?.values?.forEach { it.close() }
        groupSession?.peers?.clear()
        privateSession = null
        groupSession = null
        cameraCapture?.release()
        audioManager?.stopCallRingtone()
        audioManager?.stop()
        WebRtcClient.releaseFactory()
        // onDestroy then cancels the timers and unregisters the receivers.
        removeFloat()
        stopSelf()
    }

    /** Listener for the peers while floating; the call screen sets its own again on restore. */
    private inner class PeerListener(private val remoteUserId: Long) : WebRtcClient.WebRtcListener {
        override fun onConnected() {
            // markConnected runs on the main handler whatever thread delivers this callback.
            handler.post { markConnected() }
        }

        override fun onDisconnected() {}
        override fun onConnectionFailed() {}

        override fun onIceCandidate(candidate: IceCandidate) {
            // Uses the keys candidateOf reads; a group candidate is addressed to this listener's
            // user, a private one to the friend.
            val json = gson.toJson(mapOf("sdpMid" to candidate.sdpMid, "sdpMLineIndex" to candidate.sdpMLineIndex, "candidate" to candidate.sdp))
            groupSession?.let { it.signalingClient.groupCandidate(it.groupId, remoteUserId, json, null) }
            privateSession?.let { it.signalingClient.privateCandidate(it.friend.id, json, null) }
        }

        override fun onRemoteVideoTrack(track: VideoTrack) {
            // Only a private call's remote video is stored in the holder.
            if (!isGroup) VideoTrackHolder.setRemoteVideoTrack(track)
        }

        override fun onRemoteAudioTrack(track: AudioTrack) {}
    }
}
