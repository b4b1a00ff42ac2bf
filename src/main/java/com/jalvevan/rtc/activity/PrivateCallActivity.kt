/*
 * Runs one private voice or video call screen: it decodes a CallConfig and FriendInfo from JSON
 * extras, builds signaling, audio and camera modules, and moves a CallState through INIT, WAITING,
 * CHATING and CLOSE. The host initialises WebRTC once permissions are granted and then sends
 * setup; the callee rings and initialises WebRTC only after tapping accept. Signaling messages
 * arrive as a broadcast, are handled on the main looper, and drive the offer/answer and ICE
 * candidate exchange through WebRtcClient. When the screen stops mid-call, the whole session is
 * parked in VideoTrackHolder and a floating service starts; a later launch without a config extra
 * restores that session instead of starting a new call. Hang-up, reject, cancel and failure paths
 * end in close(), which marks CLOSE at once and releases media 1.5 s later.
 */
package com.jalvevan.rtc.activity

import android.Manifest
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jalvevan.rtc.R
import com.jalvevan.rtc.RtcManager
import com.jalvevan.rtc.audio.RtcAudioManager
import com.jalvevan.rtc.model.CallConfig
import com.jalvevan.rtc.model.CallState
import com.jalvevan.rtc.model.FriendInfo
import com.jalvevan.rtc.model.RtcMessage
import com.jalvevan.rtc.model.RtcMessageType
import com.jalvevan.rtc.service.FloatingCallService
import com.jalvevan.rtc.service.VideoTrackHolder
import com.jalvevan.rtc.signaling.SignalingClient
import com.jalvevan.rtc.util.ImageLoader
import com.jalvevan.rtc.webrtc.CameraCapture
import com.jalvevan.rtc.webrtc.WebRtcClient
import com.google.gson.Gson
import java.util.Timer
import java.util.TimerTask
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RendererCommon
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * 私聊通话 Activity
 *
 * 功能:
 * 1. 被邀请界面(拒绝/接听) / 呼叫等待界面(取消)
 * 2. 视频通话(接听中) / 语音通话(接听中)
 * 3. WebRTC 建立连接
 * 4. 挂断/切换摄像头/切换麦克风/切换扬声器
 * 5. 最小化为悬浮窗
 */
class PrivateCallActivity : AppCompatActivity() {

    /**
     * Keys for the JSON extras and the broadcast actions used by the code that delivers signaling
     * messages and listens for the end of a call; REQUEST_PERMISSIONS only tags this activity's
     * own permission request.
     */
    companion object {
        private const val TAG = "PrivateCallActivity"
        private const val REQUEST_PERMISSIONS = 1001

        /**
         * Whether the launching intent has this extra decides in onCreate between starting a new
         * call and restoring a parked session.
         */
        const val EXTRA_CONFIG = "call_config"
        const val EXTRA_FRIEND = "friend_info"
        /**
         * Holds an RtcMessage as a JSON string inside ACTION_RTC_MESSAGE broadcasts;
         * rtcMessageReceiver ignores broadcasts that lack it.
         */
        const val EXTRA_RTC_MESSAGE = "rtc_message"

        const val ACTION_RTC_MESSAGE = "com.jalvevan.rtc.ACTION_RTC_PRIVATE_MESSAGE"
        /**
         * Broadcast from close() after its 1500 ms delay, with mode, chatTime and friendId extras.
         */
        const val ACTION_CALL_ENDED = "com.jalvevan.rtc.ACTION_PRIVATE_CALL_ENDED"

        /**
         * Both objects travel as Gson JSON strings and are decoded again by parseIntent;
         * FLAG_ACTIVITY_NEW_TASK lets this be called from a non-activity context such as a
         * service.
         */
        fun start(context: Context, config: CallConfig, friend: FriendInfo) {
            val gson = Gson()
            val intent = Intent(context, PrivateCallActivity::class.java).apply {
                putExtra(EXTRA_CONFIG, gson.toJson(config))
                putExtra(EXTRA_FRIEND, gson.toJson(friend))
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    // ==================== 模块 ====================
    private val gson = Gson()
    /**
     * Assigned either by initModules or from the parked session in restoreFromFloating; every
     * signaling send in this class goes through it with friend.id as the target.
     */
    private lateinit var signalingClient: SignalingClient
    /**
     * Stays null until initRtc runs, so a callee has no peer connection before accepting; offers,
     * answers and candidate flushes do nothing while it is null.
     */
    private var webRtcClient: WebRtcClient? = null
    /**
     * Creates both the local video and audio tracks and owns the capturer; mic, camera and
     * camera-flip toggles go through it rather than through the tracks.
     */
    private lateinit var cameraCapture: CameraCapture
    private lateinit var audioManager: RtcAudioManager

    // ==================== 数据 ====================
    private lateinit var config: CallConfig
    private lateinit var friend: FriendInfo
    /**
     * CLOSE is terminal here: close() and onRtcMessage return early once it is set, and onCall's
     * success callback checks it, so late callbacks cannot move a finished call back to WAITING.
     */
    private var state: CallState = CallState.INIT
    private var hasLocallyAccepted = false  // 本地用户已主动接受呼叫（区分远端selfSend回显）
    private var isMicroPhone = true
    private var isFacing = true // true=前置, false=后置
    private var isCameraOn = true
    /**
     * The initial true is overwritten in initModules with isVideoMode(), so voice calls start with
     * the speaker off and video calls with it on.
     */
    private var isSpeaker = true
    /**
     * Seconds of connected call; incremented on the chat timer thread and read on the main thread
     * for the label, the floating service extras, the parked session and the end broadcast.
     */
    private var chatTime = 0
    /**
     * GL context taken from WebRtcClient; both renderers must be initialised with it before any
     * video track sink is attached to them.
     */
    private var eglBase: EglBase? = null
    private var localStream: MediaStream? = null

    /**
     * Each java.util.Timer runs its tasks on its own background thread: the chat clock ticks every
     * second, the heartbeat every 15 s, and the disconnect timer fires once after 15 s. onStop and
     * close cancel all three.
     */
    private var chatTimer: Timer? = null
    private var heartbeatTimer: Timer? = null
    private var disconnectTimer: Timer? = null

    /**
     * Timer tasks, WebRTC callbacks and the broadcast receiver post here so that state and view
     * changes run on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    // ==================== UI ====================
    private lateinit var remoteVideoView: SurfaceViewRenderer
    /**
     * Small overlay renderer for the local camera; until a remote video track arrives the local
     * preview is drawn full-size in remoteVideoView instead.
     */
    private lateinit var localVideoView: SurfaceViewRenderer
    private lateinit var localVideoContainer: FrameLayout

    // 头像层 (视频通话中隐藏)
    private lateinit var avatarLayout: LinearLayout
    private lateinit var ivFriendAvatar: ImageView
    private lateinit var tvFriendName: TextView
    private lateinit var tvTip: TextView
    private lateinit var tvChatTime: TextView

    // 被邀请操作栏 (对方发起呼叫，自己接收)
    private lateinit var invitedBar: LinearLayout
    private lateinit var btnReject: ImageView
    private lateinit var btnAccept: ImageView

    // 呼叫等待操作栏 (自己发起呼叫，等待对方)
    private lateinit var callingBar: LinearLayout
    private lateinit var btnCancel: ImageView

    // 视频操作栏
    private lateinit var videoControlBar: LinearLayout
    private lateinit var btnMicrophone: ImageView
    private lateinit var btnSpeaker: ImageView
    private lateinit var btnCameraToggle: ImageView
    private lateinit var btnHangup: ImageView
    private lateinit var btnSwitchCamera: ImageView

    // 语音操作栏
    private lateinit var audioControlBar: LinearLayout
    private lateinit var btnAudioMic: ImageView
    private lateinit var btnAudioHangup: ImageView
    private lateinit var btnAudioSpeaker: ImageView

    // 最小化按钮
    private lateinit var btnMinimize: ImageView

    // 待处理的 ICE candidates
    private val pendingCandidates = mutableListOf<IceCandidate>()

    // 电源管理
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Taken only in voice mode; released in close's delayed block and in cleanup.
     */
    private var proximityWakeLock: PowerManager.WakeLock? = null
    /**
     * Set when onStop parks the session; it makes onDestroy skip the hang-up and makes
     * onRemoteVideoTrack and onWebRtcConnected feed VideoTrackHolder instead of the views.
     */
    private var isFloating = false
    /**
     * Also set again in restoreFromFloating once a remote track is attached; onResume clears it
     * only for a chatting video call.
     */
    private var isRestoring = false  // 标记正在从悬浮窗恢复，防止 onResume 误操作
    private var isLock = false

    // 按钮防连击
    private fun tryLock(): Boolean {
        // Returns true at most once per second: the first tap sets isLock and schedules its reset
        // 1000 ms later, so another tap on accept, reject, cancel or hang-up within that window
        // returns false and is ignored.
        if (isLock) {
            return false
        }
        isLock = true
        handler.postDelayed({ isLock = false }, 1000)
        return true
    }

    /** 权限授予后是否需要继续接听流程 */
    private var pendingAccept = false
    /**
     * Mirrors the last onPictureInPictureModeChanged value; while true, onResume keeps the
     * floating window and onStop does not park the session.
     */
    private var isInPipMode = false

    // ==================== 生命周期 ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        // Three launch paths: restore a parked session when one exists and no config extra came,
        // discard a stale parked session when a new config arrives, or start fresh. In the fresh
        // path parseIntent must run before initViews and initModules because both read config and
        // friend.
        super.onCreate(savedInstanceState)

        // 保持屏幕常亮
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        setContentView(R.layout.activity_private_call)

        // 判断是否从悬浮窗恢复
        val hasConfigInIntent = intent.hasExtra(EXTRA_CONFIG)

        // Returning here skips parseIntent, initModules and initRtc, so no second signaling client
        // or peer connection is created for the call being restored.
        if (VideoTrackHolder.hasSavedSession() && !hasConfigInIntent) {
            // 从悬浮窗恢复：只恢复音视频会话，不启动新 WebRTC
            restoreFromFloating()
            return
        }

        // 如果旧会话残留（但当前 Intent 带有新 CallConfig），清理旧会话再正常初始化
        if (VideoTrackHolder.hasSavedSession()) {
            Log.w(TAG, "onCreate: clearing stale saved session (new call incoming)")
            VideoTrackHolder.clearSavedSession()
        }

        // 正常启动流程
        parseIntent()
        initViews()
        initModules()
        registerReceiver()

        Log.d(TAG, "onCreate: isHost=${config.isHost}, mode=${config.mode}, friendId=${friend.id}")

        // For the host, the permission check leads to onPermissionsGranted, which runs initRtc and
        // then onCall to send setup.
        if (config.isHost) {
            // 主叫方：权限授予后初始化WebRTC，再发送SETUP信令
            Log.d(TAG, "onCreate: HOST -> checkPermissionsAndInit")
            checkPermissionsAndInit()
        } else {
            // 被邀请方：先显示"接听/拒绝"界面，等用户点接听后才初始化WebRTC
            Log.d(TAG, "onCreate: CALLEE -> state=WAITING, checkPermissionsAndInit")
            state = CallState.WAITING
            setTip("邀请您${if (isVideoMode()) "视频" else "语音"}通话...")
            audioManager.playCallRingtone(R.raw.call)
            updateUIForState()

            // For the callee this only prompts for any ungranted permissions up front;
            // onPermissionsGranted does nothing for a callee until onAccept sets pendingAccept, so
            // the call is not accepted here.
            checkPermissionsAndInit()
        }
    }

    /**
     * 从悬浮窗恢复完整通话会话
     */
    private fun restoreFromFloating() {
        // Rebuilds the screen around objects parked in VideoTrackHolder instead of creating new
        // ones. Order: read every saved value, clear the saved session, bind views and receiver,
        // reattach the WebRtcClient listener, re-init the renderers with the saved EGL context,
        // reattach tracks to sinks, then restart timers and refresh the UI.
        Log.d(TAG, "restoreFromFloating: restoring session from floating window")

        // 标记正在恢复，防止 onResume 在 initViews() 期间误操作
        isRestoring = true

        isFloating = false

        // 从保存的 JSON 恢复配置和好友信息
        config = gson.fromJson(VideoTrackHolder.getSavedConfigJson(), CallConfig::class.java)
        friend = gson.fromJson(VideoTrackHolder.getSavedFriendJson(), FriendInfo::class.java)
        chatTime = VideoTrackHolder.getSavedChatTime()

        // 从 VideoTrackHolder 获取所有共享的模块实例
        webRtcClient = VideoTrackHolder.getSavedWebRtcClient() as? WebRtcClient
        // signalingClient and cameraCapture use hard casts and so must be present in the parked
        // session; the other module references use as? and may come back null.
        signalingClient = VideoTrackHolder.getSavedSignalingClient() as SignalingClient
        cameraCapture = VideoTrackHolder.getSavedCameraCapture() as CameraCapture
        localStream = VideoTrackHolder.getSavedLocalStream() as? MediaStream
        eglBase = VideoTrackHolder.getSavedEglBase() as? EglBase
        isSpeaker = VideoTrackHolder.getSavedIsSpeaker()
        isMicroPhone = VideoTrackHolder.getSavedIsMicroPhone()
        isCameraOn = VideoTrackHolder.getSavedIsCameraOn()
        isFacing = VideoTrackHolder.getSavedIsFacing()
        // Depends on webRtcClient and chatTime assigned above, because resolveRestoredCallState
        // checks live ICE state and elapsed seconds.
        state = resolveRestoredCallState(VideoTrackHolder.getSavedCallState())

        // 恢复音频管理器（复用已有实例）
        val savedAudioManager = VideoTrackHolder.getSavedAudioManager() as? RtcAudioManager

        // 清除已保存的会话
        VideoTrackHolder.clearSavedSession()

        // 初始化 UI
        initViews()
        registerReceiver()

        // The saved RtcAudioManager is read before clearSavedSession and reused; only when none
        // was saved is a new one created and started for the current mode. setSpeakerOn then
        // reapplies the saved routing.
        audioManager = savedAudioManager ?: RtcAudioManager(this).apply { start(isVideoMode()) }
        audioManager.setSpeakerOn(isSpeaker)

        // 恢复标志不在这里清除，由 onResume 根据视频状态处理

        // 重新设置 WebRtcClient 的 listener（因为旧 Activity 已销毁，旧 listener 无效）
        webRtcClient?.setListener(object : WebRtcClient.WebRtcListener {
            // This listener matches the one in initRtc except that onRemoteVideoTrack has no
            // floating branch, since isFloating was just reset to false.
            override fun onConnected() {
                handler.post { onWebRtcConnected() }
            }

            override fun onDisconnected() {
                handler.post { onWebRtcDisconnected() }
            }

            override fun onConnectionFailed() {
                handler.post { close("连接失败，通话结束") }
            }

            override fun onIceCandidate(candidate: IceCandidate) {
                // Same keys that onRTCCandidate parses when a candidate arrives.
                val data = mapOf(
                    "sdpMid" to candidate.sdpMid,
                    "sdpMLineIndex" to candidate.sdpMLineIndex,
                    "candidate" to candidate.sdp
                )
                signalingClient.privateCandidate(friend.id, gson.toJson(data), null)
            }

            override fun onRemoteVideoTrack(track: VideoTrack) {
                handler.post {
                    // 确保本地视频在小窗口，对方视频在大窗口
                    localStream?.videoTracks?.firstOrNull()?.let { localTrack ->
                        localTrack.removeSink(remoteVideoView)
                        localTrack.addSink(localVideoView)
                        localVideoContainer.visibility = View.VISIBLE
                    }
                    track.addSink(remoteVideoView)
                    if (isVideoMode()) remoteVideoView.visibility = View.VISIBLE
                }
            }

            override fun onRemoteAudioTrack(track: AudioTrack) {
            }
        })

        // 恢复视频渲染器
        eglBase?.let { egl ->
            remoteVideoView.init(egl.eglBaseContext, null)
            remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            remoteVideoView.setEnableHardwareScaler(true)

            localVideoView.init(egl.eglBaseContext, null)
            localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            // Mirroring follows the saved camera facing, whereas initRtc always starts mirrored.
            localVideoView.setMirror(isFacing)
            localVideoView.setEnableHardwareScaler(true)
            localVideoView.setZOrderMediaOverlay(true)
        }

        // 恢复视频流并添加到渲染器
        if (isVideoMode() && state == CallState.CHATING) {
            // 本地视频
            localStream?.videoTracks?.firstOrNull()?.let { track ->
                track.addSink(localVideoView)
                localVideoContainer.visibility = View.VISIBLE
            }
            // 远程视频
            var remoteTrack = VideoTrackHolder.getRemoteVideoTrack()
            // Prefers the track the holder kept; otherwise takes the first VideoTrack among the
            // peer connection's receivers.
            if (remoteTrack == null) {
                remoteTrack = webRtcClient?.peerConnection?.receivers
                    ?.mapNotNull { receiver -> receiver.track() as? VideoTrack }
                    ?.firstOrNull()
                Log.d(TAG, "restoreFromFloating: remoteTrack fallback from PC receivers: ${remoteTrack != null}")
            }
            remoteTrack?.let { track ->
                try {
                    track.addSink(remoteVideoView)
                    remoteVideoView.visibility = View.VISIBLE
                    // Left true so onResume resumes camera capture and re-enables the local track
                    // for this chatting video call.
                    isRestoring = true
                } catch (e: Exception) {
                    Log.e(TAG, "restoreFromFloating: failed to attach remote track: ${e.message}")
                }
            }
        } else if (isVideoMode() && state == CallState.WAITING) {
            // 等待接听时显示本地视频预览
            localStream?.videoTracks?.firstOrNull()?.let { track ->
                track.addSink(remoteVideoView)
                // While still ringing, the local preview fills the large view as in initRtc, until
                // a remote track moves it into the overlay.
                remoteVideoView.visibility = View.VISIBLE
            }
        }

        // 如果是等待状态，补充初始化相机
        if (state == CallState.WAITING && localStream == null) {
            // A new CameraCapture replaces the saved one only for a waiting call that has no local
            // stream yet.
            cameraCapture = CameraCapture(this)
        }

        // 恢复通话计时器
        if (state == CallState.CHATING) {
            // resetChatTime=false keeps the saved seconds, so the clock continues from the value
            // parked by onStop.
            startChatTimer(resetChatTime = false)
        }

        // 重启心跳
        startHeartBeat()

        // 更新 UI
        updateUIForState()
        updateMicrophoneUI()
        updateSpeakerUI()
        updateCameraUI()

        // 恢复防息屏锁（语音模式）
        if (isVoiceMode()) {
            // Voice calls take the proximity lock again because cleanup released it when the
            // previous instance was destroyed.
            acquireProximityWakeLock()
        }

        Log.d(TAG, "restoreFromFloating: DONE, state=$state, chatTime=$chatTime, mode=${config.mode}")
    }

    /** @param savedState 保存的状态：1=WAITING, 2=CHATING, 0=其他 */
    private fun resolveRestoredCallState(savedState: Int): CallState {
        // Live evidence outweighs the saved int: any elapsed chat time or a CONNECTED ICE state
        // yields CHATING. Otherwise savedState 1 yields WAITING and every other value, including
        // 0, yields CHATING. Example: savedState=1, chatTime=0, ICE CHECKING gives WAITING;
        // savedState=1, chatTime=12 gives CHATING.
        val iceState = webRtcClient?.peerConnection?.iceConnectionState()
        val hasEstablishedSession = chatTime > 0 ||
            iceState == PeerConnection.IceConnectionState.CONNECTED

        val resolvedState = if (hasEstablishedSession) {
            CallState.CHATING
        } else if (savedState == 1) {
            CallState.WAITING
        } else {
            CallState.CHATING
        }

        Log.d(
            TAG,
            "resolveRestoredCallState: savedState=$savedState, chatTime=$chatTime, " +
                "iceState=$iceState, resolved=$resolvedState"
        )
        return resolvedState
    }

    /**
     * Coming back to the foreground outside PiP tears down the floating window. Then, for a
     * chatting video call with the camera on, capture is resumed and the first local video track
     * is re-enabled 100 ms later on the main handler; the restore branch also clears isRestoring.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: isFloating=$isFloating, isInPipMode=$isInPipMode, isRestoring=$isRestoring")

        // 如果不是 PiP 模式，隐藏悬浮窗
        if (!isInPipMode) {
            // Cleared so that a later onStop can park the session again and a later onDestroy
            // hangs up a live call.
            isFloating = false
            dismissFloatingService()
        }

        // 从悬浮窗恢复时，确保本地视频捕获继续，避免对方看到黑屏
        if (isRestoring && isVideoMode() && state == CallState.CHATING) {
            isRestoring = false
            // 恢复视频轨道的启用状态
            if (isCameraOn) {
                // 从悬浮窗返回，主动恢复视频
                cameraCapture.resumeCapture()
                handler.postDelayed({
                    localStream?.videoTracks?.firstOrNull()?.let { track ->
                        track.setEnabled(true)
                    }
                    Log.d(TAG, "onResume: resumed local video capture and enabled track")
                }, 100)
            }
        } else if (!isRestoring && isVideoMode() && state == CallState.CHATING && isCameraOn) {
            // 从后台恢复（非悬浮窗）时，确保视频轨道启用
            // 这确保了用户直接切换回通话界面时视频可以正常显示
            cameraCapture.resumeCapture()
            handler.postDelayed({
                localStream?.videoTracks?.firstOrNull()?.let { track ->
                    track.setEnabled(true)
                }
                Log.d(TAG, "onResume: resumed local video from background")
            }, 100)
        }
    }

    /**
     * Parks a live call when the screen goes to the background: pauses video, stops timers, hands
     * tracks and every module to VideoTrackHolder, then starts the floating service and announces
     * the minimisation.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop: isFloating=$isFloating, isInPipMode=$isInPipMode, state=$state")

        // Only a WAITING or CHATING call that is neither in PiP nor already floating is parked; an
        // INIT or closed call just stops.
        if (!isInPipMode && !isFloating && (state == CallState.CHATING || state == CallState.WAITING)) {
            // 主动暂停视频捕获，释放摄像头资源（避免后台占用摄像头）
            if (state == CallState.CHATING && isVideoMode() && isCameraOn) {
                // 关闭视频轨道并禁用，确保摄像头资源被释放
                localStream?.videoTracks?.firstOrNull()?.let { track ->
                    track.setEnabled(false)
                }
                // Only a chatting video call with the camera on disables its track and pauses
                // capture; onResume performs the reverse.
                cameraCapture.pauseCapture()
                Log.d(TAG, "onStop: paused local video capture and disabled track (CHATING state)")
            }

            // 取消定时器，防止不必要的资源占用
            chatTimer?.cancel()
            chatTimer = null
            heartbeatTimer?.cancel()
            heartbeatTimer = null
            disconnectTimer?.cancel()
            disconnectTimer = null
            Log.d(TAG, "onStop: cancelled timers, chatTime=$chatTime")

            // 保存视频 track 到 VideoTrackHolder（最后机会）
            if (isVideoMode()) {
                // The holder receives the first local and first remote video track, the EGL
                // context and this class name; remoteTrack may be null if the peer's video has not
                // arrived yet.
                val localTrack = localStream?.videoTracks?.firstOrNull()
                // 安全访问 receivers 列表
                val remoteTrack = webRtcClient?.peerConnection?.receivers?.mapNotNull { receiver ->
                    receiver.track() as? VideoTrack
                }?.firstOrNull()
                val egl = eglBase?.eglBaseContext
                VideoTrackHolder.set(remoteTrack, localTrack, egl, javaClass.name)
                // 传递 PeerConnection 引用，用于状态检查
                webRtcClient?.peerConnection?.let { VideoTrackHolder.setPeerConnection(it) }
                Log.d(TAG, "onStop: set video tracks to holder - remote=${remoteTrack != null}, local=${localTrack != null}, egl=${egl != null}")
            }

            // 保存完整会话供悬浮窗/恢复使用
            val stateInt = when (state) {
                // Encoding read back by resolveRestoredCallState: WAITING is 1, CHATING is 2,
                // anything else is 0.
                CallState.WAITING -> 1
                CallState.CHATING -> 2
                else -> 0
            }
            val configJson = gson.toJson(config)
            val friendJson = gson.toJson(friend)
            VideoTrackHolder.saveSession(
                configJson, friendJson, stateInt, chatTime,
                webRtcClient, signalingClient, cameraCapture, localStream,
                eglBase, audioManager, isSpeaker, isMicroPhone, isCameraOn, isFacing
            )

            // Set before the service starts, so WebRTC callbacks handled from now on update
            // VideoTrackHolder rather than the views.
            isFloating = true
            startFloatingService()
            sendMinimizedBroadcast()
        }
    }

    /**
     * Runs after super.onDestroy. When onMinimize finished a live call, onStop has already parked
     * it and set isFloating, so that path does not hang up.
     */
    override fun onDestroy() {
        super.onDestroy()

        // 只有在非悬浮窗模式下才发送 handup 并完全清理
        // 如果是悬浮窗恢复或悬浮窗模式，不执行挂断操作
        val isCallLive = (state == CallState.CHATING || state == CallState.WAITING)
        // A live call destroyed while neither floating nor restoring counts as a hang-up: the peer
        // is notified and close runs. Once close has run, state is CLOSE and this branch is
        // skipped.
        if (isCallLive && !isFloating && !isRestoring) {
            signalingClient.privateHandup(friend.id, null)
            close("通话已结束")
        }

        // Runs for every destroy, parked or not, to drop the receiver and the proximity lock held
        // by this instance.
        cleanup()
    }

    /**
     * Back does not end a live call: it goes through onMinimize, which finishes the activity and
     * lets onStop park the session. Only an already closing call is finished directly.
     */
    override fun onBackPressed() {
        if (state == CallState.CLOSE) {
            finish()
            return
        }
        // 返回键最小化
        onMinimize()
    }

    /**
     * 画中画模式切换：进入时隐藏所有控件，退出时恢复界面
     */
    @Suppress("DEPRECATION")
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        this.isInPipMode = isInPictureInPictureMode
        Log.d(TAG, "onPipModeChanged: $isInPictureInPictureMode")
        // Entering PiP hides every control and the local overlay and tells listeners the call is
        // minimised; leaving it clears isFloating, restores the overlay only when the camera is
        // on, and rebuilds the bars from state.
        if (isInPictureInPictureMode) {
            // 进入 PiP：隐藏所有 UI 控件
            videoControlBar.visibility = View.GONE
            audioControlBar.visibility = View.GONE
            invitedBar.visibility = View.GONE
            callingBar.visibility = View.GONE
            btnMinimize.visibility = View.GONE
            tvChatTime.visibility = View.GONE
            tvTip.visibility = View.GONE
            avatarLayout.visibility = View.GONE
            localVideoContainer.visibility = View.GONE

            sendMinimizedBroadcast()
        } else {
            // 退出 PiP：恢复界面
            isFloating = false
            btnMinimize.visibility = View.VISIBLE
            if (isCameraOn) localVideoContainer.visibility = View.VISIBLE
            updateUIForState()
        }
    }

    // ==================== 权限处理 ====================

    private fun checkPermissionsAndInit() {
        // Microphone is always required and camera only in video mode; only ungranted ones are
        // requested. With nothing to request, onPermissionsGranted runs synchronously, so a host
        // with both grants starts WebRTC inside onCreate.
        val permissions = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }

        if (isVideoMode()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.CAMERA)
            }
        }

        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), REQUEST_PERMISSIONS)
        } else {
            onPermissionsGranted()
        }
    }

    /**
     * Any single denial in this request shows a toast and ends the call through close.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSIONS) {
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                onPermissionsGranted()
            } else {
                Toast.makeText(this, "需要摄像头和麦克风权限才能进行通话", Toast.LENGTH_SHORT).show()
                close("权限未授予，无法通话")
            }
        }
    }

    /**
     * Host: initRtc, then onCall, which sends setup only when a local stream was created. Callee:
     * continues only when onAccept set pendingAccept, and the flag is cleared before doAccept so a
     * repeated grant does not accept twice.
     */
    private fun onPermissionsGranted() {
        Log.d(TAG, "onPermissionsGranted: isHost=${config.isHost}, pendingAccept=$pendingAccept, state=$state")
        if (config.isHost) {
            // 主叫方：权限授予后，先初始化WebRTC，再发送SETUP
            initRtc {
                // initRtc 完成后，localStream 才可用
                if (localStream != null) {
                    onCall()
                }
            }
        } else if (pendingAccept) {
            // 被邀请方：用户已点接听，权限授予后继续执行接受流程
            pendingAccept = false
            doAccept()
        }
    }

    // ==================== 初始化 ====================

    private fun parseIntent() {
        // Decodes the JSON strings that start() wrote into the intent.
        config = gson.fromJson(intent.getStringExtra(EXTRA_CONFIG), CallConfig::class.java)
        friend = gson.fromJson(intent.getStringExtra(EXTRA_FRIEND), FriendInfo::class.java)
    }

    /**
     * Shared by the fresh start and the restore path; it reads friend, so friend must be assigned
     * first, and it ends by syncing every bar and icon to the current state and flags.
     */
    private fun initViews() {
        remoteVideoView = findViewById(R.id.remoteVideoView)
        localVideoView = findViewById(R.id.localVideoView)
        localVideoContainer = findViewById(R.id.localVideoContainer)

        avatarLayout = findViewById(R.id.avatarLayout)
        ivFriendAvatar = findViewById(R.id.ivFriendAvatar)
        tvFriendName = findViewById(R.id.tvFriendName)
        tvTip = findViewById(R.id.tvTip)
        tvChatTime = findViewById(R.id.tvChatTime)

        invitedBar = findViewById(R.id.invitedBar)
        btnReject = findViewById(R.id.btnReject)
        btnAccept = findViewById(R.id.btnAccept)

        callingBar = findViewById(R.id.callingBar)
        btnCancel = findViewById(R.id.btnCancel)

        videoControlBar = findViewById(R.id.videoControlBar)
        btnMicrophone = findViewById(R.id.btnMicrophone)
        btnSpeaker = findViewById(R.id.btnSpeaker)
        btnCameraToggle = findViewById(R.id.btnCameraToggle)
        btnHangup = findViewById(R.id.btnHangup)
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera)

        audioControlBar = findViewById(R.id.audioControlBar)
        btnAudioMic = findViewById(R.id.btnAudioMic)
        btnAudioHangup = findViewById(R.id.btnAudioHangup)
        btnAudioSpeaker = findViewById(R.id.btnAudioSpeaker)

        btnMinimize = findViewById(R.id.btnMinimize)

        // 设置好友信息
        tvFriendName.text = friend.showNickName
        ImageLoader.loadAvatar(friend.headImage, friend.showNickName, ivFriendAvatar)

        // 设置按钮事件
        btnReject.setOnClickListener { onReject() }
        btnAccept.setOnClickListener { onAccept() }
        btnCancel.setOnClickListener { onCancel() }
        // Video and voice bars call the same handlers, so mic, speaker and hang-up behave
        // identically in both modes.
        btnMicrophone.setOnClickListener { onSwitchMicroPhone() }
        btnSpeaker.setOnClickListener { onSwitchSpeaker() }
        btnCameraToggle.setOnClickListener { onToggleCamera() }
        btnHangup.setOnClickListener { onHandup() }
        btnSwitchCamera.setOnClickListener { onSwitchCamera() }
        btnAudioMic.setOnClickListener { onSwitchMicroPhone() }
        btnAudioHangup.setOnClickListener { onHandup() }
        btnAudioSpeaker.setOnClickListener { onSwitchSpeaker() }
        btnMinimize.setOnClickListener { onMinimize() }

        updateUIForState()
        updateMicrophoneUI()
        updateSpeakerUI()
        updateCameraUI()
    }

    /**
     * Registers this signaling client as the app-wide active one; close() sets that reference back
     * to null.
     */
    private fun initModules() {
        signalingClient = SignalingClient(config)
        signalingClient.onTokenExpired = PrivateTokenExpiredAction
        RtcManager.getInstance().activeSignalingClient = signalingClient
        audioManager = RtcAudioManager(this)
        cameraCapture = CameraCapture(this)

        audioManager.start(isVideoMode())

        // 设置默认扬声器状态（视频默认开启，语音默认关闭）
        isSpeaker = isVideoMode()
        // Camera starts on only for video calls, and voice calls also take the proximity lock
        // here.
        isCameraOn = isVideoMode()
        updateSpeakerUI()

        // 语音模式启动防息屏监听
        if (isVoiceMode()) {
            acquireProximityWakeLock()
        }
    }

    /**
     * From API 33 the receiver is registered as not exported to other apps; the receiver must be
     * registered before any signaling message for this call is broadcast.
     */
    private fun registerReceiver() {
        val filter = IntentFilter(ACTION_RTC_MESSAGE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(rtcMessageReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            // Before API 33 the same is done with the signature permission that only this app holds.
            registerReceiver(rtcMessageReceiver, filter, RtcManager.receiverPermission(this), null)
        }
    }

    /** 广播接收器 */
    private val rtcMessageReceiver = object : BroadcastReceiver() {
        // The JSON is parsed on the receiving thread, and handling is posted to the main handler
        // so onRtcMessage runs on the main thread alongside the state checks.
        override fun onReceive(context: Context?, intent: Intent?) {
            val json = intent?.getStringExtra(EXTRA_RTC_MESSAGE) ?: return
            val msg = gson.fromJson(json, RtcMessage::class.java)
            handler.post { onRtcMessage(msg) }
        }
    }

    // ==================== RTC 初始化 ====================

    /** @param callback WebRTC 初始化完成后的回调 */
    private fun initRtc(callback: () -> Unit) {
        // Builds media before the peer connection: factory and EGL context, renderers, a local
        // stream with a video track (video mode) and an audio track, then WebRtcClient with that
        // stream. The callback runs synchronously at the end, after the heartbeat starts.
        Log.d(TAG, "initRtc...")
        WebRtcClient.initFactory(this)
        eglBase = WebRtcClient.eglBase

        // 初始化视频渲染器
        remoteVideoView.init(eglBase!!.eglBaseContext, null)
        remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        remoteVideoView.setEnableHardwareScaler(true)

        localVideoView.init(eglBase!!.eglBaseContext, null)
        localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        // Always mirrored at start; onSwitchCamera updates the mirror when the facing changes.
        localVideoView.setMirror(true)
        localVideoView.setEnableHardwareScaler(true)
        localVideoView.setZOrderMediaOverlay(true)

        // 创建本地媒体流
        localStream = WebRtcClient.getFactory().createLocalMediaStream("local_stream")

        // 如果是视频模式，创建视频轨道
        if (isVideoMode()) {
            val videoTrack = cameraCapture.createVideoTrack(eglBase!!, isFacing)
            if (videoTrack != null) {
                localStream?.addTrack(videoTrack)
                // 本地预览：在本地视频显示
                videoTrack.addSink(remoteVideoView) // 先添加到远程视频位置
                remoteVideoView.visibility = View.VISIBLE
            }
        }

        // 添加音频轨道
        val audioTrack = cameraCapture.createAudioTrack()
        if (audioTrack != null) {
            localStream?.addTrack(audioTrack)
        }

        // 创建 PeerConnection
        webRtcClient = WebRtcClient(this, config.iceServers, object : WebRtcClient.WebRtcListener {
            // Callbacks that touch state or views are posted to the main handler; onIceCandidate
            // only serialises the candidate and sends it.
            override fun onConnected() {
                handler.post { onWebRtcConnected() }
            }

            override fun onDisconnected() {
                handler.post { onWebRtcDisconnected() }
            }

            override fun onConnectionFailed() {
                handler.post { close("连接失败，通话结束") }
            }

            override fun onIceCandidate(candidate: IceCandidate) {
                val data = mapOf(
                    "sdpMid" to candidate.sdpMid,
                    "sdpMLineIndex" to candidate.sdpMLineIndex,
                    "candidate" to candidate.sdp
                )
                signalingClient.privateCandidate(friend.id, gson.toJson(data), null)
            }

            override fun onRemoteVideoTrack(track: VideoTrack) {
                handler.post {
                    // While floating no view is touched; the track is only handed to
                    // VideoTrackHolder for the restored screen to pick up.
                    if (isFloating) {
                        // 悬浮窗模式：只保存到 VideoTrackHolder，不操作 UI
                        VideoTrackHolder.setRemoteVideoTrack(track)
                        Log.d(TAG, "onRemoteVideoTrack: floating mode, set remote track to VideoTrackHolder")
                    } else {
                        // 本地视频预览改显示到小窗口
                        localStream?.videoTracks?.firstOrNull()?.let { localTrack ->
                            localTrack.removeSink(remoteVideoView)
                            localTrack.addSink(localVideoView)
                            localVideoContainer.visibility = View.VISIBLE
                        }
                        track.addSink(remoteVideoView)
                        if (isVideoMode()) remoteVideoView.visibility = View.VISIBLE
                    }
                }
            }

            override fun onRemoteAudioTrack(track: AudioTrack) {
                // 音频轨道自动播放
            }
        })
        // The local stream is passed in here, so its tracks must be added before this call.
        webRtcClient?.createPeerConnection(localStream)

        Log.d(TAG, "initRtc: DONE, webRtcClient=${webRtcClient != null}, localStream tracks: audio=${localStream?.audioTracks?.size}, video=${localStream?.videoTracks?.size}")
        // 启动心跳
        startHeartBeat()

        // WebRTC 初始化完成后执行回调
        callback()
    }

    // ==================== 状态行为 ====================

    /** 呼叫对方 */
    private fun onCall() {
        // The caller switches to WAITING and rings only after the server accepts setup; an error
        // closes the call with the server's message.
        Log.d(TAG, "onCall: sending SETUP to friend=${friend.id}, mode=${config.mode}")
        signalingClient.privateSetup(friend.id, config.mode, object : SignalingClient.ApiCallback {
            override fun onSuccess(data: Any?) {
                handler.post {
                    // 防止竞态条件：如果状态已经是 CLOSE（对方先发了 handup/cancel），不再覆盖
                    if (state == CallState.CLOSE) {
                        Log.w(TAG, "onCall.onSuccess: IGNORED (state=CLOSE)")
                        return@post
                    }
                    setTip("等待对方接受邀请...")
                    state = CallState.WAITING
                    updateUIForState()
                    audioManager.playCallRingtone(R.raw.call)
                }
            }

            override fun onError(message: String) {
                handler.post { close(message) }
            }
        })
    }

    /** 接听 */
    private fun onAccept() {
        // The ringtone stops right away, but the WebRTC setup and the accept signal are sent later
        // from doAccept via onPermissionsGranted, possibly after the permission dialog returns.
        Log.d(TAG, "onAccept: tryLock, state=$state")
        if (!tryLock()) {
            Log.w(TAG, "onAccept: LOCKED, ignoring")
            return
        }
        audioManager.stopCallRingtone()
        hasLocallyAccepted = true // 标记本地已接受，防止 selfSend RTC_ACCEPT 误关闭弹窗
        pendingAccept = true // 标记等待权限授予后继续接受流程
        checkPermissionsAndInit()
    }

    /** 接受呼叫（含初始化WebRTC）- 权限已在checkPermissionsAndInit中检查 */
    private fun doAccept() {
        // The callee initialises WebRTC first and only then sends accept; the host reacts to that
        // accept in onRTCAccept by creating an offer, which onRTCOffer on this side answers.
        Log.d(TAG, "doAccept: starting initRtc...")
        initRtc {
            signalingClient.privateAccept(friend.id, object : SignalingClient.ApiCallback {
                override fun onSuccess(data: Any?) {
                    Log.d(TAG, "doAccept: privateAccept success")
                }

                override fun onError(message: String) {
                    handler.post { close(message) }
                }
            })
        }
    }

    /** 拒绝呼叫 */
    private fun onReject() {
        // Like onCancel and onHandup, the signal is sent without a callback and the call closes at
        // once, so the local end does not wait for the server.
        if (!tryLock()) return
        signalingClient.privateReject(friend.id, null)
        close("您已拒绝通话")
    }

    /** 取消呼叫 */
    private fun onCancel() {
        if (!tryLock()) return
        signalingClient.privateCancel(friend.id, null)
        close("您已取消呼叫")
    }

    /** 挂断 */
    private fun onHandup() {
        if (!tryLock()) return
        signalingClient.privateHandup(friend.id, null)
        close("您已挂断,通话结束")
    }

    /** 返回/关闭 */
    private fun onNavBack() {
        // Picks the signal from role and state: host waiting sends cancel, callee waiting sends
        // reject, chatting sends hang-up; any other state only closes.
        if (config.isHost && state == CallState.WAITING) {
            // 主叫方且等待中 -> 取消
            Log.d(TAG, "强制终止呼叫")
            signalingClient.privateCancel(friend.id, null)
        } else if (!config.isHost && state == CallState.WAITING) {
            // 被叫方 -> 拒绝
            Log.d(TAG, "强制拒绝接听")
            signalingClient.privateReject(friend.id, null)
        } else if (state == CallState.CHATING) {
            // 通话中 -> 挂断
            signalingClient.privateHandup(friend.id, null)
        }
        close("通话结束")
    }

    /** 切换麦克风 */
    private fun onSwitchMicroPhone() {
        // Only local audio is toggled through cameraCapture; the flag is also stored in a parked
        // session so a restored screen shows the same icon.
        isMicroPhone = !isMicroPhone
        cameraCapture.setMicrophoneEnabled(isMicroPhone)
        updateMicrophoneUI()
        Log.d(TAG, "麦克风: $isMicroPhone")
    }

    /** 切换摄像头 */
    private fun onToggleCamera() {
        // The overlay hides with the camera; PiP exit and restore consult isCameraOn before
        // showing it again.
        isCameraOn = !isCameraOn
        cameraCapture.setVideoEnabled(isCameraOn)
        localVideoContainer.visibility = if (isCameraOn) View.VISIBLE else View.GONE
        updateCameraUI()
        Log.d(TAG, "摄像头: $isCameraOn")
    }

    /** 翻转摄像头 */
    private fun onSwitchCamera() {
        // isFacing changes only when the switch completes, on the main thread, so a failed switch
        // leaves the mirror setting as it was.
        cameraCapture.switchCamera(object : CameraCapture.CameraSwitchHandler {
            override fun onSwitchDone(isFront: Boolean) {
                handler.post {
                    isFacing = isFront
                    localVideoView.setMirror(isFacing) // 更新小窗口镜像状态
                    Log.d(TAG, "摄像头翻转: ${if (isFront) "前置" else "后置"}")
                }
            }

            override fun onSwitchError(error: String) {
                Log.e(TAG, "摄像头翻转失败: $error")
            }
        })
    }

    /** 切换扬声器 */
    private fun onSwitchSpeaker() {
        // The flag flips before the audio manager is told, and both bars read it for their icons.
        isSpeaker = !isSpeaker
        audioManager.setSpeakerOn(isSpeaker)
        updateSpeakerUI()
    }

    /** 最小化 */
    private fun onMinimize() {
        // Both branches finish the activity; a live call then reaches onStop as WAITING or CHATING
        // and is parked there, while a closing call is not.
        Log.d(TAG, "onMinimize: state=$state, chatTime=$chatTime")

        // 如果已经在关闭流程中，不再执行悬浮窗操作
        if (state == CallState.CLOSE) {
            Log.d(TAG, "onMinimize: already closing, skip floating window")
            finish()
            return
        }

        finish()
        Log.d(TAG, "onMinimize: finish current call activity to reveal previous app page")
    }

    /** 摘除所有 VideoSink，释放渲染器资源 */
    private fun detachVideoSinks() {
        // Each removal and release is wrapped on its own, so one exception does not stop the
        // remaining steps.
        localStream?.videoTracks?.firstOrNull()?.let { t ->
            try { t.removeSink(localVideoView) } catch (_: Exception) {}
            try { t.removeSink(remoteVideoView) } catch (_: Exception) {}
        }
        VideoTrackHolder.getRemoteVideoTrack()?.let { t ->
            try { t.removeSink(remoteVideoView) } catch (_: Exception) {}
        }
        // release() 释放渲染器持有的 GL 资源
        try { localVideoView.release() } catch (_: Exception) {}
        try { remoteVideoView.release() } catch (_: Exception) {}
    }

    // ==================== RTC 消息处理 ====================

    private fun onRtcMessage(msg: RtcMessage) {
        // Messages arriving after close, including those during its 1500 ms delay, are dropped
        // here.
        Log.d(TAG, "onRtcMessage: type=${msg.type}, state=$state, webRtcClient=${webRtcClient != null}")
        if (state == CallState.CLOSE) {
            Log.w(TAG, "onRtcMessage: IGNORED (state=CLOSE)")
            return
        }
        when (msg.type) {
            RtcMessageType.RTC_SETUP_VOICE, RtcMessageType.RTC_SETUP_VIDEO -> onRTCSetup(msg)
            RtcMessageType.RTC_ACCEPT -> onRTCAccept(msg)
            RtcMessageType.RTC_REJECT -> onRTCReject(msg)
            RtcMessageType.RTC_CANCEL -> onRTCCancel(msg)
            RtcMessageType.RTC_HANDUP -> onRTCHandup(msg)
            RtcMessageType.RTC_OFFER -> onRTCOffer(msg)
            RtcMessageType.RTC_ANSWER -> onRTCAnswer(msg)
            RtcMessageType.RTC_CANDIDATE -> onRTCCandidate(msg)
            RtcMessageType.RTC_FAILED -> onRTCFailed(msg)
        }
    }

    /**
     * Puts this side into the ringing callee view, the same way onCreate does for a callee.
     */
    private fun onRTCSetup(msg: RtcMessage) {
        Log.d(TAG, "onRTCSetup: setting state=WAITING")
        state = CallState.WAITING
        setTip("邀请您${if (isVideoMode()) "视频" else "语音"}通话...")
        audioManager.playCallRingtone(R.raw.call)
        updateUIForState()
    }

    /**
     * A selfSend accept comes from this user's own account: it is ignored after a local accept and
     * otherwise closes this screen. A peer accept makes this side create the offer.
     */
    private fun onRTCAccept(msg: RtcMessage) {
        Log.d(TAG, "onRTCAccept: selfSend=${msg.selfSend}, hasLocallyAccepted=$hasLocallyAccepted, webRtcClient=${webRtcClient != null}")
        if (msg.selfSend) {
            // 区分远端用 selfSend 回显通知本地已接受：
            // - 如果本地用户确实已主动点接听，忽略此回显，继续等待对方 Offer
            // - 如果本地用户未操作（在其他设备接听），关闭弹窗
            if (hasLocallyAccepted) {
                Log.d(TAG, "onRTCAccept: ignoring selfSend echo of local accept")
                return
            }
            close("已在其他设备接听")
            return
        }
        // 对方接听 -> 创建 Offer，发送给对方等待
        audioManager.stopCallRingtone()
        // Nothing is offered if webRtcClient is null; on success the offer is sent directly from
        // the WebRTC callback, while an error only changes the tip.
        setTip("对方已接听，正在建立连接...")
        webRtcClient?.createOffer(object : WebRtcClient.SdpCallback {
            override fun onSuccess(sdp: SessionDescription) {
                val data = mapOf("type" to sdp.type.canonicalForm(), "sdp" to sdp.description)
                signalingClient.privateOffer(friend.id, gson.toJson(data), null)
            }

            override fun onError(error: String) {
                handler.post { setTip("创建Offer失败: $error") }
            }
        })
    }

    private fun onRTCReject(msg: RtcMessage) {
        // selfSend marks an event made by this user on another device rather than by the peer.
        close(if (msg.selfSend) "已在其他设备拒绝" else "对方已拒绝通话")
    }

    private fun onRTCCancel(msg: RtcMessage) {
        close(if (msg.selfSend) "已在其他设备取消" else "对方已取消呼叫")
    }

    private fun onRTCFailed(msg: RtcMessage) {
        // The server's text becomes the tip when present.
        close(msg.content ?: "通话失败")
    }

    private fun onRTCHandup(msg: RtcMessage) {
        close("对方已挂断,通话结束")
    }

    /**
     * Answers the peer's offer and then flushes candidates that arrived before the remote
     * description was known.
     */
    private fun onRTCOffer(msg: RtcMessage) {
        Log.d(TAG, "onRTCOffer: webRtcClient=${webRtcClient != null}, state=$state")
        msg.content?.let { content ->
            val map = gson.fromJson(content, Map::class.java) as Map<String, Any?>
            // Any type value other than "offer" is treated as ANSWER.
            val type = if (map["type"] == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
            val sdp = SessionDescription(type, map["sdp"] as String)

            webRtcClient?.createAnswer(sdp, object : WebRtcClient.SdpCallback {
                override fun onSuccess(answer: SessionDescription) {
                    Log.d(TAG, "onRTCOffer: answer created successfully, sending...")
                    val data = mapOf("type" to answer.type.canonicalForm(), "sdp" to answer.description)
                    signalingClient.privateAnswer(friend.id, gson.toJson(data), null)
                    // 处理待处理的 candidate
                    handler.post { flushPendingCandidates() }
                }

                override fun onError(error: String) {
                    Log.e(TAG, "onRTCOffer: createAnswer failed: $error")
                    handler.post { setTip("创建Answer失败: $error") }
                }
            })
        }
    }

    /**
     * The type field is not read; the description is always built as ANSWER, and queued candidates
     * are flushed right after it is set.
     */
    private fun onRTCAnswer(msg: RtcMessage) {
        Log.d(TAG, "onRTCAnswer: webRtcClient=${webRtcClient != null}")
        msg.content?.let { content ->
            val map = gson.fromJson(content, Map::class.java) as Map<String, Any?>
            val sdp = SessionDescription(SessionDescription.Type.ANSWER, map["sdp"] as String)
            webRtcClient?.setRemoteDescription(sdp)
            // 处理待处理的 candidate
            flushPendingCandidates()
        }
    }

    /**
     * Gson decodes numbers in an untyped Map as Double, so sdpMLineIndex is cast to Double and
     * converted; an index sent as 1 arrives as 1.0 and becomes 1.
     */
    private fun onRTCCandidate(msg: RtcMessage) {
        Log.d(TAG, "onRTCCandidate: webRtcClient=${webRtcClient != null}, pendingCount=${pendingCandidates.size}")
        msg.content?.let { content ->
            val map = gson.fromJson(content, Map::class.java) as Map<String, Any?>
            val candidate = IceCandidate(
                map["sdpMid"] as String,
                (map["sdpMLineIndex"] as Double).toInt(),
                map["candidate"] as String
            )
            // Every candidate goes through the queue: it is added at once when webRtcClient
            // exists, or held until a later flush from here, onRTCOffer or onRTCAnswer.
            pendingCandidates.add(candidate)
            flushPendingCandidates()
        }
    }

    private fun flushPendingCandidates() {
        // Leaves the queue untouched when there is no client yet; otherwise passes candidates in
        // arrival order and empties the list.
        val client = webRtcClient ?: return
        val iter = pendingCandidates.iterator()
        while (iter.hasNext()) {
            client.addIceCandidate(iter.next())
            iter.remove()
        }
    }

    // ==================== WebRTC 回调 ====================

    private fun onWebRtcConnected() {
        Log.d(TAG, "WebRTC 连接成功, isFloating=$isFloating")
        // Also reached on reconnect after onWebRtcDisconnected, so this moves a WAITING call to
        // CHATING and keeps a chatting one there.
        state = CallState.CHATING
        setTip("")
        // A reconnect within the 15 s window cancels the pending close, and the call time goes on.
        disconnectTimer?.cancel()
        disconnectTimer = null
        // resetChatTime=false makes the first connect count from 0 and a reconnect continue from
        // the current value.
        startChatTimer(resetChatTime = false)
        updateUIForState()

        // 如果悬浮窗模式，更新 VideoTrackHolder 中的视频 track
        if (isFloating) {
            // While floating the views are gone, so the holder is refreshed with the tracks, EGL
            // context and peer connection as they are now.
            val localTrack = localStream?.videoTracks?.firstOrNull()
            val remoteTrack = webRtcClient?.getRemoteVideoTrack()
            val eglContext = eglBase?.eglBaseContext
            VideoTrackHolder.set(remoteTrack, localTrack, eglContext, javaClass.name)
            webRtcClient?.peerConnection?.let { VideoTrackHolder.setPeerConnection(it) }
            Log.d(TAG, "onWebRtcConnected: updated holder while floating - remote=${remoteTrack != null}, local=${localTrack != null}, egl=${eglContext != null}")
        }
    }

    /**
     * Each disconnect replaces the pending timer, so the 15 s countdown restarts from the latest
     * drop; if onWebRtcConnected does not cancel it within 15000 ms, close runs on the main
     * handler.
     */
    private fun onWebRtcDisconnected() {
        Log.d(TAG, "WebRTC 网络断开")
        setTip("当前通话质量不佳")
        disconnectTimer?.cancel()
        disconnectTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    handler.post { close("网络异常，通话结束") }
                }
            }, 15000)
        }
    }

    // ==================== 悬浮窗服务 ====================

    /** 启动通话悬浮窗服务 */
    private fun startFloatingService() {
        // The extras capture mode, elapsed seconds, camera and mic flags, and whether the call is
        // still ringing, at the moment the service starts.
        val intent = Intent(this, FloatingCallService::class.java).apply {
            putExtra("call_mode", config.mode)
            putExtra("chat_time", chatTime)
            putExtra("activity_class", javaClass.name)
            putExtra("is_camera_on", isCameraOn)
            putExtra("is_mic_on", isMicroPhone)
            putExtra("is_waiting", state == CallState.WAITING)
        }
        startService(intent)
        Log.d(TAG, "startFloatingService: started FloatingCallService for private call, mode=${config.mode}")
    }

    /** 进入画中画模式（Android 8.0+），低版本退化为启动服务+广播+前台切换 */
    @Suppress("DEPRECATION")
    private fun enterPipMode() {
        // 9:16 is a portrait aspect ratio. Below API 26 it falls back to the floating service plus
        // the minimised broadcast, then opens this app's launcher activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(9, 16))
                .build()
            enterPictureInPictureMode(params)
            Log.d(TAG, "enterPipMode OK")
        } else {
            // 低版本：启动服务+广播+切换到应用启动页
            startFloatingService()
            sendMinimizedBroadcast()
            packageManager.getLaunchIntentForPackage(packageName)?.let { launchIntent ->
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(launchIntent)
            }
        }
    }

    /** 关闭悬浮窗 */
    private fun dismissFloatingService() {
        // The dismiss broadcast is limited to this package and the service is stopped; errors are
        // only logged so onResume and close carry on.
        try {
            val dismissIntent = Intent("com.jalvevan.rtc.FLOAT_DISMISS")
            dismissIntent.setPackage(packageName)
            sendBroadcast(dismissIntent)
            stopService(Intent(this, FloatingCallService::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "dismissFloatingService error: ${e.message}")
        }
    }

    /**
     * Limited to this package; carries the mode and the seconds elapsed so far.
     */
    private fun sendMinimizedBroadcast() {
        val intent = Intent("com.jalvevan.rtc.ACTION_CALL_MINIMIZED").apply {
            putExtra("mode", config.mode)
            putExtra("chatTime", chatTime)
            setPackage(packageName)
        }
        sendBroadcast(intent)
    }

    /** 关闭通话 */
    private fun close(tip: String) {
        // A second call returns at once, so a remote hang-up racing a local button produces only
        // one end sequence.
        Log.d(TAG, "close: tip=$tip, currentState=$state")
        if (state == CallState.CLOSE) {
            Log.w(TAG, "close: already CLOSE, ignoring")
            return
        }
        // State becomes CLOSE immediately, which stops onRtcMessage and onCall's success from
        // acting, while media teardown waits 1500 ms with the tip still on screen.
        state = CallState.CLOSE
        // Cleared so the app no longer routes signaling to this ending call; also drops any parked
        // session and the floating window of this call.
        RtcManager.getInstance().activeSignalingClient = null
        setTip(tip)
        dismissFloatingService()
        VideoTrackHolder.clearSavedSession()
        audioManager.stopCallRingtone()
        audioManager.playHandupSound(R.raw.handup)

        // 停止所有定时器
        chatTimer?.cancel()
        heartbeatTimer?.cancel()
        disconnectTimer?.cancel()

        // 延迟关闭
        handler.postDelayed({
            // Release order: camera, peer connection, both renderers, shared factory, audio,
            // signaling client; then wake locks, the end broadcast and finish.
            cameraCapture.release()
            webRtcClient?.close()
            try { localVideoView.release() } catch (_: Exception) {}
            try { remoteVideoView.release() } catch (_: Exception) {}

            eglBase = null
            WebRtcClient.releaseFactory()
            audioManager.stop()
            signalingClient.destroy()

            // 释放电源
            if (wakeLock?.isHeld == true) wakeLock?.release()
            // isHeld is checked first so only a lock actually held is released.
            if (proximityWakeLock?.isHeld == true) proximityWakeLock?.release()

            // 广播通话结束
            val endIntent = Intent(ACTION_CALL_ENDED).apply {
                putExtra("mode", config.mode)
                putExtra("chatTime", chatTime)
                putExtra("friendId", friend.id)
            }
            sendBroadcast(endIntent)

            finish()
        }, 1500)
    }

    /**
     * Unregister errors are swallowed; the proximity lock is released here because a restored
     * screen takes its own lock.
     */
    private fun cleanup() {
        try { unregisterReceiver(rtcMessageReceiver) } catch (_: Exception) {}
        // A call handed to the floating window takes a new lock when it is restored.
        if (proximityWakeLock?.isHeld == true) proximityWakeLock?.release()
    }

    // ==================== 定时器 ====================

    private fun startChatTimer(resetChatTime: Boolean = true) {
        // Any running clock is cancelled first so only one ticks. The first tick comes after 1000
        // ms, then every 1000 ms; chatTime is incremented on the timer thread and the label update
        // is posted to the main thread.
        chatTimer?.cancel()
        if (resetChatTime) {
            chatTime = 0
        }
        chatTimer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    chatTime++
                    handler.post { updateChatTimeUI() }
                }
            }, 1000, 1000)
        }
    }

    /**
     * First heartbeat after 15 s, then every 15 s, sent from the timer thread; it is restarted on
     * restore because onStop cancels it.
     */
    private fun startHeartBeat() {
        heartbeatTimer?.cancel()
        heartbeatTimer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    signalingClient.privateHeartbeat(friend.id, null)
                }
            }, 15000, 15000)
        }
    }

    // ==================== UI 更新 ====================

    private fun updateUIForState() {
        // Posted, so it reads state when it runs rather than when called. Every bar is hidden
        // first, then at most one is shown: video or voice controls while chatting, the cancel bar
        // for a waiting host, accept/reject for a waiting callee. The avatar hides only in a
        // chatting video call.
        handler.post {
            val isChating = state == CallState.CHATING
            val isWaiting = state == CallState.WAITING

            // 头像层
            avatarLayout.visibility = if (isChating && !isVoiceMode()) View.GONE else View.VISIBLE

            // 最小化按钮
            btnMinimize.visibility = View.VISIBLE

            // 被邀请/呼叫操作栏
            invitedBar.visibility = View.GONE
            callingBar.visibility = View.GONE
            videoControlBar.visibility = View.GONE
            audioControlBar.visibility = View.GONE

            if (isChating && isVideoMode()) {
                videoControlBar.visibility = View.VISIBLE
                tvChatTime.visibility = View.VISIBLE
            } else if (isChating && isVoiceMode()) {
                audioControlBar.visibility = View.VISIBLE
                tvChatTime.visibility = View.VISIBLE
            } else if (isWaiting && config.isHost) {
                callingBar.visibility = View.VISIBLE
                tvChatTime.visibility = View.GONE
            } else if (isWaiting && !config.isHost) {
                invitedBar.visibility = View.VISIBLE
                tvChatTime.visibility = View.GONE
            } else {
                tvChatTime.visibility = View.GONE
            }
        }
    }

    /**
     * Posted to the main handler so timer and WebRTC threads may call it; an empty text hides the
     * tip, which onWebRtcConnected uses to clear it.
     */
    fun setTip(tip: String) {
        handler.post {
            if (tip.isEmpty()) {
                tvTip.visibility = View.GONE
            } else {
                tvTip.text = tip
                tvTip.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Example: 125 s gives min 2 and sec 5, shown as 02:05; past 99 minutes the minute field grows
     * beyond two digits, so 6000 s shows 100:00.
     */
    private fun updateChatTimeUI() {
        val min = chatTime / 60
        val sec = chatTime % 60
        tvChatTime.text = String.format("%02d:%02d", min, sec)
    }

    /**
     * Both bars share one mic icon, so they always show the same state.
     */
    private fun updateMicrophoneUI() {
        val iconRes = if (isMicroPhone) R.drawable.ic_mic_on else R.drawable.ic_mic_off
        btnMicrophone.setImageResource(iconRes)
        btnAudioMic.setImageResource(iconRes)
    }

    private fun updateSpeakerUI() {
        val iconRes = if (isSpeaker) R.drawable.ic_speaker_on else R.drawable.ic_speaker_off
        btnSpeaker.setImageResource(iconRes)
        btnAudioSpeaker.setImageResource(iconRes)
    }

    /**
     * Only the video bar has a camera toggle, so only its icon changes.
     */
    private fun updateCameraUI() {
        val iconRes = if (isCameraOn) R.drawable.ic_camera_on else R.drawable.ic_camera_off
        btnCameraToggle.setImageResource(iconRes)
    }

    /**
     * Exact string comparison: a mode that is neither "video" nor "voice" makes both checks false,
     * and then no control bar appears while chatting.
     */
    fun isVideoMode(): Boolean = config.mode == "video"
    private fun isVoiceMode(): Boolean = config.mode == "voice"

    // ==================== 防息屏 ====================

    private fun acquireProximityWakeLock() {
        // PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while the proximity sensor is
        // covered; it is acquired without a timeout and released by close or cleanup.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "jalvevan:rtc_proximity")
            ?.also { it.acquire() }
    }
}
