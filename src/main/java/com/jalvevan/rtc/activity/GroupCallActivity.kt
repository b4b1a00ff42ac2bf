/*
 * Runs one device's side of a group audio and video call. It reads the call setup from the
 * launching intent, or takes over a session parked in VideoTrackHolder, and asks for microphone
 * and camera permission. It then builds a local media stream and one WebRtcClient per remote
 * member, and moves the call through WAITING, CHATING and CLOSE. Signaling arrives as broadcasts,
 * is posted to the main-thread handler and is routed by message type to handlers that add or drop
 * peers, grid cells and member entries. Leaving the screen while a call is live saves every live
 * object and shows a floating service; close() tears everything down and finishes.
 */
package com.jalvevan.rtc.activity

import android.Manifest
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import com.jalvevan.rtc.model.GroupUserInfo
import com.jalvevan.rtc.model.RtcMessage
import com.jalvevan.rtc.model.RtcMessageType
import com.jalvevan.rtc.service.FloatingCallService
import com.jalvevan.rtc.service.VideoTrackHolder
import com.jalvevan.rtc.signaling.SignalingClient
import com.jalvevan.rtc.util.ImageLoader
import com.jalvevan.rtc.webrtc.CameraCapture
import com.jalvevan.rtc.webrtc.WebRtcClient
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import java.util.Timer
import java.util.TimerTask

/**
 * Callbacks from receivers, timers and the signaling client post to handler before they change UI
 * or call state, so those fields are read and written on the main thread.
 */
class GroupCallActivity : AppCompatActivity() {

    // ========== 组件 ==========
    private lateinit var topBar: LinearLayout
    /**
     * expandedBar and collapsedBar are two forms of the same control panel;
     * updateBottomBarVisibility shows at most one of them, picked by isBarExpanded.
     */
    private lateinit var expandedBar: LinearLayout
    private lateinit var collapsedBar: LinearLayout
    private lateinit var btnMinimize: ImageView
    private lateinit var btnTopInvite: TextView
    private lateinit var btnMicrophone: ImageView
    private lateinit var btnSpeaker: ImageView
    private lateinit var btnCamera: ImageView
    private lateinit var btnQuit: ImageView
    private lateinit var btnCollapse: ImageView
    private lateinit var btnCancel: ImageView
    /**
     * The collapsed-bar buttons call the same handlers as the expanded ones, and the update*UI
     * methods set both icons, so the two bars stay in step.
     */
    private lateinit var btnMicCollapsed: ImageView
    private lateinit var btnSpeakerCollapsed: ImageView
    private lateinit var btnCameraCollapsed: ImageView
    private lateinit var btnQuitCollapsed: ImageView
    private lateinit var btnExpand: ImageView
    private lateinit var tvMicLabel: TextView
    private lateinit var tvSpeakerLabel: TextView
    private lateinit var tvCameraLabel: TextView
    /**
     * Accept and reject controls, shown only on a device that is not the host while the call is
     * WAITING.
     */
    private lateinit var waitingBar: LinearLayout
    private lateinit var btnReject: ImageView
    private lateinit var btnAccept: ImageView

    // 视频网格
    private lateinit var videoContainer: FrameLayout
    /**
     * Null until initRtc or restoreFromFloating builds it, and null again after close releases it,
     * so every use goes through a safe call.
     */
    private var videoGridManager: VideoGridManager? = null

    // 操作按钮面板展开状态
    private var isBarExpanded: Boolean = true

    // 音/视频控制
    private var isMicroPhone: Boolean = true
    private var isSpeaker: Boolean = true
    /**
     * Camera starts off: initRtc still creates the video track but disables it and pauses capture
     * until the user switches it on.
     */
    private var isCamera: Boolean = false
    /**
     * Passed to createVideoTrack when initRtc builds the local video track, and saved and restored
     * with the session.
     */
    private var isFacing: Boolean = true // true=前置, false=后置

    // ========== 数据 ==========
    private lateinit var config: CallConfig
    /**
     * Shared for intent extras, saved-session JSON and signaling payloads; when it parses into a
     * raw Map, JSON numbers come back as Double, which onRTCCandidate depends on.
     */
    private val gson = Gson()
    /**
     * Read as 0 when the intent extra is absent; it is sent with every signaling call and compared
     * with the saved group id in onCreate.
     */
    private var groupId: Long = 0
    /**
     * populateCallBox uses it to pick the large avatar and to leave that member out of the
     * small-avatar row.
     */
    private var inviterId: Long = 0
    /**
     * Member list, this device included. Entries are added on invite or join and removed on quit,
     * reject, failure or a lost connection; a change of device flags replaces the entry with a new
     * GroupUserInfo.
     */
    private var userInfos: MutableList<GroupUserInfo> = mutableListOf()
    /**
     * True when this device joins a call already under way instead of answering a ring; then
     * initUserConnections sends no offers to the members listed at start.
     */
    private var isJoining: Boolean = false
    /**
     * Copied from isJoining in onJoin and cleared when groupJoin succeeds; while it is set,
     * onRTCJoin builds a peer for a newcomer but sends it no offer.
     */
    private var isJoiningBootstrap: Boolean = false
    private var leaderId: Long = 0
    private var isLeaderMode: Boolean = false
    /**
     * Set by onAccept so that the permission flow ends in doAccept; onPermissionsGranted clears it
     * before accepting, so one tap accepts once.
     */
    private var pendingAccept: Boolean = false

    // 通话状态
    var state: CallState = CallState.INIT

    // ========== 模块 ==========
    private lateinit var signalingClient: SignalingClient
    private lateinit var audioManager: RtcAudioManager
    private lateinit var cameraCapture: CameraCapture
    private lateinit var callBox: LinearLayout
    private lateinit var ivInviterAvatar: ImageView
    private lateinit var tvInviterName: TextView
    private lateinit var userListLayout: LinearLayout
    private lateinit var tvChatTime: TextView
    /**
     * Shared EGL context for video rendering, taken from WebRtcClient in initRtc or from the saved
     * session, and cleared in close.
     */
    private var eglBase: EglBase? = null

    // 多路 WebRtcClient: key = userId
    private val peerConnections = mutableMapOf<Long, WebRtcClient>()

    // WebRTC
    private var localStream: MediaStream? = null

    // ========== 状态 ==========
    private var chatTime: Int = 0
    /**
     * Guard for the reject and cancel taps; see tryLock.
     */
    private var isLock: Boolean = false
    /**
     * Main-looper handler; all delayed steps here (track enabling, message replay, teardown, lock
     * release) are scheduled on it.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null while the call clock runs; startChatTime checks it so that a second timer is never
     * started.
     */
    private var chatTimer: Timer? = null
    /**
     * Non-null while heartbeats are scheduled; ensureActiveCallLoops and onRTCAccept start one
     * only when this is null.
     */
    private var heartbeatTimer: Timer? = null

    // 从悬浮球恢复标志
    private var isFloating: Boolean = false
    /**
     * Mirrors the system picture-in-picture mode; while it is true, onResume leaves the floating
     * service alone and onStop does not park the session.
     */
    private var isInPipMode: Boolean = false
    /**
     * True from restoreFromFloating until the first onResume in CHATING; while set, onDestroy does
     * not quit the call.
     */
    private var isRestoring: Boolean = false

    companion object {
        private const val TAG = "GroupCallActivity"
        /**
         * Extras written by start() and read back by parseIntent; EXTRA_CONFIG being present is
         * also what onCreate checks for a new call.
         */
        const val EXTRA_CONFIG = "call_config"
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_INVITER_ID = "inviter_id"
        const val EXTRA_USER_INFOS = "user_infos"
        const val EXTRA_IS_JOINING = "is_joining"
        const val EXTRA_RTC_MESSAGE = "rtc_message"
        /**
         * Action of the broadcasts rtcMessageReceiver listens for; each carries one RtcMessage as
         * JSON under EXTRA_RTC_MESSAGE.
         */
        const val ACTION_RTC_MESSAGE = "com.jalvevan.rtc.ACTION_RTC_GROUP_MESSAGE"
        /**
         * Broadcast from close after teardown, carrying groupId and the final chatTime.
         */
        const val ACTION_CALL_ENDED = "com.jalvevan.rtc.ACTION_GROUP_CALL_ENDED"
        const val ACTION_INVITE_MEMBER = "com.jalvevan.rtc.ACTION_INVITE_MEMBER"
        const val EXTRA_EXISTING_USER_IDS = "existing_user_ids"
        const val EXTRA_GROUP_ID_FOR_INVITE = "invite_group_id"
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSIONS = 1002

        /**
         * Config and member list travel as JSON strings and are parsed back by parseIntent.
         * FLAG_ACTIVITY_NEW_TASK lets this be called with a context that is not an Activity, such
         * as a service or receiver. isJoining selects the join path in onCreate.
         */
        fun start(context: Context, config: CallConfig, groupId: Long, inviterId: Long, userInfos: List<GroupUserInfo>, isJoining: Boolean = false) {
            val gson = Gson()
            val intent = Intent(context, GroupCallActivity::class.java)
            intent.putExtra(EXTRA_CONFIG, gson.toJson(config))
            intent.putExtra(EXTRA_GROUP_ID, groupId)
            intent.putExtra(EXTRA_INVITER_ID, inviterId)
            intent.putExtra(EXTRA_USER_INFOS, gson.toJson(userInfos))
            intent.putExtra(EXTRA_IS_JOINING, isJoining)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    // RTC 消息广播接收
    private val rtcMessageReceiver = object : BroadcastReceiver() {
        // Parses the message here, then defers handling to the handler, so onRtcMessage runs as
        // its own main-thread message; broadcasts that arrive while the activity is finishing are
        // dropped.
        override fun onReceive(context: Context, intent: Intent?) {
            if (isFinishing || intent == null) return
            val json = intent.getStringExtra(EXTRA_RTC_MESSAGE) ?: return
            val msg = gson.fromJson(json, RtcMessage::class.java)
            handler.post { onRtcMessage(msg) }
        }
    }

    // 邀请成员结果广播接收
    private val inviteResultReceiver = object : BroadcastReceiver() {
        // Expects the chosen members as a JSON array under new_user_infos, the same input
        // doInviteMembers takes from the dialog; a missing extra is ignored.
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return
            val newUserInfosJson = intent.getStringExtra("new_user_infos") ?: return
            handler.post { doInviteMembers(newUserInfosJson) }
        }
    }

    // ========== 生命周期 ==========
    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps the screen on and lets the call show over the lock screen and wake the display, so
        // a ring that arrives while the device is locked is visible.
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        setContentView(R.layout.activity_group_call)
        window.statusBarColor = android.graphics.Color.parseColor("#1A1A1E")
        window.navigationBarColor = android.graphics.Color.parseColor("#1A1A1E")

        // 检查是否从悬浮球恢复
        if (VideoTrackHolder.hasSavedSession() && VideoTrackHolder.isGroupSession()) {
            // A parked group session is resumed unless the intent brings call data for a different
            // group id.
            val savedGroupId = VideoTrackHolder.getSavedGroupId()
            val intentGroupId = intent.getLongExtra(EXTRA_GROUP_ID, 0)
            val hasNewCallData = intent.hasExtra(EXTRA_CONFIG)
            // 如果是不同的群通话（groupId 不匹配），说明是新的独立通话，清除旧会话
            if (hasNewCallData && savedGroupId != intentGroupId) {
                Log.d(TAG, "onCreate: different group (saved=$savedGroupId, new=$intentGroupId), clearing old session")
                VideoTrackHolder.clearGroupSession()
                // fall through to normal init
            } else {
                // Covers both a plain relaunch with no config extra and a fresh launch for the
                // same group; either way the saved objects are reused instead of parsing the
                // intent.
                Log.d(TAG, "onCreate: restoring from floating (hasNewCallData=$hasNewCallData, savedGroup=$savedGroupId, newGroup=$intentGroupId)")
                restoreFromFloating()
                // Returning here skips parseIntent, initViews, initModules and registerReceiver,
                // because restoreFromFloating runs its own versions of them.
                return
            }
        }

        // Order matters: config must be parsed before initViews (populateCallBox and
        // updateUIForState read it) and before initModules (SignalingClient is built from it).
        parseIntent()
        initViews()
        initModules()
        registerReceiver()

        // Host: permission, then initRtc, then onSetup. Joiner: permission, then initRtc, then
        // onJoin. Invitee: rings in WAITING now; its permission check only asks early, and media
        // is built only after Accept.
        if (config.isHost) {
            checkPermissionsAndInit()
        } else if (isJoining) {
            checkPermissionsAndInit()
        } else {
            state = CallState.WAITING
            audioManager.playCallRingtone(R.raw.call)
            updateUIForState()
            checkPermissionsAndInit()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: isFloating=$isFloating, isInPipMode=$isInPipMode, isRestoring=$isRestoring")
        // Any return to the foreground other than entering PiP means the floating service is no
        // longer needed.
        if (!isInPipMode) {
            isFloating = false
            dismissFloatingService()
        }
        // 从悬浮球恢复后，恢复本地视频采集（paused 状态）
        if (isRestoring && state == CallState.CHATING) {
            // Cleared here, so a later onResume takes the from-background branch instead.
            isRestoring = false
            // Capture resumes at once, and the first local video track is enabled 100 ms later on
            // the handler.
            if (isCamera) {
                cameraCapture.resumeCapture()
                // 延迟启用轨道
                handler.postDelayed({
                    localStream?.videoTracks?.firstOrNull()?.setEnabled(true)
                    Log.d(TAG, "onResume: resumed local video capture and enabled track")
                }, 100)
            }
        } else if (!isRestoring && state == CallState.CHATING && isCamera) {
            // 从后台回来，重新启用视频轨道
            cameraCapture.resumeCapture()
            handler.postDelayed({
                localStream?.videoTracks?.firstOrNull()?.setEnabled(true)
                Log.d(TAG, "onResume: resumed local video from background")
            }, 100)
        }
        // 恢复心跳和通话时长定时器
        if (!isInPipMode && state == CallState.CHATING) {
            // Restarts the timers that onStop cancelled; ensureActiveCallLoops starts the clock
            // with startChatTime(false), so the carried-over count continues instead of resetting
            // to zero.
            ensureActiveCallLoops()
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop: isFloating=$isFloating, isInPipMode=$isInPipMode, state=$state")
        // PiP keeps the activity on screen and an already parked session must not be saved again,
        // so both skip this block; only a live call in WAITING or CHATING is parked.
        if (!isInPipMode && !isFloating) {
            if (state == CallState.CHATING || state == CallState.WAITING) {
                if (state == CallState.CHATING && isCamera) {
                    // Only in CHATING with the camera on: the track is disabled before capture
                    // pauses, and onResume reverses the two steps.
                    localStream?.videoTracks?.firstOrNull()?.setEnabled(false)
                    cameraCapture.pauseCapture()
                    Log.d(TAG, "onStop: paused local video capture and disabled track (CHATING state)")
                }
                // 取消定时器，通话时间随会话一起保存
                chatTimer?.cancel()
                chatTimer = null
                heartbeatTimer?.cancel()
                heartbeatTimer = null
                Log.d(TAG, "onStop: cancelled timers, chatTime=$chatTime")
                // 将最新的远端轨道写入持久缓存
                VideoTrackHolder.saveGroupRemoteTracks(collectCurrentRemoteTracks())
                // Saved state code: WAITING becomes 1, CHATING becomes 2, anything else 0;
                // resolveRestoredGroupCallState reads it back.
                val callState = when (state) {
                    CallState.WAITING -> 1
                    CallState.CHATING -> 2
                    else -> 0
                }
                val configJson = gson.toJson(config)
                val userInfosJson = gson.toJson(userInfos)
                // Hands the live signaling client, camera, stream, EGL context, audio manager and
                // peer map to VideoTrackHolder, so restoreFromFloating in a new instance can take
                // them over together with the flags.
                VideoTrackHolder.saveGroupSession(
                    configJson = configJson,
                    state = callState, chatTime = chatTime,
                    groupId = groupId, inviterId = inviterId,
                    userInfosJson = userInfosJson, isJoining = isJoining,
                    signalingClient = signalingClient, cameraCapture = cameraCapture,
                    localStream = localStream, eglBase = eglBase,
                    audioManager = audioManager, peerConnections = peerConnections,
                    isSpeaker = isSpeaker, isMicroPhone = isMicroPhone,
                    isCameraOn = isCamera, isFacing = isFacing
                )
                // Setting isFloating before onDestroy runs keeps onDestroy from quitting; this is
                // how finishing the activity (see onMinimize) leaves a live call running.
                isFloating = true
                startFloatingService()
                sendMinimizedBroadcast()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a live call that was not parked or just restored is quit here. close sets CLOSE
        // first, so a call already closing skips this block.
        if ((state == CallState.CHATING || state == CallState.WAITING) && !isFloating && !isRestoring) {
            // 离开群聊
            signalingClient.groupQuit(groupId, null)
            close("通话已结束")
        }
        // Receivers are unregistered on every destroy, including after the restore path, which
        // registers them as well.
        cleanup()
    }

    override fun onBackPressed() {
        // 关闭中直接结束，否则最小化
        if (state == CallState.CLOSE) {
            finish()
        } else {
            // onMinimize finishes too, but for a live call the following onStop parks the session
            // first.
            onMinimize()
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Stored before anything else, so onResume and onStop see the new mode.
        isInPipMode = isInPictureInPictureMode
        Log.d(TAG, "onPictureInPictureModeChanged: $isInPictureInPictureMode")
        if (isInPictureInPictureMode) {
            // 进入 PIP 模式：隐藏不需要的 UI，仅保留视频网格
            expandedBar.visibility = View.GONE
            collapsedBar.visibility = View.GONE
            waitingBar.visibility = View.GONE
            callBox.visibility = View.GONE
            topBar.visibility = View.GONE
            sendMinimizedBroadcast()
        } else {
            // 退出 PIP 模式：恢复 UI
            isFloating = false
            // Leaving PiP clears isFloating, and updateUIForState re-decides which bars show for
            // the current state.
            topBar.visibility = View.VISIBLE
            updateUIForState()
        }
    }

    // ========== 权限检查 ==========
    private fun checkPermissionsAndInit() {
        // Collects only the permissions not yet granted. With none missing it continues at once;
        // otherwise onRequestPermissionsResult continues after the system dialog.
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), REQUEST_PERMISSIONS)
        } else {
            onPermissionsGranted()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSIONS) {
            // Both permissions are required: denying either ends the call through close, which
            // also plays the hang-up sound and finishes after its delay.
            val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (!allGranted) {
                Toast.makeText(this, "需要摄像头和麦克风权限才能进行通话", Toast.LENGTH_SHORT).show()
                close("权限未授予，无法通话")
                return
            }
            onPermissionsGranted()
        }
    }

    /**
     * Same three-way split as onCreate. For an invitee who has not tapped Accept, pendingAccept is
     * false and nothing happens; the first pass after onAccept goes on to doAccept.
     */
    private fun onPermissionsGranted() {
        if (config.isHost) {
            initRtc { onSetup() }
        } else if (isJoining) {
            initRtc { onJoin() }
        } else if (pendingAccept) {
            pendingAccept = false
            doAccept()
        }
    }

    // ========== 恢复通话界面 ==========
    private fun restoreFromFloating() {
        Log.d(TAG, "restoreFromFloating: restoring group session")
        isFloating = false
        // Stays true until onResume, so this instance's onDestroy does not quit while the
        // handed-over objects are being adopted.
        isRestoring = true

        // ========== 1. 恢复基础数据 ==========
        config = gson.fromJson(VideoTrackHolder.getSavedConfigJson(), CallConfig::class.java)
        // All saved values are read into fields before clearGroupSession below wipes the holder.
        chatTime = VideoTrackHolder.getSavedChatTime()
        groupId = VideoTrackHolder.getSavedGroupId()
        inviterId = VideoTrackHolder.getSavedInviterId()
        // A missing member list becomes an empty one, so every later loop over userInfos simply
        // does nothing.
        val userInfosJson = VideoTrackHolder.getSavedUserInfosJson() ?: "[]"
        val type = object : TypeToken<List<GroupUserInfo>>() {}.type
        userInfos = gson.fromJson<List<GroupUserInfo>>(userInfosJson, type).toMutableList()
        isJoining = VideoTrackHolder.getSavedIsJoining()
        // Uses onStop's codes: 1 for WAITING, 2 for CHATING.
        val savedState = VideoTrackHolder.getSavedCallState()

        // ========== 2. 恢复 WebRTC/设备对象 ==========
        signalingClient = VideoTrackHolder.getSavedSignalingClient() as SignalingClient
        // The signaling client and camera are cast without a safe cast, while the stream, EGL
        // context, audio manager and peers may each come back null.
        cameraCapture = VideoTrackHolder.getSavedCameraCapture() as CameraCapture
        localStream = VideoTrackHolder.getSavedLocalStream() as? MediaStream
        eglBase = VideoTrackHolder.getSavedEglBase() as? EglBase
        val savedAudioManager = VideoTrackHolder.getSavedAudioManager() as? RtcAudioManager
        isSpeaker = VideoTrackHolder.getSavedIsSpeaker()
        isMicroPhone = VideoTrackHolder.getSavedIsMicroPhone()
        isCamera = VideoTrackHolder.getSavedIsCameraOn()
        isFacing = VideoTrackHolder.getSavedIsFacing()
        // Peer map as stored by onStop, or null if none was saved, in which case step 4 is
        // skipped.
        @Suppress("UNCHECKED_CAST")
        val savedPeers = VideoTrackHolder.getSavedPeerConnections() as? MutableMap<Long, WebRtcClient>

        // 恢复通话状态：chatTime > 0 或有已连接的 peer 时视为通话中
        state = resolveRestoredGroupCallState(savedState, chatTime, savedPeers)
        // Snapshot put back into chatTime in step 5, just before the loops restart.
        val restoredChatTime = chatTime

        // 取出悬浮期间缓存的信令消息
        val pendingMessages = VideoTrackHolder.drainPendingGroupMessages()
        Log.d(TAG, "restoreFromFloating: drained ${pendingMessages.size} pending messages")

        // From here the session lives only in this activity; a later onStop saves it again.
        VideoTrackHolder.clearGroupSession()

        // ========== 3. 初始化 UI ==========
        initViews()

        // 使用已保存的 AudioManager，否则重新初始化模块
        if (savedAudioManager != null) {
            // The saved audio manager is reused; initModules runs only when none was saved.
            audioManager = savedAudioManager
        } else {
            initModules()
        }
        registerReceiver()

        // 恢复视频网格（bind 本地视频参数）
        eglBase?.let { eb ->
            // 清理之前的 VideoGridManager
            videoGridManager?.let { vgm ->
                Log.d(TAG, "restoreFromFloating: cleaning up old VideoGridManager")
                // Removes every cell of a grid left from an earlier pass, so ids are not shown
                // twice.
                for (id in vgm.getAllCellIds()) {
                    vgm.removeVideo(id)
                }
            }
            // The grid needs the EGL context, so with no saved eglBase no grid is built and every
            // later videoGridManager call is skipped.
            videoGridManager = VideoGridManager(this, videoContainer, eb)
            videoContainer.visibility = View.VISIBLE

            // Falls back to a fixed label when the own entry is missing; the local cell gets the
            // stream's first video track only when the camera was on, otherwise null.
            val myInfo = userInfos.find { it.id == config.userId }
            val myName = myInfo?.nickName ?: "我"
            videoGridManager?.addLocalVideo(config.userId, myName, myInfo?.headImage,
                if (isCamera) localStream?.videoTracks?.firstOrNull() else null)
            // Leader mode in the grid collapses the control panel, and leaving it expands the
            // panel again.
            videoGridManager?.setLeaderModeChangedListener { isLeaderMode ->
                toggleBarExpanded(!isLeaderMode)
            }
        }

        // ========== 4. 恢复 WebRtcClient peer ==========
        if (savedPeers != null) {
            // Saved peers replace whatever this instance held.
            peerConnections.clear()
            peerConnections.putAll(savedPeers)

            // 检查恢复后 peer 的连接状态，清理已断开或状态未知的 peer
            val disconnectedIds = mutableListOf<Long>()
            // A peer counts as dead if it has no PeerConnection or its ICE state is DISCONNECTED,
            // FAILED or CLOSED; dead peers are closed and their members dropped from the list too.
            for ((userId, peerClient) in peerConnections) {
                val pc = peerClient.getPeerConnection()
                val iceState = pc?.iceConnectionState()
                Log.d(TAG, "restoreFromFloating: peer $userId iceState=$iceState")
                if (iceState == null
                    || iceState == PeerConnection.IceConnectionState.DISCONNECTED
                    || iceState == PeerConnection.IceConnectionState.FAILED
                    || iceState == PeerConnection.IceConnectionState.CLOSED) {
                    disconnectedIds.add(userId)
                }
            }
            for (userId in disconnectedIds) {
                Log.d(TAG, "restoreFromFloating: removing disconnected peer $userId")
                peerConnections[userId]?.close()
                peerConnections.remove(userId)
                userInfos.removeAll { it.id == userId }
            }

            // 清理不在 userInfos 中的 orphan peer
            val activeUserIds = userInfos.map { it.id }.toSet()
            // This device's own id is exempt; any other peer with no member entry is closed.
            // Example: peers {5, 8}, members {me, 5}: peer 8 is closed and peer 5 is kept.
            val orphanIds = peerConnections.keys.filter { it != config.userId && !activeUserIds.contains(it) }
            for (userId in orphanIds) {
                Log.d(TAG, "restoreFromFloating: removing orphan peer $userId (no matching userInfo)")
                peerConnections[userId]?.close()
                peerConnections.remove(userId)
            }

            if (peerConnections.isEmpty() && state == CallState.CHATING) {
                // 不在此处关闭通话，等待后续 RTC 同步补建连接
                Log.d(TAG, "restoreFromFloating: no active peers restored yet, waiting for subsequent RTC sync instead of closing locally")
            }

            // Each kept peer gets a cell and a new listener bound to this instance's handler and
            // grid, replacing the one set up by the earlier activity.
            for ((userId, peerClient) in peerConnections) {
                val userInfo = userInfos.find { it.id == userId }
                val name = userInfo?.nickName ?: "用户"
                videoGridManager?.addRemoteVideo(userId, name, userInfo?.headImage)

                // 重新设置 peer 的监听器，接收后续视频轨道
                val listener = object : WebRtcClient.WebRtcListener {
                    // Calls the no-argument startChatTime, which zeroes the clock only when
                    // chatTime is 0 or less and does nothing while a clock runs.
                    override fun onConnected() {
                        handler.post {
                            Log.d(TAG, "Connected with user $userId, isFloating=$isFloating")
                            startChatTime()
                            // 悬浮时刷新 VideoTrackHolder 中的 PeerConnection 引用
                            if (isFloating) {
                                val pc = peerConnections[userId]?.getPeerConnection()
                                if (pc != null) VideoTrackHolder.setPeerConnection(pc)
                            }
                        }
                    }

                    // Unlike the listener in createPeerForUser, loss of a restored peer goes
                    // through onRTCQuit, which closes the call once the peer map is empty.
                    override fun onDisconnected() {
                        Log.d(TAG, "Disconnected from user $userId")
                        handler.post { onRTCQuit(RtcMessage(sendId = userId)) }
                    }

                    override fun onConnectionFailed() {
                        Log.e(TAG, "Connection failed with user $userId")
                        handler.post { onRTCQuit(RtcMessage(sendId = userId)) }
                    }

                    // Candidates go out as JSON with keys sdpMid, sdpMLineIndex and candidate, the
                    // shape onRTCCandidate parses.
                    override fun onIceCandidate(candidate: IceCandidate) {
                        val data = mapOf("sdpMid" to candidate.sdpMid,
                            "sdpMLineIndex" to candidate.sdpMLineIndex,
                            "candidate" to candidate.sdp)
                        signalingClient.groupCandidate(groupId, userId, gson.toJson(data), null)
                    }

                    override fun onRemoteVideoTrack(videoTrack: VideoTrack) {
                        handler.post {
                            Log.d(TAG, "Remote video track from user $userId")
                            videoGridManager?.bindRemoteTrack(userId, videoTrack)
                            // 远端摄像头开着时，重新推一次相机状态
                            val remoteInfo = userInfos.find { it.id == userId }
                            if (remoteInfo?.isCamera == true) {
                                videoGridManager?.updateCameraState(userId, true)
                            }
                        }
                    }

                    override fun onRemoteAudioTrack(audioTrack: AudioTrack) {
                        Log.d(TAG, "Remote audio track from user $userId")
                    }
                }
                peerClient.setListener(listener)

                // Prefers the track cached at onStop over the peer's own, and binds it only if the
                // member's camera was on.
                val cachedTrack = VideoTrackHolder.getSavedGroupRemoteTrack(userId)
                val remoteTrack = cachedTrack ?: peerClient.getRemoteVideoTrack()
                if (userInfo?.isCamera == true && remoteTrack != null) {
                    videoGridManager?.bindRemoteTrack(userId, remoteTrack)
                }
                // Mic and camera badges come from the saved member flags;
                // refreshDeviceStatesFromServer corrects them later in CHATING.
                if (userInfo != null) {
                    videoGridManager?.updateMicState(userId, userInfo.isMicroPhone)
                    videoGridManager?.updateCameraState(userId, userInfo.isCamera)
                }
            }
        }

        // 恢复缺失的远端用户（userInfos 有但没有 PeerConnection），显示 loading 转圈
        for (user in userInfos) {
            if (user.id == config.userId) continue
            // Members without a peer get a pending cell; an offer, replayed below or arriving
            // later, builds their peer in onRTCOffer.
            if (!peerConnections.containsKey(user.id)) {
                videoGridManager?.addRemoteVideo(user.id, user.nickName, user.headImage)
                videoGridManager?.showPending(user.id)
            }
        }

        // ========== 5. 刷新 UI 状态 ==========
        updateUIForState()
        updateMicUI()
        updateSpeakerUI()
        updateCameraUI()
        // Only in CHATING is chatTime put back and the loops restarted; in WAITING the clock stays
        // stopped.
        if (state == CallState.CHATING) {
            chatTime = restoredChatTime
            updateChatTimeUI()
            ensureActiveCallLoops()
            // 从服务器刷新真实的设备状态
            refreshDeviceStatesFromServer()
        }

        // 重置悬浮标志
        isFloating = false

        // 关闭 FloatingCallService
        dismissFloatingService()

        Log.d(TAG, "restoreFromFloating: DONE, state=$state, chatTime=$chatTime, pending=${pendingMessages.size}")

        // ========== 6. 延迟 300ms 重放暂存消息 ==========
        // 每个用户只重放最新 OFFER，再重放 ANSWER/CANDIDATE；只接受当前 peer 或成员发来的消息。
        val allowedSenderIds = peerConnections.keys + userInfos.map { it.id }
        // Replay runs 300 ms later. Example: pending [OFFER from 5, CANDIDATE from 5, OFFER from 5
        // again, OFFER from 99 who is not a member]: the second offer from 5 replaces the first,
        // 99 is skipped, and the candidate is replayed after the offer.
        if (pendingMessages.isNotEmpty()) {
            handler.postDelayed({
                try {
                    val offersByUser = linkedMapOf<Long, String>()
                    val otherMessages = mutableListOf<String>()
                    for (msgJson in pendingMessages) {
                        val obj = JSONObject(msgJson)
                        // type and sendId are read with defaults of 0 instead of throwing when
                        // they are absent.
                        val rtcType = obj.optInt("type", 0)
                        val sendId = obj.optLong("sendId", 0)
                        // Own echoes and senders that are neither a kept peer nor a member are
                        // dropped; the allowed set was taken before the delay.
                        if (sendId == config.userId || !allowedSenderIds.contains(sendId)) continue
                        // Types other than offer, answer and candidate, such as quit or device,
                        // are not replayed.
                        when (rtcType) {
                            RtcMessageType.RTC_GROUP_OFFER -> offersByUser[sendId] = msgJson
                            RtcMessageType.RTC_GROUP_ANSWER, RtcMessageType.RTC_GROUP_CANDIDATE -> otherMessages.add(msgJson)
                        }
                    }
                    for ((userId, msgJson) in offersByUser) {
                        Log.d(TAG, "replay: OFFER from $userId")
                        val msg = gson.fromJson(msgJson, RtcMessage::class.java)
                        onRtcMessage(msg)
                    }
                    for (msgJson in otherMessages) {
                        val msg = gson.fromJson(msgJson, RtcMessage::class.java)
                        onRtcMessage(msg)
                    }
                    Log.d(TAG, "replay: done, offers=${offersByUser.size} others=${otherMessages.size}")
                } catch (e: Exception) {
                    // An error stops the rest of the replay; messages already handled stay
                    // applied.
                    Log.e(TAG, "replay: error: ${e.message}")
                }
            }, 300)
        }

        // 延迟重新绑定开着摄像头的用户的远端视频轨道
        videoContainer.postDelayed({
            // 800 ms after restore, each member whose camera is on gets its peer's current remote
            // track bound again and the camera badge set.
            for ((userId, peerClient) in peerConnections) {
                val userInfo = userInfos.find { it.id == userId }
                if (userInfo?.isCamera == true) {
                    val track = peerClient.getRemoteVideoTrack()
                    if (track != null) {
                        Log.d(TAG, "restoreFromFloating: delayed re-bind for user $userId")
                        videoGridManager?.bindRemoteTrack(userId, track)
                        videoGridManager?.updateCameraState(userId, true)
                    }
                }
            }
        }, 800)
    }

    /**
     * Any elapsed time or a CONNECTED peer means CHATING; otherwise a saved 1 stays WAITING and
     * every other code becomes CHATING. Examples: (1, 0, none connected) gives WAITING; (1, 12,
     * any) gives CHATING; (0, 0, none) gives CHATING. A peer in COMPLETED does not count as
     * connected.
     */
    private fun resolveRestoredGroupCallState(
        savedState: Int,
        savedChatTime: Int,
        savedPeers: Map<Long, WebRtcClient>?
    ): CallState {
        val hasConnectedPeer = savedPeers?.values?.any { peer ->
            peer.getPeerConnection()?.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED
        } ?: false
        val resolved = when {
            savedChatTime > 0 || hasConnectedPeer -> CallState.CHATING
            savedState == 1 -> CallState.WAITING
            else -> CallState.CHATING
        }
        Log.d(TAG, "resolveRestoredGroupCallState: savedState=$savedState, chatTime=$savedChatTime, hasConnectedPeer=$hasConnectedPeer, resolved=$resolved")
        return resolved
    }

    /**
     * 从服务器刷新真实的设备状态（摄像头/麦克风/共享屏幕）。
     */
    private fun refreshDeviceStatesFromServer() {
        // Expects data as a map whose userInfos is a list of maps with id, isCamera, isMicroPhone
        // and isShareScreen. Missing flags default to camera off, mic on, share off. The own entry
        // is skipped; ids not in the local list still get grid updates.
        signalingClient.groupInfo(groupId, object : SignalingClient.ApiCallback {
            override fun onSuccess(data: Any?) {
                handler.post {
                    try {
                        // Any mismatch in the reply's shape returns quietly, leaving the current
                        // flags in place.
                        val dataMap = data as? Map<String, Any?> ?: return@post
                        val serverUserInfos = dataMap["userInfos"] as? List<Map<String, Any?>>
                            ?: return@post
                        for (infoMap in serverUserInfos) {
                            val uid = (infoMap["id"] as? Number)?.toLong() ?: continue
                            if (uid == config.userId) continue
                            val serverIsCamera = infoMap["isCamera"] as? Boolean ?: false
                            val serverIsMic = infoMap["isMicroPhone"] as? Boolean ?: true
                            val serverIsShare = infoMap["isShareScreen"] as? Boolean ?: false

                            val idx = userInfos.indexOfFirst { it.id == uid }
                            if (idx >= 0) {
                                // 更新内存中的设备状态
                                val old = userInfos[idx]
                                userInfos[idx] = GroupUserInfo(old.id, old.nickName, old.headImage,
                                    serverIsCamera, serverIsMic, serverIsShare)
                            }

                            // 更新 UI
                            videoGridManager?.updateMicState(uid, serverIsMic)
                            if (serverIsCamera) {
                                // 摄像头开着但画面没有轨道时，尝试重新绑定远端 track
                                val cellHolder = videoGridManager?.getCell(uid)
                                // Only a cell with no bound track is rebound, so a view that
                                // already shows video keeps its track.
                                if (cellHolder != null && cellHolder.videoTrack == null) {
                                    val pc = peerConnections[uid]
                                    val cachedTrack = pc?.getRemoteVideoTrack()
                                    if (cachedTrack != null) {
                                        videoGridManager?.bindRemoteTrack(uid, cachedTrack)
                                    }
                                }
                            }
                            videoGridManager?.updateCameraState(uid, serverIsCamera)
                        }
                        Log.d(TAG, "refreshDeviceStates: updated ${serverUserInfos.size} users")
                    } catch (e: Exception) {
                        Log.w(TAG, "refreshDeviceStates: parse failed: ${e.message}")
                    }
                }
            }

            override fun onError(error: String) {
                // 静默失败，不影响通话
                Log.w(TAG, "refreshDeviceStates failed: $error")
            }
        })
    }

    // ========== 解析 Intent ==========
    private fun parseIntent() {
        // The member list defaults to an empty array, and absent ids read as 0.
        val configJson = intent.getStringExtra(EXTRA_CONFIG)
        config = gson.fromJson(configJson, CallConfig::class.java)
        groupId = intent.getLongExtra(EXTRA_GROUP_ID, 0)
        inviterId = intent.getLongExtra(EXTRA_INVITER_ID, 0)
        val userInfosJson = intent.getStringExtra(EXTRA_USER_INFOS) ?: "[]"
        Log.d(TAG, "parseIntent: userInfosJson=$userInfosJson")
        val type = object : TypeToken<List<GroupUserInfo>>() {}.type
        userInfos = gson.fromJson<List<GroupUserInfo>>(userInfosJson, type).toMutableList()
        Log.d(TAG, "parseIntent: parsed ${userInfos.size} users, inviterId=$inviterId, myId=${config.userId}")
        for (u in userInfos) {
            Log.d(TAG, "  user: id=${u.id}, name=${u.nickName}")
        }
        isJoining = intent.getBooleanExtra(EXTRA_IS_JOINING, false)
    }

    // ========== 初始化视图 ==========
    private fun initViews() {
        // Looks up every view, sets icons from the current flags, wires the clicks, applies state
        // visibility and fills the ringing box. restoreFromFloating calls it after restoring its
        // data, so the icons and box reflect the saved session.
        videoContainer = findViewById(R.id.videoContainer)
        callBox = findViewById(R.id.callBox)
        ivInviterAvatar = findViewById(R.id.ivInviterAvatar)
        tvInviterName = findViewById(R.id.tvInviterName)
        userListLayout = findViewById(R.id.userListLayout)
        tvChatTime = findViewById(R.id.tvChatTime)

        topBar = findViewById(R.id.topBar)
        btnMinimize = findViewById(R.id.btnMinimize)
        btnTopInvite = findViewById(R.id.btnTopInvite)

        expandedBar = findViewById(R.id.expandedBar)
        btnMicrophone = findViewById(R.id.btnMicrophone)
        tvMicLabel = findViewById(R.id.tvMicLabel)
        btnSpeaker = findViewById(R.id.btnSpeaker)
        tvSpeakerLabel = findViewById(R.id.tvSpeakerLabel)
        btnCamera = findViewById(R.id.btnCamera)
        tvCameraLabel = findViewById(R.id.tvCameraLabel)
        btnQuit = findViewById(R.id.btnQuit)
        btnCollapse = findViewById(R.id.btnCollapse)
        btnCancel = findViewById(R.id.btnCancel)

        collapsedBar = findViewById(R.id.collapsedBar)
        btnMicCollapsed = findViewById(R.id.btnMicCollapsed)
        btnSpeakerCollapsed = findViewById(R.id.btnSpeakerCollapsed)
        btnCameraCollapsed = findViewById(R.id.btnCameraCollapsed)
        btnQuitCollapsed = findViewById(R.id.btnQuitCollapsed)
        btnExpand = findViewById(R.id.btnExpand)

        waitingBar = findViewById(R.id.waitingBar)
        btnReject = findViewById(R.id.btnReject)
        btnAccept = findViewById(R.id.btnAccept)

        updateMicUI()
        updateSpeakerUI()
        updateCameraUI()

        // 设置展开/收起图标
        btnExpand.setImageResource(R.drawable.ic_chevron_up)
        btnCollapse.setImageResource(R.drawable.ic_chevron_down)

        // 绑定按键事件
        btnMicrophone.setOnClickListener { onSwitchMicroPhone() }
        btnSpeaker.setOnClickListener { onSwitchSpeaker() }
        btnCamera.setOnClickListener { onSwitchCamera() }
        btnQuit.setOnClickListener { onQuit() }
        btnCancel.setOnClickListener { onCancel() }

        // 收起状态按钮事件
        btnMicCollapsed.setOnClickListener { onSwitchMicroPhone() }
        btnSpeakerCollapsed.setOnClickListener { onSwitchSpeaker() }
        btnCameraCollapsed.setOnClickListener { onSwitchCamera() }
        btnQuitCollapsed.setOnClickListener { onQuit() }
        // Expand and collapse only flip isBarExpanded; whether a bar shows at all still depends on
        // state.
        btnExpand.setOnClickListener { toggleBarExpanded(true) }
        btnCollapse.setOnClickListener { toggleBarExpanded(false) }

        btnReject.setOnClickListener { onReject() }
        btnAccept.setOnClickListener { onAccept() }

        btnMinimize.setOnClickListener { onMinimize() }
        btnTopInvite.setOnClickListener { onInviteMember() }

        // Posted, so it runs after this method returns and reads state at that time.
        updateUIForState()
        populateCallBox()
    }

    // ========== 操作按钮面板展开/收起 ==========
    private fun toggleBarExpanded(expanded: Boolean) {
        // The choice persists across state changes: updateBottomBarVisibility reapplies it
        // whenever a bar may be shown.
        isBarExpanded = expanded
        updateBottomBarVisibility()
    }

    /**
     * The panel shows in CHATING, or on the host while WAITING; in every other case both bars
     * hide, whatever isBarExpanded says.
     */
    private fun updateBottomBarVisibility() {
        val isChating = state == CallState.CHATING
        val isWaitingHost = config.isHost && state == CallState.WAITING
        if (!isChating && !isWaitingHost) {
            expandedBar.visibility = View.GONE
            collapsedBar.visibility = View.GONE
            return
        }
        if (isBarExpanded) {
            expandedBar.visibility = View.VISIBLE
            collapsedBar.visibility = View.GONE
        } else {
            expandedBar.visibility = View.GONE
            collapsedBar.visibility = View.VISIBLE
        }
    }

    // ========== 初始化模块 ==========
    private fun initModules() {
        // SignalingClient is built from config, so parseIntent or the restore must run first; it
        // is published on RtcManager as the active client until close clears it.
        signalingClient = SignalingClient(config)
        signalingClient.onTokenExpired = GroupTokenExpiredAction
        RtcManager.getInstance().activeSignalingClient = signalingClient
        audioManager = RtcAudioManager(this)
        cameraCapture = CameraCapture(this)

        // Audio starts here, before any permission check.
        audioManager.start(true)
    }

    /**
     * On Android 13 and later the receivers are registered as not exported; before that, senders
     * must hold the permission that RtcManager.receiverPermission returns. With no handler given,
     * onReceive runs on the main thread.
     */
    private fun registerReceiver() {
        val filter = IntentFilter(ACTION_RTC_MESSAGE)
        val inviteFilter = IntentFilter("com.jalvevan.rtc.ACTION_DO_INVITE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(rtcMessageReceiver, filter, RECEIVER_NOT_EXPORTED)
            registerReceiver(inviteResultReceiver, inviteFilter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(rtcMessageReceiver, filter, RtcManager.receiverPermission(this), null)
            registerReceiver(inviteResultReceiver, inviteFilter, RtcManager.receiverPermission(this), null)
        }
    }

    /**
     * Builds the shared factory, the grid and a local stream with one video and one audio track,
     * adds the own cell, starts the heartbeat, then runs callback synchronously. eglBase is
     * dereferenced with !! right after getEglBase.
     */
    private fun initRtc(callback: () -> Unit) {
        Log.d(TAG, "initRtc...")
        WebRtcClient.initFactory(this)
        eglBase = WebRtcClient.getEglBase()

        videoGridManager = VideoGridManager(this, videoContainer, eglBase!!)
        videoContainer.visibility = View.VISIBLE

        localStream = WebRtcClient.getFactory().createLocalMediaStream("local_stream")
        // The video track is created even with the camera off, then disabled and paused, so
        // onSwitchCamera only has to enable it and resume capture.
        val videoTrack = cameraCapture.createVideoTrack(eglBase!!, isFacing)
        if (videoTrack != null) {
            localStream?.addTrack(videoTrack)
            if (!isCamera) {
                videoTrack.setEnabled(false)
                cameraCapture.pauseCapture()
            }
        }
        val audioTrack = cameraCapture.createAudioTrack()
        if (audioTrack != null) {
            localStream?.addTrack(audioTrack)
        }

        // Falls back to a fixed label when the own entry is missing from the member list.
        val myInfo = userInfos.find { it.id == config.userId }
        val myName = myInfo?.nickName ?: "我"
        videoGridManager?.addLocalVideo(config.userId, myName, myInfo?.headImage,
            if (isCamera) videoTrack else null)
        videoGridManager?.setLeaderModeChangedListener { isLeaderMode ->
            toggleBarExpanded(!isLeaderMode)
        }

        // 通话心跳
        startHeartBeat()

        // callback is onSetup, onJoin or the groupAccept request; all of them run after
        // localStream and the grid exist, which createPeerForUser needs.
        callback()
    }

    // ========== 呼叫端：发起通话 ==========
    private fun onSetup() {
        // The host enters WAITING only after the server accepts the setup: ringback, a pending
        // cell for each invitee and the waiting UI. A failure closes the call with the error text.
        signalingClient.groupSetup(groupId, userInfos, object : SignalingClient.ApiCallback {
            override fun onSuccess(data: Any?) {
                handler.post {
                    state = CallState.WAITING
                    audioManager.playCallRingtone(R.raw.call)
                    for (user in userInfos) {
                        if (user.id == config.userId) continue
                        videoGridManager?.addRemoteVideo(user.id, user.nickName, user.headImage)
                        videoGridManager?.showPending(user.id)
                    }
                    updateUIForState()
                }
            }

            override fun onError(error: String) {
                handler.post { close("发起通话失败: $error") }
            }
        })
    }

    // ========== 接听方：接受通话 ==========
    private fun onAccept() {
        // Stops the ring, then reuses the permission flow, so media is built only once permission
        // is granted.
        audioManager.stopCallRingtone()
        pendingAccept = true
        checkPermissionsAndInit()
    }

    private fun doAccept() {
        // Media is built before the accept request goes out, so peers created for later offers can
        // attach localStream.
        initRtc {
            // The accepting device gets no accept message of its own: the reply moves it into the call.
            signalingClient.groupAccept(groupId, GroupAcceptCallback(this))
        }
    }

    // ========== 被邀请成员：加入通话 ==========
    private fun onJoin() {
        // The CHATING guard makes a second onJoin a no-op, so peers and signaling are not set up
        // twice.
        if (state == CallState.CHATING) {
            Log.w(TAG, "onJoin: already in CHATING state, skipping duplicate join")
            return
        }
        // Matches initUserConnections, which also sends no offers in joining mode: existing
        // members are expected to send the offers.
        isJoiningBootstrap = isJoining
        // A joiner goes straight to CHATING without waiting for a peer to connect.
        state = CallState.CHATING
        markGroupSessionConnected()
        updateUIForState()
        initUserConnections()
        // 获取群信息拿到真实的 startTime，用于计算通话时间
        signalingClient.groupInfo(groupId, object : SignalingClient.ApiCallback {
            override fun onSuccess(data: Any?) {
                val dataMap = data as? Map<String, Any?>
                // startTime is epoch milliseconds and elapsed = (now - startTime) / 1000; a start
                // 95400 ms ago gives 95. A missing startTime or a result of 0 or less leaves
                // chatTime unchanged.
                val realStartTime = (dataMap?.get("startTime") as? Number)?.toLong() ?: 0L
                if (realStartTime > 0) {
                    val elapsedFromStart = ((System.currentTimeMillis() - realStartTime) / 1000).toInt()
                    if (elapsedFromStart > 0) {
                        // Set on the main thread; if groupJoin's reply has already started the
                        // clock, counting continues from this value.
                        handler.post { chatTime = elapsedFromStart }
                    }
                }
            }
            override fun onError(error: String) {
                Log.w(TAG, "groupInfo failed: $error")
            }
        })
        // On success the bootstrap window ends and the clock starts without resetting, keeping any
        // time from groupInfo. On failure the call closes.
        signalingClient.groupJoin(groupId, object : SignalingClient.ApiCallback {
            override fun onSuccess(data: Any?) {
                handler.post {
                    isJoiningBootstrap = false
                    startChatTime(false)
                }
            }

            override fun onError(error: String) {
                handler.post { close("加入通话失败: $error") }
            }
        })
    }

    // ========== 拒绝 ==========
    private fun onReject() {
        // tryLock drops a second tap within 2 s, so reject is sent once.
        if (!tryLock()) return
        signalingClient.groupReject(groupId, null)
        close("您已拒绝通话")
    }

    // ========== 退出 ==========
    private fun onQuit() {
        // Quit is sent without waiting for a reply; close then runs its delayed teardown.
        signalingClient.groupQuit(groupId, null)
        close("您已退出通话")
    }

    // ========== 取消 ==========
    private fun onCancel() {
        // Same lock as reject; meant for the host while still WAITING, where btnCancel is shown.
        if (!tryLock()) return
        signalingClient.groupCancel(groupId, null)
        close("您已取消通话")
    }

    // ========== 返回处理 ==========
    private fun onNavBack() {
        if (config.isHost && state == CallState.WAITING) {
            onCancel()
        } else if (!config.isHost && state != CallState.CHATING) {
            onReject()
        } else if (state == CallState.CHATING) {
            onQuit()
        } else {
            close("通话结束")
        }
    }

    // ========== 邀请成员 ==========
    private fun onInviteMember() {
        // Passes the current member ids to the dialog; its result is turned back into JSON so it
        // takes the same path as inviteResultReceiver.
        InviteMemberDialog(
            this,
            config,
            groupId,
            userInfos.map { it.id },
            { newUserInfos ->
                handler.post {
                    val userInfosJson = gson.toJson(newUserInfos)
                    doInviteMembers(userInfosJson)
                }
            }
        ).show()
    }

    /**
     * Used by the dialog callback and inviteResultReceiver. Unparseable input is logged and
     * dropped. Only users not yet listed get a pending cell, but the whole parsed list goes to the
     * server. Example: members {1, 2}, input [2, 3]: a cell is added for 3 and groupInvite gets
     * [2, 3].
     */
    fun doInviteMembers(newUserInfosJson: String) {
        val newUserInfos: List<GroupUserInfo> = try {
            gson.fromJson(newUserInfosJson, Array<GroupUserInfo>::class.java).toList()
        } catch (e: Exception) {
            Log.e(TAG, "解析邀请成员失败: ${e.message}")
            return
        }

        // 立即将新用户注册到 UI：显示 loading 转圈，不等对端上线
        for (user in newUserInfos) {
            if (userInfos.any { it.id == user.id }) continue
            userInfos.add(user)
            videoGridManager?.addRemoteVideo(user.id, user.nickName, user.headImage)
            videoGridManager?.showPending(user.id)
            Log.d(TAG, "doInviteMembers: invited user ${user.id}, showing loading")
        }

        // 通知服务器：我们邀请了新成员
        signalingClient.groupInvite(groupId, newUserInfos, null)
    }

    // ========== 填充成员框 ==========
    private fun populateCallBox() {
        // Sizes are dp multiplied by density: at density 3.0 the inviter avatar is 300 px, each
        // other avatar 150 px with 12 px side margins. Name and large avatar are left as they are
        // when the inviter is not in the list.
        val density = resources.displayMetrics.density
        val inviter = userInfos.find { it.id == inviterId }
        Log.d(TAG, "populateCallBox: total=${userInfos.size}, inviterId=$inviterId, myId=${config.userId}, inviterFound=${inviter != null}")
        if (inviter != null) {
            tvInviterName.text = inviter.nickName
            val avatarSize = (100 * density).toInt()
            ImageLoader.loadAvatar(inviter.headImage, inviter.nickName, ivInviterAvatar, avatarSize)
        }

        // 只显示被邀请的人（排除呼叫端），横向单排，无文字
        userListLayout.removeAllViews()
        val avatarSize = (50 * density).toInt()
        val margin = (4 * density).toInt()
        for (user in userInfos) {
            // The row includes this device's own avatar unless it is the inviter.
            if (user.id == inviterId) {
                Log.d(TAG, "  skip user: id=${user.id}, name=${user.nickName} (inviter)")
                continue
            }
            Log.d(TAG, "  show user: id=${user.id}, name=${user.nickName}")
            val ivUserAvatar = ImageView(this)
            ivUserAvatar.scaleType = ImageView.ScaleType.CENTER_CROP
            val ivParams = LinearLayout.LayoutParams(avatarSize, avatarSize)
            ivParams.setMargins(margin, 0, margin, 0)
            ivUserAvatar.layoutParams = ivParams
            userListLayout.addView(ivUserAvatar)
            ImageLoader.loadAvatar(user.headImage, user.nickName, ivUserAvatar, avatarSize)
        }
    }

    // ========== 开关 ==========
    private fun onSwitchMicroPhone() {
        // The local audio is switched first, then the new flags go to the server with share-screen
        // false; no reply is awaited.
        isMicroPhone = !isMicroPhone
        cameraCapture.setMicrophoneEnabled(isMicroPhone)
        signalingClient.groupDevice(groupId, isCamera, isMicroPhone, false, null)
        updateMicUI()
    }

    /**
     * Turning on: enable the track, resume capture, show it locally, point every peer at it, and
     * announce camera on after 350 ms unless it was switched off meanwhile. Turning off announces
     * at once.
     */
    private fun onSwitchCamera() {
        isCamera = !isCamera
        val videoTrack = cameraCapture.getVideoTrack()
        if (isCamera) {
            videoTrack?.setEnabled(true)
            cameraCapture.resumeCapture()
            videoGridManager?.updateLocalVideoTrack(videoTrack)
            // 更新所有 peer 的发送轨道
            for ((_, client) in peerConnections) {
                client.setVideoTrack(videoTrack)
            }
            handler.postDelayed({
                if (!isCamera) return@postDelayed
                signalingClient.groupDevice(groupId, true, isMicroPhone, false, null)
            }, 350)
        } else {
            videoTrack?.setEnabled(false)
            cameraCapture.pauseCapture()
            videoGridManager?.updateLocalVideoTrack(null)
            for ((_, client) in peerConnections) {
                // Peers keep the now-disabled track rather than getting null.
                client.setVideoTrack(videoTrack)
            }
            signalingClient.groupDevice(groupId, false, isMicroPhone, false, null)
        }
        updateCameraUI()
    }

    /**
     * Speaker changes are local only; no signaling is sent.
     */
    private fun onSwitchSpeaker() {
        isSpeaker = !isSpeaker
        audioManager.setSpeakerOn(isSpeaker)
        updateSpeakerUI()
    }

    // ========== 初始化成员连接 ==========
    private fun initUserConnections() {
        // Every other member gets a cell and a peer. In setup mode an offer follows for each; in
        // joining mode it waits, and onRTCOffer answers on the peer already in the map.
        for (user in userInfos) {
            if (user.id == config.userId) continue
            videoGridManager?.addRemoteVideo(user.id, user.nickName, user.headImage)
            // 为每个远端用户创建连接；加入模式下不主动发 offer
            val peerClient = createPeerForUser(user.id)
            if (isJoining) {
                Log.d(TAG, "initUserConnections: joining mode, skip proactive offer to user ${user.id}")
                continue
            }
            peerClient.createOffer(object : WebRtcClient.SdpCallback {
                override fun onSuccess(sdp: SessionDescription) {
                    // SDP goes out as JSON {type, sdp}; onRTCOffer and onRTCAnswer read only sdp
                    // and set the type themselves.
                    val sdpData = mapOf("type" to sdp.type.canonicalForm(), "sdp" to sdp.description)
                    signalingClient.groupOffer(groupId, user.id, gson.toJson(sdpData), null)
                    Log.d(TAG, "initUserConnections: sent offer to user ${user.id}")
                }

                override fun onError(error: String) {
                    Log.e(TAG, "initUserConnections: create offer for ${user.id} failed: $error")
                }
            })
        }
    }

    // ========== 创建用户的 PeerConnection ==========
    private fun createPeerForUser(userId: Long): WebRtcClient {
        // Builds a WebRtcClient attached to localStream and stores it under userId, replacing any
        // entry already there; onRTCAccept and onRTCOffer look up an existing peer before calling
        // this.
        val iceServers = config.iceServers
        val listener = object : WebRtcClient.WebRtcListener {
            override fun onConnected() {
                handler.post {
                    Log.d(TAG, "Connected with user $userId, isFloating=$isFloating")
                    // While floating the clock is not started here; onResume's
                    // ensureActiveCallLoops or the restore path start it on return.
                    markGroupSessionConnected()
                    // 悬浮窗模式下不启动通话时间定时器
                    if (!isFloating) {
                        startChatTime(false)
                    }
                    // 悬浮时刷新 VideoTrackHolder 中的 PeerConnection 引用
                    if (isFloating) {
                        // Keeps VideoTrackHolder pointing at a live PeerConnection while the call
                        // is parked.
                        val pc = peerConnections[userId]?.getPeerConnection()
                        if (pc != null) VideoTrackHolder.setPeerConnection(pc)
                    }
                }
            }

            // Drops the member fully: peer, cell and list entry. When the last peer goes, the
            // server gets cancel if still WAITING, otherwise quit, and the call closes.
            override fun onDisconnected() {
                handler.post {
                    Log.d(TAG, "Disconnected from user $userId, removing peer")
                    peerConnections[userId]?.close()
                    peerConnections.remove(userId)
                    videoGridManager?.removeVideo(userId)
                    userInfos.removeAll { it.id == userId }
                    if (peerConnections.isEmpty()) {
                        if (state == CallState.WAITING) {
                            signalingClient.groupCancel(groupId, null)
                        } else {
                            signalingClient.groupQuit(groupId, null)
                        }
                        close("所有人已退出，通话结束")
                    }
                }
            }

            // Handled exactly like a disconnect.
            override fun onConnectionFailed() {
                handler.post {
                    Log.e(TAG, "Connection failed with user $userId, removing peer")
                    peerConnections[userId]?.close()
                    peerConnections.remove(userId)
                    videoGridManager?.removeVideo(userId)
                    userInfos.removeAll { it.id == userId }
                    if (peerConnections.isEmpty()) {
                        if (state == CallState.WAITING) {
                            signalingClient.groupCancel(groupId, null)
                        } else {
                            signalingClient.groupQuit(groupId, null)
                        }
                        close("所有人已退出，通话结束")
                    }
                }
            }

            override fun onIceCandidate(candidate: IceCandidate) {
                val data = mapOf(
                    "sdpMid" to candidate.sdpMid,
                    "sdpMLineIndex" to candidate.sdpMLineIndex,
                    "candidate" to candidate.sdp
                )
                signalingClient.groupCandidate(groupId, userId, gson.toJson(data), null)
            }

            override fun onRemoteVideoTrack(videoTrack: VideoTrack) {
                handler.post {
                    Log.d(TAG, "Remote video track from user $userId")
                    videoGridManager?.bindRemoteTrack(userId, videoTrack)
                    // 远端摄像头开着时，重新推一次相机状态
                    val remoteInfo = userInfos.find { it.id == userId }
                    if (remoteInfo?.isCamera == true) {
                        videoGridManager?.updateCameraState(userId, true)
                    }
                }
            }

            override fun onRemoteAudioTrack(audioTrack: AudioTrack) {
                Log.d(TAG, "Remote audio track from user $userId")
            }
        }

        val client = WebRtcClient(this, iceServers, listener)
        client.createPeerConnection(localStream)
        peerConnections[userId] = client
        return client
    }

    // ========== RTC 消息处理 ==========
    private fun onRtcMessage(msg: RtcMessage) {
        // Dispatches by type on the main thread. After close only SETUP still passes, and types
        // not listed fall through the when and are ignored.
        if (state == CallState.CLOSE && msg.type != RtcMessageType.RTC_GROUP_SETUP) return

        when (msg.type) {
            RtcMessageType.RTC_GROUP_SETUP -> onRTCSetup(msg)
            RtcMessageType.RTC_GROUP_ACCEPT -> onRTCAccept(msg)
            RtcMessageType.RTC_GROUP_REJECT -> onRTCReject(msg)
            RtcMessageType.RTC_GROUP_FAILED -> onRTCFailed(msg)
            RtcMessageType.RTC_GROUP_CANCEL -> onRTCCancel(msg)
            RtcMessageType.RTC_GROUP_QUIT -> onRTCQuit(msg)
            RtcMessageType.RTC_GROUP_INVITE -> onRTCInvite(msg)
            RtcMessageType.RTC_GROUP_JOIN -> onRTCJoin(msg)
            RtcMessageType.RTC_GROUP_OFFER -> onRTCOffer(msg)
            RtcMessageType.RTC_GROUP_ANSWER -> onRTCAnswer(msg)
            RtcMessageType.RTC_GROUP_CANDIDATE -> onRTCCandidate(msg)
            RtcMessageType.RTC_GROUP_DEVICE -> onRTCDevice(msg)
        }
    }

    /**
     * Moves to WAITING and rings, including from CLOSE.
     */
    private fun onRTCSetup(msg: RtcMessage) {
        state = CallState.WAITING
        audioManager.playCallRingtone(R.raw.call)
        updateUIForState()
    }

    private fun onRTCAccept(msg: RtcMessage) {
        // An accept sent by this same account (selfSend) closes the call on this device.
        if (msg.selfSend) {
            close("已在其他设备接听")
            return
        }
        val remoteUserId = msg.sendId ?: return
        // An invitee that has not accepted has no media yet: another member's accept leaves it
        // ringing.
        if (localStream == null) return
        audioManager.stopCallRingtone()
        videoGridManager?.hidePending(remoteUserId)

        // content is a JSON array of member ids that should offer to the accepter. Example: [4, 9]
        // with own id 9 means this device offers; [4] means it only changes state.
        val joinedUserIds: List<Long> = try {
            val array = JsonParser.parseString(msg.content ?: "[]").asJsonArray
            array.map { it.asLong }
        } catch (e: Exception) {
            // 解析失败时，仅 Host 或已在通话中的设备视为需要建立连接
            if (config.isHost || state == CallState.CHATING) listOf(config.userId) else emptyList()
        }

        if (joinedUserIds.contains(config.userId)) {
            val userInfo = userInfos.find { it.id == remoteUserId }
            val name = userInfo?.nickName ?: "用户${remoteUserId}"
            videoGridManager?.addRemoteVideo(remoteUserId, name, userInfo?.headImage)

            val peerClient = peerConnections[remoteUserId] ?: createPeerForUser(remoteUserId)
            peerClient.createOffer(object : WebRtcClient.SdpCallback {
                override fun onSuccess(sdp: SessionDescription) {
                    val sdpData = mapOf("type" to sdp.type.canonicalForm(), "sdp" to sdp.description)
                    signalingClient.groupOffer(groupId, remoteUserId, gson.toJson(sdpData), null)
                }

                override fun onError(error: String) {
                    Log.e(TAG, "Create offer for $remoteUserId failed: $error")
                }
            })
        }

        // Any accept moves a device with media to CHATING, whether or not it offered. Timers start
        // only when not floating.
        state = CallState.CHATING
        markGroupSessionConnected()
        updateUIForState()
        if (!isFloating) {
            startChatTime(false)
            // Started only if none runs, because startHeartBeat would cancel and replace a running
            // one.
            if (heartbeatTimer == null) {
                startHeartBeat()
            }
        }
    }

    private fun onRTCReject(msg: RtcMessage) {
        if (msg.selfSend) {
            close("已在其他设备拒绝")
            // Removing the last peer, with no other member left ringing, ends the call, with
            // cancel or quit chosen by state.
            return
        }
        val remoteUserId = msg.sendId ?: return
        Log.d(TAG, "User $remoteUserId rejected")
        // Looked up before removal so the toast can still name the member.
        val userInfo = userInfos.find { it.id == remoteUserId }
        peerConnections[remoteUserId]?.close()
        peerConnections.remove(remoteUserId)
        videoGridManager?.removeVideo(remoteUserId)
        userInfos.removeAll { it.id == remoteUserId }
        userInfo?.let { user ->
            handler.post {
                Toast.makeText(this, "'${user.nickName}'未进入通话", Toast.LENGTH_SHORT).show()
            }
        }
        // Example: members {me, 3, 4} with 4 not yet connected; 3 rejects, and since 4 is still
        // listed the call stays open.
        if (peerConnections.isEmpty() && userInfos.all { it.id == config.userId }) {
            if (state == CallState.WAITING) {
                signalingClient.groupCancel(groupId, null)
            } else {
                signalingClient.groupQuit(groupId, null)
            }
            close("所有人已退出，通话结束")
        }
    }

    private fun onRTCJoin(msg: RtcMessage) {
        val remoteUserId = msg.sendId ?: return
        Log.d(TAG, "User $remoteUserId joined")

        // 清理旧的 PeerConnection 残留（重新加入场景）
        val oldClient = peerConnections[remoteUserId]
        // A rejoining member's old peer, cell and list entry are dropped first, so the new peer
        // starts clean.
        if (oldClient != null) {
            oldClient.close()
            peerConnections.remove(remoteUserId)
            videoGridManager?.removeVideo(remoteUserId)
            userInfos.removeAll { it.id == remoteUserId }
        }

        // 将加入的用户添加到列表中（如果原先不在）
        val joinedUser = try {
            // content is the joiner's GroupUserInfo. If it cannot be parsed, the cell uses the
            // list entry, which the removal above may have cleared, leaving a fallback name built
            // from the id.
            gson.fromJson(msg.content, GroupUserInfo::class.java)
        } catch (e: Exception) { null }
        if (joinedUser == null) {
            val userInfo = userInfos.find { it.id == remoteUserId }
            val name = userInfo?.nickName ?: "用户${remoteUserId}"
            videoGridManager?.addRemoteVideo(remoteUserId, name, userInfo?.headImage)
        } else {
            if (userInfos.none { it.id == joinedUser.id }) {
                userInfos.add(joinedUser)
            }
            videoGridManager?.addRemoteVideo(joinedUser.id, joinedUser.nickName, joinedUser.headImage)
        }

        // A peer is built in every case; the offer is skipped only during the join bootstrap.
        val peerClient = createPeerForUser(remoteUserId)
        if (isJoiningBootstrap) {
            Log.d(TAG, "onRTCJoin: joining bootstrap mode, skip proactive offer to user $remoteUserId")
            return
        }
        peerClient.createOffer(object : WebRtcClient.SdpCallback {
            override fun onSuccess(sdp: SessionDescription) {
                val sdpData = mapOf("type" to sdp.type.canonicalForm(), "sdp" to sdp.description)
                signalingClient.groupOffer(groupId, remoteUserId, gson.toJson(sdpData), null)
            }

            override fun onError(error: String) {
                Log.e(TAG, "Create offer for join user $remoteUserId failed: $error")
            }
        })
    }

    /**
     * content is {userIds: [...]}, and entries may be numbers or numeric strings; anything else is
     * dropped. Example: [7, "12", null] gives [7, 12]. If the own id is listed, this device missed
     * the call and closes. A parse error closes too.
     */
    private fun onRTCFailed(msg: RtcMessage) {
        try {
            val data = gson.fromJson(msg.content, Map::class.java) as Map<String, Any?>
            @Suppress("UNCHECKED_CAST")
            val ids = data["userIds"] as? List<Any?>
            val userIds: List<Long> = ids?.mapNotNull {
                when (it) {
                    is Number -> it.toLong()
                    is String -> it.toLongOrNull()
                    else -> null
                }
            } ?: emptyList()

            if (userIds.contains(config.userId)) {
                close("您未接听")
                return
            }

            // Each listed member is removed with a toast; the end-of-call check that follows is
            // the same one onRTCReject uses.
            for (userId in userIds) {
                peerConnections[userId]?.close()
                peerConnections.remove(userId)
                videoGridManager?.removeVideo(userId)
                val userInfo = userInfos.find { it.id == userId }
                userInfo?.let { user ->
                    handler.post {
                        Toast.makeText(this, "'${user.nickName}'未接听", Toast.LENGTH_SHORT).show()
                    }
                }
                userInfos.removeAll { it.id == userId }
            }
            if (peerConnections.isEmpty() && userInfos.all { it.id == config.userId }) {
                if (state == CallState.WAITING) {
                    signalingClient.groupCancel(groupId, null)
                } else {
                    signalingClient.groupQuit(groupId, null)
                }
                close("所有人已退出，通话结束")
            }
        } catch (e: Exception) {
            close(if (msg.selfSend) "您未接听" else "通话失败")
        }
    }

    /**
     * A cancel always ends the call here, whether it came from the host or from this account's
     * other device.
     */
    private fun onRTCCancel(msg: RtcMessage) {
        close(if (msg.selfSend) "已在其他设备取消" else "通话已取消")
    }

    /**
     * Also called by the restored peers' listeners. The call ends once the peer map is empty, even
     * if members are still listed.
     */
    private fun onRTCQuit(msg: RtcMessage) {
        val remoteUserId = msg.sendId ?: return
        Log.d(TAG, "User $remoteUserId quit")
        peerConnections[remoteUserId]?.close()
        peerConnections.remove(remoteUserId)
        videoGridManager?.removeVideo(remoteUserId)
        userInfos.removeAll { it.id == remoteUserId }
        if (peerConnections.isEmpty()) {
            if (state == CallState.WAITING) {
                signalingClient.groupCancel(groupId, null)
            } else {
                signalingClient.groupQuit(groupId, null)
            }
            close("所有人已退出，通话结束")
        }
    }

    /**
     * An invite sent by another member: unknown users get a pending cell. A malformed list is
     * treated as empty.
     */
    private fun onRTCInvite(msg: RtcMessage) {
        val invitedUsers: List<GroupUserInfo> = try {
            gson.fromJson(msg.content, Array<GroupUserInfo>::class.java).toList()
        } catch (e: Exception) { emptyList() }
        for (user in invitedUsers) {
            if (userInfos.any { it.id == user.id }) continue
            userInfos.add(user)
            videoGridManager?.addRemoteVideo(user.id, user.nickName, user.headImage)
            videoGridManager?.showPending(user.id)
            Log.d(TAG, "onRTCInvite: invited user ${user.id}, showing loading")
        }
    }

    /**
     * Answers on the sender's existing peer or a new one, adding its cell first. Only the sdp
     * field is read; the type is fixed to OFFER.
     */
    private fun onRTCOffer(msg: RtcMessage) {
        val remoteUserId = msg.sendId ?: return
        val content = msg.content ?: return
        val data = gson.fromJson(content, Map::class.java) as Map<String, Any?>
        val sdp = SessionDescription(SessionDescription.Type.OFFER, data["sdp"] as String)

        val userInfo = userInfos.find { it.id == remoteUserId }
        val name = userInfo?.nickName ?: "用户${remoteUserId}"
        videoGridManager?.addRemoteVideo(remoteUserId, name, userInfo?.headImage)

        val peerClient = peerConnections[remoteUserId] ?: createPeerForUser(remoteUserId)
        peerClient.createAnswer(sdp, object : WebRtcClient.SdpCallback {
            override fun onSuccess(answerSdp: SessionDescription) {
                val sdpData = mapOf("type" to answerSdp.type.canonicalForm(), "sdp" to answerSdp.description)
                signalingClient.groupAnswer(groupId, remoteUserId, gson.toJson(sdpData), null)
            }

            override fun onError(error: String) {
                Log.e(TAG, "Create answer for $remoteUserId failed: $error")
            }
        })
    }

    /**
     * An answer from a user with no peer is ignored.
     */
    private fun onRTCAnswer(msg: RtcMessage) {
        val remoteUserId = msg.sendId ?: return
        val content = msg.content ?: return
        val data = gson.fromJson(content, Map::class.java) as Map<String, Any?>
        val sdp = SessionDescription(SessionDescription.Type.ANSWER, data["sdp"] as String)
        peerConnections[remoteUserId]?.setRemoteDescription(sdp)
    }

    /**
     * Gson turns JSON numbers in a raw Map into Double, hence the Double cast before toInt;
     * candidates for users with no peer are dropped.
     */
    private fun onRTCCandidate(msg: RtcMessage) {
        val remoteUserId = msg.sendId ?: return
        val content = msg.content ?: return
        val data = gson.fromJson(content, Map::class.java) as Map<String, Any?>
        val candidate = IceCandidate(
            data["sdpMid"] as String,
            (data["sdpMLineIndex"] as Double).toInt(),
            data["candidate"] as String
        )
        peerConnections[remoteUserId]?.addIceCandidate(candidate)
    }

    /**
     * Missing flags keep their current values, and senders not in the list are ignored. Example:
     * {"isCamera": false} keeps the mic flag. Camera on rebinds the peer's remote track if it has
     * one; camera off clears it in both the peer and the cell; the badge is set either way.
     */
    private fun onRTCDevice(msg: RtcMessage) {
        val remoteUserId = msg.sendId ?: return
        val content = msg.content ?: return
        val data = try {
            gson.fromJson(content, Map::class.java) as Map<String, Any?>
        } catch (e: Exception) { return }

        val userInfo = userInfos.find { it.id == remoteUserId } ?: return
        val idx = userInfos.indexOf(userInfo)

        val isMicroPhone = data["isMicroPhone"] as? Boolean ?: userInfo.isMicroPhone
        val isCamera = data["isCamera"] as? Boolean ?: userInfo.isCamera
        val isShareScreen = data["isShareScreen"] as? Boolean ?: userInfo.isShareScreen

        userInfos[idx] = GroupUserInfo(userInfo.id, userInfo.nickName, userInfo.headImage, isCamera, isMicroPhone, isShareScreen)
        videoGridManager?.updateMicState(remoteUserId, isMicroPhone)
        if (isCamera) {
            val pc = peerConnections[remoteUserId]
            val cachedTrack = pc?.getRemoteVideoTrack()
            if (cachedTrack != null) {
                videoGridManager?.bindRemoteTrack(remoteUserId, cachedTrack)
            }
        } else {
            peerConnections[remoteUserId]?.clearRemoteVideoTrack()
            videoGridManager?.clearRemoteTrack(remoteUserId)
        }
        videoGridManager?.updateCameraState(remoteUserId, isCamera)
    }

    // ========== 通话时间 ==========
    private fun startChatTime() {
        // Resets only when nothing has been counted: chatTime 0 resets, 42 continues from 42.
        startChatTime(chatTime <= 0)
    }

    /**
     * No-op while a timer exists, so repeated connect callbacks never speed up the clock. Marks
     * the saved session as CHATING (2) and stores the current count.
     */
    fun startChatTime(resetFromZero: Boolean) {
        if (chatTimer != null) return
        if (resetFromZero) {
            chatTime = 0
        }
        VideoTrackHolder.updateSavedCallState(2)
        VideoTrackHolder.updateSavedChatTime(chatTime)
        // TimerTask runs on a background thread and posts each tick to the main thread, where
        // chatTime is also set and read. The first tick is 1 s after start.
        chatTimer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    handler.post {
                        chatTime++
                        VideoTrackHolder.updateSavedChatTime(chatTime)
                        updateChatTimeUI()
                    }
                }
            }, 1000, 1000)
        }
    }

    /**
     * Writes only to VideoTrackHolder; a count of 0 is not written.
     */
    fun markGroupSessionConnected() {
        VideoTrackHolder.updateSavedCallState(2)
        if (chatTime > 0) {
            VideoTrackHolder.updateSavedChatTime(chatTime)
        }
    }

    /**
     * Replaces any running heartbeat. The first ping goes 15 s after start, then every 15 s, sent
     * from the timer's own thread.
     */
    fun startHeartBeat() {
        heartbeatTimer?.cancel()
        heartbeatTimer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    signalingClient.groupHeartbeat(groupId, null)
                }
            }, 15000, 15000)
        }
    }

    /**
     * Starts whichever loop is missing; with the clock already running it just refreshes the
     * stored and shown time.
     */
    private fun ensureActiveCallLoops() {
        if (chatTimer == null) {
            startChatTime(false)
        } else {
            VideoTrackHolder.updateSavedChatTime(chatTime)
            updateChatTimeUI()
        }
        if (heartbeatTimer == null) {
            startHeartBeat()
        }
    }

    // ========== 关闭 ==========
    fun close(tip: String) {
        // Guarded by the CLOSE check, so later calls do nothing. Signaling ownership, the floating
        // service, ringing, the saved session and timers are handled at once; after 1500 ms peers,
        // grid, camera, factory, audio and signaling are released, ACTION_CALL_ENDED is sent and
        // the activity finishes.
        if (state == CallState.CLOSE) return
        // Setting CLOSE first also makes onStop skip parking and onRtcMessage ignore everything
        // but SETUP during the delay.
        state = CallState.CLOSE
        Log.d(TAG, "Close: $tip, isFloating=$isFloating")

        RtcManager.getInstance().activeSignalingClient = null

        dismissFloatingService()

        audioManager.stopCallRingtone()
        audioManager.playHandupSound(R.raw.handup)

        VideoTrackHolder.clearSavedSession()

        // The timers are cancelled but left non-null, so startChatTime and ensureActiveCallLoops
        // will not start new ones afterwards.
        chatTimer?.cancel()
        heartbeatTimer?.cancel()

        handler.postDelayed({
            for ((_, peerClient) in peerConnections) {
                peerClient.close()
            }
            peerConnections.clear()
            videoGridManager?.release()
            videoGridManager = null
            cameraCapture.release()
            eglBase = null
            WebRtcClient.releaseFactory()
            audioManager.stop()
            signalingClient.destroy()

            // Carries the final count, since the clock stopped above.
            val intent = Intent(ACTION_CALL_ENDED)
            intent.putExtra("groupId", groupId)
            intent.putExtra("chatTime", chatTime)
            sendBroadcast(intent)

            finish()
        }, 1500)
    }

    /**
     * Each unregister is wrapped separately, so a failure on one does not skip the other.
     */
    private fun cleanup() {
        try { unregisterReceiver(rtcMessageReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(inviteResultReceiver) } catch (_: Exception) {}
    }

    // ========== 最小化（悬浮球 / PIP） ==========
    private fun onMinimize() {
        // Both branches finish. For a live call the following onStop parks the session and starts
        // the floating service, so minimizing keeps the call running.
        Log.d(TAG, "onMinimize: state=$state, chatTime=$chatTime")
        if (state == CallState.CLOSE) {
            // 已在关闭流程中，直接结束 Activity
            Log.d(TAG, "onMinimize: already closing, skip floating window")
            finish()
            return
        }

        // 直接关闭 Activity，显示下一层页面
        finish()
        Log.d(TAG, "onMinimize: finish current call activity to reveal previous app page")
    }

    private fun enterPipMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
            enterPictureInPictureMode(params)
            Log.d(TAG, "enterPipMode: entered PIP mode")
        } else {
            // 不支持 PIP，回退到悬浮球
            startFloatingService()
            sendMinimizedBroadcast()
            finish()
            @Suppress("DEPRECATION")
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /** 启动 FloatingCallService 悬浮球 */
    private fun startFloatingService() {
        // Passes the mode, elapsed time, this activity's class name, camera and mic flags, and
        // whether the call is still WAITING.
        val serviceIntent = Intent(this, FloatingCallService::class.java).apply {
            putExtra("call_mode", "group")
            putExtra("chat_time", chatTime)
            putExtra("activity_class", javaClass.name)
            putExtra("is_camera_on", isCamera)
            putExtra("is_mic_on", isMicroPhone)
            putExtra("is_waiting", state == CallState.WAITING)
        }
        startService(serviceIntent)
        Log.d(TAG, "startFloatingService: started FloatingCallService for group call")
    }

    /** 从视频网格收集当前所有远端 VideoTrack */
    private fun collectCurrentRemoteTracks(): Map<Long, VideoTrack> {
        // Only peers whose grid cell holds a track are included; onStop saves the result, and
        // restoreFromFloating prefers it over the peer's own track.
        val tracks = mutableMapOf<Long, VideoTrack>()
        for (userId in peerConnections.keys) {
            val cell = videoGridManager?.getCell(userId)
            val videoTrack = cell?.videoTrack
            if (videoTrack != null) {
                tracks[userId] = videoTrack
            }
        }
        return tracks
    }

    /**
     * Broadcasts FLOAT_DISMISS to this package, then stops the service; errors are logged, not
     * thrown.
     */
    private fun dismissFloatingService() {
        try {
            sendBroadcast(Intent("com.jalvevan.rtc.FLOAT_DISMISS").apply { setPackage(packageName) })
            stopService(Intent(this, FloatingCallService::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "dismissFloatingService error: ${e.message}")
        }
    }

    /** 发送通话 Activity 最小化的广播 */
    private fun sendMinimizedBroadcast() {
        // Limited to this package; carries the mode and the current count.
        val intent = Intent("com.jalvevan.rtc.ACTION_CALL_MINIMIZED").apply {
            putExtra("mode", "group")
            putExtra("chatTime", chatTime)
            setPackage(packageName)
        }
        sendBroadcast(intent)
    }

    // ========== UI 更新 ==========
    fun updateUIForState() {
        // Posted, so it reads state when it runs. Invitee WAITING: ring box and accept/reject bar.
        // Host WAITING: cancel and invite. CHATING: clock, invite and quit. The clock is INVISIBLE
        // rather than GONE, so it keeps its place in the layout.
        handler.post {
            val isWaiting = state == CallState.WAITING
            val isChating = state == CallState.CHATING

            callBox.visibility = if (!config.isHost && isWaiting) View.VISIBLE else View.GONE
            tvChatTime.visibility = if (isChating) View.VISIBLE else View.INVISIBLE

            btnTopInvite.visibility = if (isChating || (config.isHost && isWaiting)) View.VISIBLE else View.GONE

            waitingBar.visibility = if (!config.isHost && isWaiting) View.VISIBLE else View.GONE
            btnCancel.visibility = if (config.isHost && isWaiting) View.VISIBLE else View.GONE

            btnQuit.visibility = if (isChating) View.VISIBLE else View.GONE
            updateBottomBarVisibility()
        }
    }

    private fun updateMicUI() {
        btnMicrophone.setImageResource(if (isMicroPhone) R.drawable.ic_mic_on else R.drawable.ic_mic_off)
        btnMicCollapsed.setImageResource(if (isMicroPhone) R.drawable.ic_mic_on else R.drawable.ic_mic_off)
        tvMicLabel.text = if (isMicroPhone) "麦克风已开" else "麦克风已关"
    }

    private fun updateSpeakerUI() {
        btnSpeaker.setImageResource(if (isSpeaker) R.drawable.ic_speaker_on else R.drawable.ic_speaker_off)
        btnSpeakerCollapsed.setImageResource(if (isSpeaker) R.drawable.ic_speaker_on else R.drawable.ic_speaker_off)
        tvSpeakerLabel.text = if (isSpeaker) "扬声器已开" else "扬声器已关"
    }

    private fun updateCameraUI() {
        btnCamera.setImageResource(if (isCamera) R.drawable.ic_camera_on else R.drawable.ic_camera_off)
        btnCameraCollapsed.setImageResource(if (isCamera) R.drawable.ic_camera_on else R.drawable.ic_camera_off)
        tvCameraLabel.text = if (isCamera) "摄像头已开" else "摄像头已关"
    }

    private fun updateChatTimeUI() {
        // Also pushes the count to VideoTrackHolder on every display refresh.
        VideoTrackHolder.updateSavedChatTime(chatTime)
        // Example: 125 s shows 02:05; minutes do not wrap, so 6000 s shows 100:00.
        val minutes = chatTime / 60
        val seconds = chatTime % 60
        tvChatTime.text = String.format("%02d:%02d", minutes, seconds)
    }

    private fun createCircleDrawable(color: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
    }

    // ========== 防重复锁 ==========
    private fun tryLock(): Boolean {
        // Returns true at most once per 2 s window: the first call takes the lock and schedules
        // its release, and calls in between get false.
        if (isLock) return false
        isLock = true
        handler.postDelayed({ isLock = false }, 2000)
        return true
    }

}
