/*
 * Sends call signaling to an HTTP backend with OkHttp, asynchronously, and reports each outcome
 * through an ApiCallback that runs on OkHttp's threads. Every private and group call method passes
 * into execute, which builds a request carrying the current access token, parses the JSON reply
 * into ApiResult and treats a code of 200 as success. A 401 code on a first attempt parks the
 * request in a shared retry queue and fires onTokenExpired once per refresh cycle. The owner is
 * then expected to get new tokens, for example through refreshToken, and pass them to
 * updateTokens, which replays the queued requests.
 */
package com.jalvevan.rtc.signaling

import com.jalvevan.rtc.model.CallConfig
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 信令 HTTP 客户端，封装所有信令相关接口。
 * 提供 Token 失效检测、401 拦截队列、refreshToken 刷新接口等机制。
 */
class SignalingClient(private val config: CallConfig) {

    /**
     * One client serves every call, so the 10 s connect and 30 s read timeouts apply to each call,
     * and destroy can cancel all of them through its dispatcher.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * A single Gson instance handles both request serialization and response parsing.
     */
    private val gson = Gson()

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    // 动态持有的 Token（init 时从 config 初始化，刷新后更新）
    private var currentRefreshToken: String = config.refreshToken

    // ==================== 401 拦截队列 ====================

    private val pendingRetryQueue = mutableListOf<() -> Unit>()
    /**
     * Read and written only inside synchronized(pendingRetryQueue). It is true from the moment
     * onTokenExpired fires until updateTokens flushes the queue, so concurrent 401s join the queue
     * without firing the callback again.
     */
    @Volatile private var isRefreshing = false

    /** Token 失效时回调，由上层负责刷新 Token 并调用 updateTokens，可选 */
    var onTokenExpired: (() -> Unit)? = null

    // ==================== 内部通用方法 ====================

    private fun buildRequest(url: String, method: String, body: Any? = null): Request {
        // The access token is read from config each time a request is built, so a retry built
        // after updateTokens carries the new token.
        val builder = Request.Builder()
            .url("${config.baseUrl}$url")
            .header("accessToken", config.accessToken)

        // The method name is uppercased, so "post" also works; any other name leaves OkHttp's
        // default of GET.
        when (method.uppercase()) {
            "GET" -> builder.get()
            "POST" -> {
                // A null body still sends an empty JSON-typed body, because OkHttp's post and put
                // require one.
                val reqBody = if (body != null) {
                    // A String is sent as is and is taken to be JSON already; any other object
                    // goes through Gson, so mapOf("groupId" to 5) becomes {"groupId":5}.
                    val json = if (body is String) body else gson.toJson(body)
                    json.toRequestBody(JSON_TYPE)
                } else {
                    "".toRequestBody(JSON_TYPE)
                }
                builder.post(reqBody)
            }
            "PUT" -> {
                val reqBody = if (body != null) {
                    val json = if (body is String) body else gson.toJson(body)
                    json.toRequestBody(JSON_TYPE)
                } else {
                    "".toRequestBody(JSON_TYPE)
                }
                builder.put(reqBody)
            }
        }
        return builder.build()
    }

    /**
     * isRetry is true only for replays from the retry queue, which caps each request at one retry.
     */
    private fun execute(url: String, method: String, body: Any?, callback: ApiCallback?, isRetry: Boolean = false) {
        val request = buildRequest(url, method, body)
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Transport failures such as timeouts or no connection never enter the retry queue
                // and go straight to onError.
                callback?.onError(e.message ?: "网络请求失败")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A missing body becomes an empty string, and Gson returns null for it. That
                    // null fails the non-null ApiResult assignment and ends in the catch as a
                    // parse error.
                    val responseBody = it.body?.string().orEmpty()

                    try {
                        val result: ApiResult = gson.fromJson(responseBody, ApiResult::class.java)
                        // Only the JSON code field decides the outcome; the HTTP status is not
                        // checked.
                        if (result.code == 200) {
                            callback?.onSuccess(result.data)
                        } else if (result.code == 401 && !isRetry) {
                            // A second 401, on the replayed request, skips this branch and reaches
                            // onError.
                            enqueueRetryAfterTokenRefresh(url, method, body, callback)
                        } else {
                            callback?.onError(result.message ?: "请求失败")
                        }
                    } catch (e: Exception) {
                        callback?.onError("解析响应失败: ${e.message}")
                    }
                }
            }
        })
    }

    /**
     * The queued closure captures the original arguments, so the replay rebuilds the request from
     * scratch with the new token.
     */
    private fun enqueueRetryAfterTokenRefresh(url: String, method: String, body: Any?, callback: ApiCallback?) {
        synchronized(pendingRetryQueue) {
            pendingRetryQueue.add {
                execute(url, method, body, callback, true)
            }
            // Only the first 401 of a cycle notifies the owner, and it does so while holding the
            // lock on an OkHttp thread.
            if (!isRefreshing) {
                isRefreshing = true
                onTokenExpired?.invoke()
            }
        }
    }

    private fun flushPendingRetryQueue() {
        val queue: List<() -> Unit>
        synchronized(pendingRetryQueue) {
            // If no refresh is pending, for example when updateTokens is called without an earlier
            // 401, the queue is left untouched.
            if (!isRefreshing) return
            isRefreshing = false
            // The queue is copied and cleared under the lock, then run outside it. Each replay
            // only enqueues a new async call and never re-enters the queue, because it runs with
            // isRetry set.
            queue = pendingRetryQueue.toList()
            pendingRetryQueue.clear()
        }
        queue.forEach { it() }
    }

    // ==================== 私聊通话接口 ====================

    fun privateSetup(uid: Long, mode: String, callback: ApiCallback?) {
        execute("/webrtc/private/setup?uid=$uid&mode=$mode", "POST", null, callback)
    }

    fun privateAccept(uid: Long, callback: ApiCallback?) {
        execute("/webrtc/private/accept?uid=$uid", "POST", null, callback)
    }

    fun privateReject(uid: Long, callback: ApiCallback?) {
        execute("/webrtc/private/reject?uid=$uid", "POST", null, callback)
    }

    fun privateCancel(uid: Long, callback: ApiCallback?) {
        execute("/webrtc/private/cancel?uid=$uid", "POST", null, callback)
    }

    fun privateHandup(uid: Long, callback: ApiCallback?) {
        execute("/webrtc/private/handup?uid=$uid", "POST", null, callback)
    }

    fun privateFailed(uid: Long, reason: String, callback: ApiCallback?) {
        execute("/webrtc/private/failed?uid=$uid&reason=$reason", "POST", null, callback)
    }

    fun privateOffer(uid: Long, offer: Any, callback: ApiCallback?) {
        execute("/webrtc/private/offer?uid=$uid", "POST", offer, callback)
    }

    fun privateAnswer(uid: Long, answer: Any, callback: ApiCallback?) {
        execute("/webrtc/private/answer?uid=$uid", "POST", answer, callback)
    }

    fun privateCandidate(uid: Long, candidate: Any, callback: ApiCallback?) {
        execute("/webrtc/private/candidate?uid=$uid", "POST", candidate, callback)
    }

    fun privateHeartbeat(uid: Long, callback: ApiCallback?) {
        execute("/webrtc/private/heartbeat?uid=$uid", "POST", null, callback)
    }

    // ==================== 群聊通话接口 ====================

    fun groupSetup(groupId: Long, userInfos: Any, callback: ApiCallback?) {
        // Group calls that carry user lists or peer data send them as a JSON object built from
        // this map; the other group calls put groupId in the query string.
        execute("/webrtc/group/setup", "POST", mapOf("groupId" to groupId, "userInfos" to userInfos), callback)
    }

    fun groupAccept(groupId: Long, callback: ApiCallback?) {
        execute("/webrtc/group/accept?groupId=$groupId", "POST", null, callback)
    }

    fun groupReject(groupId: Long, callback: ApiCallback?) {
        execute("/webrtc/group/reject?groupId=$groupId", "POST", null, callback)
    }

    fun groupJoin(groupId: Long, callback: ApiCallback?) {
        execute("/webrtc/group/join?groupId=$groupId", "POST", null, callback)
    }

    fun groupInvite(groupId: Long, userInfos: Any, callback: ApiCallback?) {
        execute("/webrtc/group/invite", "POST", mapOf("groupId" to groupId, "userInfos" to userInfos), callback)
    }

    fun groupOffer(groupId: Long, userId: Long, offer: Any, callback: ApiCallback?) {
        execute("/webrtc/group/offer", "POST", mapOf("groupId" to groupId, "userId" to userId, "offer" to offer), callback)
    }

    fun groupAnswer(groupId: Long, userId: Long, answer: Any, callback: ApiCallback?) {
        execute("/webrtc/group/answer", "POST", mapOf("groupId" to groupId, "userId" to userId, "answer" to answer), callback)
    }

    fun groupQuit(groupId: Long, callback: ApiCallback?) {
        execute("/webrtc/group/quit?groupId=$groupId", "POST", null, callback)
    }

    fun groupCancel(groupId: Long, callback: ApiCallback?) {
        execute("/webrtc/group/cancel?groupId=$groupId", "POST", null, callback)
    }

    fun groupCandidate(groupId: Long, userId: Long, candidate: Any, callback: ApiCallback?) {
        execute("/webrtc/group/candidate", "POST", mapOf("groupId" to groupId, "userId" to userId, "candidate" to candidate), callback)
    }

    fun groupDevice(groupId: Long, isCamera: Boolean, isMicroPhone: Boolean, isShareScreen: Boolean, callback: ApiCallback?) {
        execute("/webrtc/group/device", "POST", mapOf("groupId" to groupId, "isCamera" to isCamera, "isMicroPhone" to isMicroPhone, "isShareScreen" to isShareScreen), callback)
    }

    fun groupInfo(groupId: Long, callback: ApiCallback?) {
        // This is the only GET endpoint, so buildRequest attaches no body.
        execute("/webrtc/group/info?groupId=$groupId", "GET", null, callback)
    }

    fun groupHeartbeat(groupId: Long, callback: ApiCallback?) {
        execute("/webrtc/group/heartbeat?groupId=$groupId", "POST", null, callback)
    }

    // ==================== Token 刷新 ====================

    /** 使用 refreshToken 请求刷新 accessToken */
    fun refreshToken(callback: ApiCallback?) {
        // This call bypasses execute. It sends the refreshToken header instead of accessToken, and
        // a 401 here goes to onError rather than the queue, so a failed refresh cannot queue
        // itself.
        val request = Request.Builder()
            .url("${config.baseUrl}/refreshToken")
            .header("refreshToken", currentRefreshToken)
            .put("".toRequestBody(JSON_TYPE))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback?.onError(e.message ?: "网络请求失败")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val responseBody = it.body?.string().orEmpty()
                    try {
                        val result: ApiResult = gson.fromJson(responseBody, ApiResult::class.java)
                        if (result.code == 200) {
                            // The new tokens are only handed back in data; the caller must pass
                            // them to updateTokens itself.
                            callback?.onSuccess(result.data)
                        } else {
                            callback?.onError(result.message ?: "Token刷新失败")
                        }
                    } catch (e: Exception) {
                        callback?.onError("解析响应失败: ${e.message}")
                    }
                }
            }
        })
    }

    /** 外部更新 Token 后逐一重试拦截队列 */
    fun updateTokens(accessToken: String, refreshToken: String) {
        // This writes into the shared config object, so every request built afterwards uses the
        // new token.
        config.accessToken = accessToken
        currentRefreshToken = refreshToken
        // The flush runs after both tokens are stored, so the replays pick up the new access
        // token.
        flushPendingRetryQueue()
    }

    /** 释放资源 */
    fun destroy() {
        // Cancelling queued and running calls makes OkHttp report them through onFailure, so
        // pending callbacks may still receive onError.
        client.dispatcher.cancelAll()
    }

    // ==================== 数据类 ====================

    interface ApiCallback {
        /**
         * data is whatever Gson produced for the untyped field: maps, lists, strings or Double for
         * numbers.
         */
        fun onSuccess(data: Any?)
        fun onError(message: String)
    }

    /**
     * Every field has a default, so fields missing from the JSON keep them. A reply without a code
     * stays at 0 and ends in onError.
     */
    data class ApiResult(
        val code: Int = 0,
        val message: String? = null,
        val data: Any? = null
    )
}
