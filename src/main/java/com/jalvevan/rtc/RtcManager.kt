/*
 * Acts as the single entry point through which a host app starts, restores and watches private and
 * group calls. Start requests, typed or from a JSON bridge, first pass a mutual-exclusion check
 * against the session kept in VideoTrackHolder. They are then turned into CallConfig and related
 * JSON extras, and PrivateCallActivity or GroupCallActivity is launched through the host Activity
 * or, failing that, the application context. In the other direction, four receivers registered in
 * init relay in-app broadcasts from the call screens to the listener fields. Incoming RTC messages
 * are rebroadcast to the call screens, and while a call is saved they also update or end that
 * session here. init must run first, because the methods that start, restore or forward return
 * early without a context.
 */
package com.jalvevan.rtc

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.jalvevan.rtc.activity.GroupCallActivity
import com.jalvevan.rtc.activity.PrivateCallActivity
import com.jalvevan.rtc.model.CallConfig
import com.jalvevan.rtc.model.FriendInfo
import com.jalvevan.rtc.model.GroupUserInfo
import com.jalvevan.rtc.model.IceServerConfig
import com.jalvevan.rtc.model.IceServerConfigDeserializer
import com.jalvevan.rtc.model.RtcMessageType
import com.jalvevan.rtc.service.VideoTrackHolder
import com.jalvevan.rtc.signaling.SignalingClient
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * SDK 管理器 — 回调模式
 *
 * 生命周期:
 * 1. RtcManager.getInstance().init(context)
 * 2. 主 App 调用 startPrivateCall(...) 或 startGroupCall(...) 启动通话
 * 3. 通话结束后触发 onCallEnded 回调
 * 4. RtcManager.getInstance().destroy()
 */
class RtcManager private constructor() {

    /**
     * Shared parser for every JSON conversion in this class. The registered deserializer decides
     * how each element of an ICE server array becomes an IceServerConfig, while other types use
     * Gson's default reflection.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(IceServerConfig::class.java, IceServerConfigDeserializer())
        .create()

    companion object {
        private const val TAG = "RtcManager"

        /** 点击浮窗恢复通话界面的广播 Action */
        const val ACTION_RESTORE_CALL = "com.jalvevan.rtc.ACTION_RESTORE_CALL"

        /** 通话最小化到浮窗时发送的广播 Action */
        const val ACTION_CALL_MINIMIZED = "com.jalvevan.rtc.ACTION_CALL_MINIMIZED"

        /** Below API 33 the SDK's receivers require this signature permission, which only the app holds. */
        fun receiverPermission(context: Context) = "${context.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"

        // @Volatile makes the instance written inside the lock visible to threads that read it
        // outside the lock in getInstance.
        @Volatile
        private var instance: RtcManager? = null

        // Double-checked locking. The first read skips the lock once the instance exists, and the
        // second read inside synchronized stops two threads that both saw null from building two
        // managers.
        fun getInstance(): RtcManager {
            return instance ?: synchronized(this) {
                instance ?: RtcManager().also { instance = it }
            }
        }
    }

    /**
     * Application context set by init and cleared by destroy. While it is null, calls that start,
     * restore or forward return at once, and receivers can be neither registered nor removed.
     */
    private var context: Context? = null

    /**
     * 宿主 Activity 引用。
     * SDK 内部优先通过该 Activity 启动通话界面。
     */
    var hostActivity: Activity? = null

    /**
     * Called both from the ended broadcasts received below and from the forward methods when a
     * saved call ends. destroy resets it to null.
     */
    var callEndedListener: OnCallEndedListener? = null

    /** 邀请成员监听器 */
    var inviteMemberListener: OnInviteMemberListener? = null

    /** 通话最小化监听器：通话界面点击缩小到浮窗时触发 */
    var callMinimizedListener: OnCallMinimizedListener? = null

    /** Token 过期监听器 */
    var tokenExpiredListener: OnTokenExpiredListener? = null

    /** 通话结束回调接口 */
    interface OnCallEndedListener {
        /**
         * type is "private" or "group" in every call made here, and for groups mode is always
         * passed as "video". chatTime comes from a broadcast extra or from the saved session, and
         * is 0 when the extra is absent.
         */
        fun onCallEnded(type: String, mode: String, chatTime: Int)
    }

    /** 邀请成员回调接口 */
    interface OnInviteMemberListener {
        /**
         * existingIdsJson is a JSON array of the user ids already in the call; for example, ids 3
         * and 9 arrive as "[3,9]".
         */
        fun onInviteMember(groupId: Long, existingIdsJson: String)
    }

    /** 通话最小化回调接口 */
    interface OnCallMinimizedListener {
        /**
         * @param mode 通话模式 "voice" 或 "video"
         * @param chatTime 已通话时长
         */
        fun onCallMinimized(mode: String, chatTime: Int)
    }

    /** Token 过期回调接口 */
    fun interface OnTokenExpiredListener {
        /**
         * Because this is a fun interface, Kotlin callers can set it with a plain lambda.
         */
        fun onTokenExpired()
    }

    /**
     * The four receivers are created by registerCallEndedReceivers and kept here, so
     * unregisterCallEndedReceivers can remove the same objects that were registered.
     */
    private var privateCallEndedReceiver: BroadcastReceiver? = null
    private var groupCallEndedReceiver: BroadcastReceiver? = null
    private var inviteMemberReceiver: BroadcastReceiver? = null
    private var callMinimizedReceiver: BroadcastReceiver? = null

    /** 初始化 SDK（保存 application 级的 Context） */
    fun init(context: Context) {
        // The application context is kept so the singleton never holds an Activity. Receivers are
        // registered on it as well.
        // A second init without destroy first drops the receivers of the first.
        unregisterCallEndedReceivers()
        this.context = context.applicationContext
        // Must follow the assignment above, because registerCallEndedReceivers returns early while
        // context is null. On the very first init, the unregister call above also does nothing,
        // for the same reason.
        registerCallEndedReceivers()
    }

    /** 销毁 SDK */
    fun destroy() {
        // Receivers are removed while context still holds the context they were registered on.
        // Once it is null, this call would return without removing anything.
        unregisterCallEndedReceivers()
        context = null
        hostActivity = null
        // Only this listener is cleared. inviteMemberListener, callMinimizedListener,
        // tokenExpiredListener and activeSignalingClient keep their values across destroy and a
        // later init.
        callEndedListener = null
    }

    /** 设置通话结束回调 */
    fun setOnCallEndedListener(listener: OnCallEndedListener?) {
        callEndedListener = listener
    }

    /** 设置邀请成员回调 */
    fun setOnInviteMemberListener(listener: OnInviteMemberListener?) {
        inviteMemberListener = listener
    }

    /** 设置通话最小化回调 */
    fun setOnCallMinimizedListener(listener: OnCallMinimizedListener?) {
        callMinimizedListener = listener
    }

    /** 设置 Token 过期回调 */
    fun setOnTokenExpiredListener(listener: OnTokenExpiredListener?) {
        tokenExpiredListener = listener
    }

    /** 设置/更新认证 token */
    fun setAuthTokens(accessToken: String, refreshToken: String) {
        // 更新活跃信令客户端的 token
        activeSignalingClient?.updateTokens(accessToken, refreshToken)
        // 更新 VideoTrackHolder 中保存的信令客户端的 token（用于浮窗恢复时）
        val savedClient = VideoTrackHolder.getSavedSignalingClient() as? SignalingClient
        // The saved client belongs to the minimized call. When it equals the active client it was
        // already updated above, so it is skipped. The as? cast gives null when nothing is saved
        // or the saved object is not a SignalingClient.
        if (savedClient != null && savedClient != activeSignalingClient) {
            savedClient.updateTokens(accessToken, refreshToken)
        }
        Log.d(TAG, "setAuthTokens [v2]: updated tokens (active=${activeSignalingClient != null}, floating=${savedClient != null})")
    }

    /** 活跃信令客户端引用 */
    @Volatile
    var activeSignalingClient: SignalingClient? = null

    /** 恢复私聊通话界面（从浮窗点击时调用） */
    fun restorePrivateCall() {
        // Returns silently before init or after destroy.
        val ctx = context ?: return
        Log.d(TAG, "restorePrivateCall: bringing PrivateCallActivity to front")

        // 检查是否有保存的私聊会话，有则将通话界面拉到前台
        if (VideoTrackHolder.hasSavedSession() && !VideoTrackHolder.isGroupSession()) {
            val intent = Intent(ctx, PrivateCallActivity::class.java).apply {
                // With CLEAR_TOP together with SINGLE_TOP, an existing PrivateCallActivity at the
                // top of the task receives this intent instead of a new instance being created. No
                // call extras are attached, unlike in startPrivateCall.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            launchCallActivity(intent)
        } else {
            // A missing or group session launches nothing; only this log records it.
            Log.e(TAG, "restorePrivateCall: no saved private session found")
        }
    }

    /** 恢复群聊通话界面（从浮窗点击时调用） */
    fun restoreGroupCall() {
        val ctx = context ?: return
        Log.d(TAG, "restoreGroupCall: bringing GroupCallActivity to front")

        // 检查是否有保存的群聊会话，有则将通话界面拉到前台
        if (VideoTrackHolder.hasSavedSession() && VideoTrackHolder.isGroupSession()) {
            // Same flag set as restorePrivateCall. Only a saved session flagged as group reaches
            // this point.
            val intent = Intent(ctx, GroupCallActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            launchCallActivity(intent)
        } else {
            Log.e(TAG, "restoreGroupCall: no saved group session found")
        }
    }

    /**
     * 通过宿主 Activity（或 Application Context）启动通话界面。
     *
     * - 优先使用 hostActivity.startActivity()
     * - 失败则回退到 applicationContext
     */
    private fun launchCallActivity(intent: Intent) {
        // Read once into a local, so the checks and the start use the same reference even if
        // hostActivity is reassigned meanwhile.
        val activity = hostActivity
        // A finishing Activity is not used; the application context path below takes over.
        if (activity != null && !activity.isFinishing) {
            try {
                activity.startActivity(intent)
                // Passing 0 for both animations makes the call screen appear without a transition.
                activity.overridePendingTransition(0, 0)
                Log.d(TAG, "launchCallActivity: started via hostActivity=${activity.javaClass.simpleName}")
                // Returning here keeps the fallback below from launching a second copy of the
                // screen.
                return
            } catch (e: Exception) {
                // Any exception from the Activity start falls through to the application-context
                // attempt.
                Log.w(TAG, "launchCallActivity: hostActivity start failed: ${e.message}")
            }
        }

        // 回退：添加 FLAG_ACTIVITY_NEW_TASK 使用 applicationContext 启动
        val fallbackCtx = context
        if (fallbackCtx != null) {
            try {
                // Starting an Activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                // The flag is added to the caller's intent object itself.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                fallbackCtx.startActivity(intent)
                Log.d(TAG, "launchCallActivity: started via applicationContext")
            } catch (e: Exception) {
                // If this start also fails, no call screen appears and no listener is told; only
                // the log records it.
                Log.e(TAG, "launchCallActivity: applicationContext start failed: ${e.message}", e)
            }
        }
    }

    /** 发送邀请成员广播 */
    fun inviteGroupMembers(groupId: Long, newUserInfosJson: String) {
        val ctx = context ?: return
        val intent = Intent("com.jalvevan.rtc.ACTION_DO_INVITE").apply {
            putExtra("group_id", groupId)
            putExtra("new_user_infos", newUserInfosJson)
            // setPackage limits delivery to receivers in this app's own package. The members' JSON
            // is passed on as given, without being parsed here.
            setPackage(ctx.packageName)
        }
        ctx.sendBroadcast(intent)
    }

    /**
     * 启动私聊通话
     *
     * 通话界面将以独立 Activity 的形式展示。
     *
     * @param baseUrl 业务服务后端地址
     * @param accessToken 访问令牌
     * @param refreshToken 刷新令牌
     * @param userId 当前用户ID
     * @param mode 通话模式 "video" 或 "voice"
     * @param isHost 是否发起方
     * @param friendId 好友ID
     * @param friendNickName 好友昵称
     * @param friendHeadImage 好友头像 URL
     * @param iceServersJson ICE 服务器配置 JSON 数组
     */
    fun startPrivateCall(
        baseUrl: String,
        accessToken: String,
        refreshToken: String,
        userId: Long,
        mode: String,
        isHost: Boolean,
        friendId: Long,
        friendNickName: String,
        friendHeadImage: String,
        iceServersJson: String
    ) {
        // Before init or after destroy, nothing is checked or launched.
        val ctx = context ?: return

        // 互斥检查：如果已有通话进行中，禁止发起新通话
        if (VideoTrackHolder.hasSavedSession()) {
            // A saved session means a call is already running, possibly minimized. A group session
            // blocks any private call.
            if (VideoTrackHolder.isGroupSession()) {
                // 正在群通话中，禁止发起私聊
                Log.d(TAG, "startPrivateCall: ongoing group call, showing toast")
                // Posting to the main Looper creates the Toast on the main thread, whatever thread
                // calls this method.
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(ctx, "当前正在群通话中，无法发起私聊通话", Toast.LENGTH_SHORT).show()
                }
                return
            }
            // 已在私聊通话中，检查是否是同一位朋友
            val savedFriendJson = VideoTrackHolder.getSavedFriendJson()
            // If the saved friend JSON is absent or fails to parse, none of the branches below
            // returns, and the code goes on to start a new call.
            if (savedFriendJson != null) {
                val savedFriend = try {
                    gson.fromJson(savedFriendJson, FriendInfo::class.java)
                } catch (_: Exception) { null }
                if (savedFriend != null) {
                    // Example: with a saved friend of id 42, friendId 42 brings the existing
                    // screen back, while friendId 7 shows a toast with the saved nickname.
                    if (savedFriend.id == friendId) {
                        // 与同一位朋友的 1 对 1 通话，恢复通话界面
                        Log.d(TAG, "startPrivateCall: same friend, restoring existing call")
                        restorePrivateCall()
                        return
                    } else {
                        // 与其他朋友正在通话中，禁止发起新通话
                        Log.d(TAG, "startPrivateCall: different friend, showing toast")
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            Toast.makeText(ctx, "当前正在与 ${savedFriend.showNickName} 通话中", Toast.LENGTH_SHORT).show()
                        }
                        return
                    }
                }
            }
        }

        // Malformed JSON is caught, and the call goes on with an empty ICE server list instead of
        // aborting.
        val iceServers: List<IceServerConfig> = try {
            gson.fromJson(iceServersJson, Array<IceServerConfig>::class.java).toList()
        } catch (e: Exception) {
            Log.e(TAG, "解析 iceServers 失败: ${e.message}")
            emptyList()
        }

        val config = CallConfig(
            baseUrl = baseUrl,
            accessToken = accessToken,
            refreshToken = refreshToken,
            userId = userId,
            mode = mode,
            isHost = isHost,
            iceServers = iceServers
        )

        val friend = FriendInfo(friendId, friendNickName, friendHeadImage)

        val intent = Intent(ctx, PrivateCallActivity::class.java).apply {
            // PrivateCallActivity receives the config and the friend as JSON strings under these
            // two extra keys.
            putExtra("call_config", gson.toJson(config))
            putExtra("friend_info", gson.toJson(friend))
        }

        // Goes through launchCallActivity, so a missing or finishing hostActivity falls back to
        // the application context.
        launchCallActivity(intent)
    }

    /** JSON Bridge: 启动私聊通话 */
    fun startPrivateCall(json: String) {
        // Input that is not a JSON object only logs and returns. Nothing is launched and no
        // listener fires.
        val obj = try { JSONObject(json) } catch (e: Exception) {
            Log.e(TAG, "startPrivateCall(json): invalid json: ${e.message}")
            return
        }

        // iceServersJson, a string holding an array, takes precedence over iceServers, an inline
        // array; with neither key the value is "[]". Example: {"iceServers":[{}]} becomes the
        // string "[{}]". A non-array iceServers value also gives "[]".
        val iceServersJson = if (obj.has("iceServersJson")) {
            obj.optString("iceServersJson", "[]")
        } else if (obj.has("iceServers")) {
            obj.optJSONArray("iceServers")?.toString() ?: "[]"
        } else "[]"

        // Missing keys fall back to defaults: ids become 0, strings become empty, mode becomes
        // "video" and isHost becomes true. So even {} reaches the typed overload.
        startPrivateCall(
            baseUrl = obj.optString("baseUrl", ""),
            accessToken = obj.optString("accessToken", ""),
            refreshToken = obj.optString("refreshToken", ""),
            userId = obj.optLong("userId", 0),
            mode = obj.optString("mode", "video"),
            isHost = obj.optBoolean("isHost", true),
            friendId = obj.optLong("friendId", 0),
            friendNickName = obj.optString("friendNickName", ""),
            friendHeadImage = obj.optString("friendHeadImage", ""),
            iceServersJson = iceServersJson
        )
    }

    /**
     * 启动群聊通话
     *
     * 通话界面将以独立 Activity 的形式展示。
     *
     * @param baseUrl 业务服务后端地址
     * @param accessToken 访问令牌
     * @param refreshToken 刷新令牌
     * @param userId 当前用户ID
     * @param isHost 是否发起方
     * @param groupId 群ID
     * @param inviterId 邀请人ID
     * @param userInfosJson 群成员列表 JSON 数组
     * @param iceServersJson ICE 服务器配置 JSON 数组
     * @param isJoining 是否作为加入方进入
     */
    fun startGroupCall(
        baseUrl: String,
        accessToken: String,
        refreshToken: String,
        userId: Long,
        isHost: Boolean,
        groupId: Long,
        inviterId: Long,
        userInfosJson: String,
        iceServersJson: String,
        isJoining: Boolean = false
    ) {
        Log.d(TAG, "startGroupCall: called, context=${context != null}, userId=$userId, groupId=$groupId, isJoining=$isJoining")
        // Unlike the private overload, this logs before returning when init has not run.
        val ctx = context ?: run {
            Log.e(TAG, "startGroupCall: context is null, aborting!")
            return
        }

        // ==================== 加入方 ====================
        if (isJoining && VideoTrackHolder.hasSavedSession()) {
            // 加入方进入时已有浮窗挂起的会话：恢复该会话
            Log.d(TAG, "startGroupCall: isJoining=true, floating session exists, restoring existing call")
            // A joining user with any saved session, group or private, gets that session back.
            // groupId and the other arguments are not used in this case.
            if (VideoTrackHolder.isGroupSession()) {
                restoreGroupCall()
            } else {
                // 挂起的是私聊会话，恢复私聊通话界面
                restorePrivateCall()
            }
            return
        }

        // 互斥检查：如果已有通话进行中（主动发起通话），禁止发起新通话
        if (VideoTrackHolder.hasSavedSession()) {
            // Reached only when isJoining is false, since a joining call with a session returned
            // above. Example: saved group 12 with groupId 12 restores the screen; groupId 15 shows
            // a toast instead.
            if (VideoTrackHolder.isGroupSession()) {
                // 已在群通话中，检查是否是同一个群
                if (VideoTrackHolder.getSavedGroupId() == groupId) {
                    // 与同一个群的通话，恢复通话界面
                    Log.d(TAG, "startGroupCall: same group, restoring existing call")
                    restoreGroupCall()
                    return
                } else {
                    // 与其他群正在通话中，禁止发起新通话
                    Log.d(TAG, "startGroupCall: different group, showing toast")
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(ctx, "当前正在群通话中，无法加入其他群", Toast.LENGTH_SHORT).show()
                    }
                    return
                }
            } else {
                // 正在私聊通话中，禁止发起群通话
                val savedFriendJson = VideoTrackHolder.getSavedFriendJson()
                // For the toast, the friend's nickname falls back to a fixed placeholder when no
                // saved friend exists or its JSON fails to parse.
                val friendName = savedFriendJson?.let {
                    try { gson.fromJson(it, FriendInfo::class.java)?.showNickName } catch (_: Exception) { null }
                } ?: "好友"
                Log.d(TAG, "startGroupCall: ongoing private call, showing toast")
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(ctx, "当前正在与 $friendName 通话中，无法加入群通话", Toast.LENGTH_SHORT).show()
                }
                return
            }
        }

        val iceServers: List<IceServerConfig> = try {
            gson.fromJson(iceServersJson, Array<IceServerConfig>::class.java).toList()
        } catch (e: Exception) {
            Log.e(TAG, "解析 iceServers 失败: ${e.message}")
            emptyList()
        }

        // Mode is fixed to video for every group call; the typed overload takes no mode argument.
        val config = CallConfig(
            baseUrl = baseUrl,
            accessToken = accessToken,
            refreshToken = refreshToken,
            userId = userId,
            mode = "video",  // 群通话默认视频
            isHost = isHost,
            iceServers = iceServers
        )

        // The members are parsed into GroupUserInfo and serialized again below, so only the fields
        // GroupUserInfo maps reach the Activity. Malformed input gives an empty member list.
        val userInfos: List<GroupUserInfo> = try {
            gson.fromJson(userInfosJson, Array<GroupUserInfo>::class.java).toList()
        } catch (e: Exception) {
            Log.e(TAG, "解析 userInfos 失败: ${e.message}")
            emptyList()
        }

        // GroupCallActivity receives the config and members as JSON strings, and the ids and the
        // isJoining flag as primitive extras.
        val intent = Intent(ctx, GroupCallActivity::class.java).apply {
            putExtra("call_config", gson.toJson(config))
            putExtra("group_id", groupId)
            putExtra("inviter_id", inviterId)
            putExtra("user_infos", gson.toJson(userInfos))
            putExtra("is_joining", isJoining)
        }

        launchCallActivity(intent)
    }

    /** JSON Bridge: 启动群聊通话 */
    fun startGroupCall(json: String) {
        val obj = try { JSONObject(json) } catch (e: Exception) {
            Log.e(TAG, "startGroupCall(json): invalid json: ${e.message}")
            return
        }

        // Same key precedence as the private bridge, applied to both ICE servers and members. For
        // example, {"userInfos":[{}]} yields "[{}]", while {"userInfosJson":"[]"} is used as is.
        val iceServersJson = if (obj.has("iceServersJson")) {
            obj.optString("iceServersJson", "[]")
        } else if (obj.has("iceServers")) {
            obj.optJSONArray("iceServers")?.toString() ?: "[]"
        } else "[]"
        val userInfosJson = if (obj.has("userInfosJson")) {
            obj.optString("userInfosJson", "[]")
        } else if (obj.has("userInfos")) {
            obj.optJSONArray("userInfos")?.toString() ?: "[]"
        } else "[]"

        // Missing keys give 0 for the ids, true for isHost and false for isJoining, so a bridge
        // call with no isJoining flag always takes the non-joining checks.
        startGroupCall(
            baseUrl = obj.optString("baseUrl", ""),
            accessToken = obj.optString("accessToken", ""),
            refreshToken = obj.optString("refreshToken", ""),
            userId = obj.optLong("userId", 0),
            isHost = obj.optBoolean("isHost", true),
            groupId = obj.optLong("groupId", 0),
            inviterId = obj.optLong("inviterId", 0),
            userInfosJson = userInfosJson,
            iceServersJson = iceServersJson,
            isJoining = obj.optBoolean("isJoining", false)
        )
    }

    /**
     * 转发私聊 RTC 消息到当前活跃/挂起的通话 Activity。
     */
    fun forwardPrivateRtcMessage(messageJson: String) {
        val ctx = context ?: return
        // Every private message is first broadcast to the call screen, limited to this package,
        // whether or not a session is saved.
        val intent = Intent("com.jalvevan.rtc.ACTION_RTC_PRIVATE_MESSAGE").apply {
            putExtra("rtc_message", messageJson)
            setPackage(ctx.packageName)
        }
        ctx.sendBroadcast(intent)

        // 浮窗模式下检测挂断类消息（103~106），结束挂起的私聊会话
        if (VideoTrackHolder.hasSavedSession() && !VideoTrackHolder.isGroupSession()) {
            // The checks below run only while a private session is saved. The four hangup types
            // then end that session here, on top of the broadcast above.
            try {
                val json = JSONObject(messageJson)
                val msgType = json.optInt("type", 0)
                when (msgType) {
                    RtcMessageType.RTC_REJECT, RtcMessageType.RTC_CANCEL, RtcMessageType.RTC_FAILED, RtcMessageType.RTC_HANDUP -> {
                        Log.d(TAG, "forwardPrivateRtcMessage: hangup detected during floating")
                        // 通话结束：通知 SDK 调用方
                        val callMode = gson.fromJson(VideoTrackHolder.getSavedConfigJson() ?: "{}", CallConfig::class.java)?.mode ?: "video"
                        // Mode and chat time are read before clearSavedSession is called, so they
                        // come from the session being ended.
                        val callChatTime = VideoTrackHolder.getSavedChatTime()
                        VideoTrackHolder.clearSavedSession()
                        // Example: a saved voice-mode config with chat time 95 produces
                        // onCallEnded("private", "voice", 95).
                        callEndedListener?.onCallEnded("private", callMode, callChatTime)
                    }
                }
            } catch (e: Exception) {
                // Any parse failure, including a message that is not a JSON object, is only
                // logged; the broadcast above has already gone out.
                Log.e(TAG, "forwardPrivateRtcMessage: error: ${e.message}")
            }
        }
    }

    /**
     * 转发群聊 RTC 消息到当前活跃/挂起的通话 Activity。
     * 同时处理浮窗模式下的离开/退出/状态更新消息，维护 savedUserInfosJson 正确性。
     */
    fun forwardGroupRtcMessage(messageJson: String) {
        val ctx = context ?: return
        val intent = Intent("com.jalvevan.rtc.ACTION_RTC_GROUP_MESSAGE").apply {
            putExtra("rtc_message", messageJson)
            setPackage(ctx.packageName)
        }
        // Same extra key as for private messages, but a different action, so only receivers of
        // group messages get it.
        ctx.sendBroadcast(intent)

        // 如果有活跃群通话会话，始终在此处理群消息以维护 savedUserInfosJson
        if (VideoTrackHolder.hasSavedSession() && VideoTrackHolder.isGroupSession()) {
            // 缓冲群消息
            VideoTrackHolder.addPendingGroupMessage(messageJson)
            // The message was buffered just above, before any type check, so every type is kept in
            // VideoTrackHolder, not only the ones handled below.
            try {
                val json = JSONObject(messageJson)
                val msgType = json.optInt("type", 0)
                // sendId defaults to 0 when the field is absent.
                val sendId = json.optLong("sendId", 0)

                // 202~205：成员离开/退出类消息
                if (msgType in 202 until 206) {

                    // 解析 savedUserInfosJson 的 JSON，操作 List<GroupUserInfo> 对象
                    val savedJson = VideoTrackHolder.getSavedUserInfosJson()
                    // TypeToken keeps the generic element type at runtime, so Gson builds
                    // GroupUserInfo objects in a mutable list that removeAll can change.
                    val type = object : TypeToken<MutableList<GroupUserInfo>>() {}.type
                    // A missing saved list is read as an empty list.
                    val savedList: MutableList<GroupUserInfo> = gson.fromJson(savedJson ?: "[]", type)

                    // This type names the affected users inside content instead of using sendId.
                    // Example: content {"userIds":[5,0,7]} removes members 5 and 7, and the 0
                    // entry is skipped.
                    if (msgType == RtcMessageType.RTC_GROUP_FAILED) {
                        // 解析 messageJson.content (JSON字符串) 中的 userIds
                        try {
                            val content = json.optString("content", "")
                            if (content.isNotEmpty()) {
                                val contentJson = JSONObject(content)
                                val userIdsArray = contentJson.optJSONArray("userIds")
                                val userIds = mutableListOf<Long>()
                                if (userIdsArray != null) {
                                    for (i in 0 until userIdsArray.length()) {
                                        val uid = userIdsArray.optLong(i, 0)
                                        if (uid != 0L) userIds.add(uid)
                                    }
                                }

                                if (userIds.isNotEmpty()) {
                                    savedList.removeAll { it.id in userIds }
                                }
                            }
                        } catch (e: Exception) {
                            // Bad content leaves the list unchanged, but the list is still written
                            // back below.
                            Log.w(TAG, "forwardGroupRtcMessage: parse FAILED content error: ${e.message}")
                        }
                    } else {
                        // 其他退出类消息：按 sendId 移除
                        savedList.removeAll { it.id == sendId }
                    }

                    // The list is written back after every leave message, even when nothing was
                    // removed.
                    val newJson = gson.toJson(savedList)
                    VideoTrackHolder.updateSavedUserInfosJson(newJson)
                    Log.d(TAG, "forwardGroupRtcMessage: type=$msgType sendId=$sendId quit, remaining=${savedList.size}")

                // The call ends when at most one member is left. Example: saved ids [1,2,3] and a
                // leave from 2 give [1,3], so the call goes on; a later leave from 3 gives [1],
                // and the saved call ends here.
                if (savedList.size <= 1) {
                    // 群里只剩自己，立即停止浮窗服务
                    Log.d(TAG, "forwardGroupRtcMessage: all peers left, stopping floating service")
                    // 先发送 groupQuit 通知其他人自己离开
                    val savedGroupId = VideoTrackHolder.getSavedGroupId()
                    (VideoTrackHolder.getSavedSignalingClient() as? SignalingClient)
                        ?.groupQuit(savedGroupId, null)                    // 停止 FloatingCallService
                    // groupQuit above is sent only when the saved client is a SignalingClient. The
                    // floating service is then stopped by class name, and a missing class or a
                    // failed stop is only logged.
                    try {
                        val callCtx = context
                            if (callCtx != null) {
                                callCtx.stopService(
                                    Intent(callCtx, Class.forName("com.jalvevan.rtc.service.FloatingCallService"))
                                )
                            }
                    } catch (e: Exception) {
                        Log.w(TAG, "restorePrivateCall: failed to stop floating service: ${e.message}")
                    }
                    // Chat time is read before clearGroupSession, and the ending is then reported
                    // as a group video call.
                    val callChatTime = VideoTrackHolder.getSavedChatTime()
                    VideoTrackHolder.clearGroupSession()
                    callEndedListener?.onCallEnded("group", "video", callChatTime)
                }
                } else if (msgType == RtcMessageType.RTC_GROUP_DEVICE) {
                    // This type carries the sender's camera and microphone state as a JSON string
                    // in content. A message with no sender or no content changes nothing.
                    val content = json.optString("content", "")
                    if (sendId != 0L && content.isNotEmpty()) {
                        val contentObj = JSONObject(content)
                        val isCamera = contentObj.optBoolean("isCamera", false)
                        // Absent flags default to camera off and microphone on.
                        val isMicroPhone = contentObj.optBoolean("isMicroPhone", true)

                        val savedJson = VideoTrackHolder.getSavedUserInfosJson()
                        val type = object : TypeToken<MutableList<GroupUserInfo>>() {}.type
                        val savedList: MutableList<GroupUserInfo> = gson.fromJson(savedJson ?: "[]", type)

                        // Only an existing member is updated; a sendId that is not in the saved
                        // list adds nobody.
                        val index = savedList.indexOfFirst { it.id == sendId }
                        if (index >= 0) {
                            val userInfo = savedList[index]
                            // The new entry copies id, nickname, head image and screen-share
                            // state, and takes the two new flags.
                            savedList[index] = GroupUserInfo(
                                id = userInfo.id,
                                nickName = userInfo.nickName,
                                headImage = userInfo.headImage,
                                isCamera = isCamera,
                                isMicroPhone = isMicroPhone,
                                isShareScreen = userInfo.isShareScreen
                            )
                            val newJson = gson.toJson(savedList)
                            VideoTrackHolder.updateSavedUserInfosJson(newJson)
                            Log.d(TAG, "forwardGroupRtcMessage: updated userInfos for $sendId camera=$isCamera mic=$isMicroPhone")
                        }
                    }
                }
            } catch (e: Exception) {
                // Invalid content in a device message also ends up here, after the message was
                // already broadcast and buffered.
                Log.e(TAG, "forwardGroupRtcMessage: error: ${e.message}")
            }
        }
    }

    // ==================== 通话结束事件接收 ====================

    private fun registerCallEndedReceivers() {
        // Without the context set by init this does nothing. Each call creates four new receivers
        // and replaces the previous objects in the fields.
        val ctx = context ?: return

        // 私聊通话结束
        privateCallEndedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent or missing extras give mode "video" and chat time 0.
                val mode = intent?.getStringExtra("mode") ?: "video"
                val chatTime = intent?.getIntExtra("chatTime", 0) ?: 0
                Log.d(TAG, "Private call ended, mode=$mode, chatTime=$chatTime")
                callEndedListener?.onCallEnded("private", mode, chatTime)
            }
        }

        // 群聊通话结束
        groupCallEndedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Group endings always report mode "video", whatever the broadcast holds.
                val chatTime = intent?.getIntExtra("chatTime", 0) ?: 0
                Log.d(TAG, "Group call ended, chatTime=$chatTime")
                callEndedListener?.onCallEnded("group", "video", chatTime)
            }
        }

        // 邀请成员请求
        inviteMemberReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val groupId = intent?.getLongExtra("invite_group_id", 0L) ?: 0L
                // A missing id array gives an empty list, serialized as "[]".
                val existingIds = intent?.getLongArrayExtra("existing_user_ids") ?: longArrayOf()
                val existingIdsJson = gson.toJson(existingIds.toList())
                Log.d(TAG, "Invite member request for group $groupId")
                inviteMemberListener?.onInviteMember(groupId, existingIdsJson)
            }
        }

        // 通话最小化到浮窗
        callMinimizedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The default mode here is "voice", unlike the private-ended default of "video".
                val mode = intent?.getStringExtra("mode") ?: "voice"
                val chatTime = intent?.getIntExtra("chatTime", 0) ?: 0
                Log.d(TAG, "Call minimized, mode=$mode, chatTime=$chatTime")
                callMinimizedListener?.onCallMinimized(mode, chatTime)
            }
        }

        // These action strings must equal the ones the senders use, or the receivers never fire.
        val privateFilter = IntentFilter("com.jalvevan.rtc.ACTION_PRIVATE_CALL_ENDED")
        val groupFilter = IntentFilter("com.jalvevan.rtc.ACTION_GROUP_CALL_ENDED")
        val inviteFilter = IntentFilter("com.jalvevan.rtc.ACTION_INVITE_MEMBER")
        val minimizeFilter = IntentFilter(ACTION_CALL_MINIMIZED)

        // RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU). It keeps broadcasts from other
        // apps from reaching these receivers. Older versions require the signature permission that
        // only this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(privateCallEndedReceiver, privateFilter, Context.RECEIVER_NOT_EXPORTED)
            ctx.registerReceiver(groupCallEndedReceiver, groupFilter, Context.RECEIVER_NOT_EXPORTED)
            ctx.registerReceiver(inviteMemberReceiver, inviteFilter, Context.RECEIVER_NOT_EXPORTED)
            ctx.registerReceiver(callMinimizedReceiver, minimizeFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Only senders holding this permission are delivered to these receivers. The null
            // handler makes onReceive run on the main thread.
            val permission = receiverPermission(ctx)
            ctx.registerReceiver(privateCallEndedReceiver, privateFilter, permission, null)
            ctx.registerReceiver(groupCallEndedReceiver, groupFilter, permission, null)
            ctx.registerReceiver(inviteMemberReceiver, inviteFilter, permission, null)
            ctx.registerReceiver(callMinimizedReceiver, minimizeFilter, permission, null)
        }
    }

    private fun unregisterCallEndedReceivers() {
        // Does nothing before init or after destroy, since it needs the context the receivers were
        // registered on. An exception from a removal is logged, not thrown.
        val ctx = context ?: return
        try {
            privateCallEndedReceiver?.let { ctx.unregisterReceiver(it) }
            groupCallEndedReceiver?.let { ctx.unregisterReceiver(it) }
            inviteMemberReceiver?.let { ctx.unregisterReceiver(it) }
            callMinimizedReceiver?.let { ctx.unregisterReceiver(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Unregister receivers error: ${e.message}")
        }
    }
}
