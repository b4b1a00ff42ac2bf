/*
 * Lets a test act as the other participant. handle records each push queued for this user and
 * reacts by offering, answering, applying an answer or adding an ICE candidate on a WebRtcClient
 * for the sender. Every resulting description or candidate goes back through the backend by post.
 * Clients are created on first use per sender and share one local stream, and connected turns true
 * once any of them connects.
 */
package com.jalvevan.rtc

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.jalvevan.rtc.model.RtcMessage
import com.jalvevan.rtc.webrtc.WebRtcClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.RuntimeEnvironment
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The other user's phone: it calls the backend's endpoints with its own token and runs one peer
 * connection per remote user, answering offers and offering where the protocol says so
 * (102 accepted, 201 naming it, 207 a joiner).
 */
class RemoteUser(private val baseUrl: String, val id: Long, private val token: String, val groupId: Long = 0) {

    private val http = OkHttpClient()
    private val gson = Gson()
    /**
     * Copy-on-write, so types() can iterate while handle appends.
     */
    val received = CopyOnWriteArrayList<RtcMessage>()
    val peers = mutableMapOf<Long, WebRtcClient>()
    @Volatile var connected = false
    private var stream: MediaStream? = null

    fun types(): List<Int> = received.map { it.type }

    /**
     * Blocking POST of a JSON body with this user's accessToken header; returns the response text,
     * and the !! throws if there is no body.
     */
    fun post(path: String, body: String = ""): String = http.newCall(
        Request.Builder().url(baseUrl + path).header("accessToken", token)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
    ).execute().use { it.body!!.string() }

    fun handle(json: String) {
        val msg = gson.fromJson(json, RtcMessage::class.java)
        received += msg
        // Messages without a sender are recorded but not acted on.
        val from = msg.sendId ?: return
        when (msg.type) {
            102, 207 -> offer(from)
            // The content is a JSON array of user ids; for example "[1,2]" makes user 2 offer to
            // the sender.
            201 -> if (JsonParser.parseString(msg.content).asJsonArray.any { it.asLong == id }) offer(from)
            107, 208 -> peer(from).createAnswer(SessionDescription(SessionDescription.Type.OFFER, field(msg, "sdp")), send(from, "answer"))
            108, 209 -> peers[from]?.setRemoteDescription(SessionDescription(SessionDescription.Type.ANSWER, field(msg, "sdp")))
            109, 210 -> peers[from]?.addIceCandidate(
                IceCandidate(field(msg, "sdpMid"), (gson.fromJson(msg.content, Map::class.java)["sdpMLineIndex"] as Double).toInt(), field(msg, "candidate"))
            )
        }
    }

    /**
     * The content must be a JSON object whose name key holds a string; anything else fails the
     * cast.
     */
    private fun field(msg: RtcMessage, name: String) = gson.fromJson(msg.content, Map::class.java)[name] as String

    private fun offer(to: Long) = peer(to).createOffer(send(to, "offer"))

    /** Sends a description or candidate to [to] through the private or the group endpoint. */
    private fun relay(to: Long, kind: String, json: String) {
        // A groupId of 0 selects the private endpoint. The group body nests the payload under
        // kind, e.g. {"groupId":9,"userId":1,"offer":"{…}"}, with the inner JSON as a string.
        if (groupId == 0L) post("/webrtc/private/$kind?uid=$to", json)
        else post("/webrtc/group/$kind", gson.toJson(mapOf("groupId" to groupId, "userId" to to, kind to json)))
    }

    private fun send(to: Long, kind: String) = object : WebRtcClient.SdpCallback {
        override fun onSuccess(sdp: SessionDescription) =
            relay(to, kind, gson.toJson(mapOf("type" to sdp.type.canonicalForm(), "sdp" to sdp.description)))

        // A failed offer or answer fails the test.
        override fun onError(error: String) = throw AssertionError(error)
    }

    @Synchronized
    private fun peer(userId: Long): WebRtcClient = peers.getOrPut(userId) {
        WebRtcClient.initFactory(RuntimeEnvironment.getApplication())
        val factory = WebRtcClient.getFactory()
        val local = stream ?: factory.createLocalMediaStream("remote-$id").apply {
            addTrack(factory.createAudioTrack("a$id", factory.createAudioSource(MediaConstraints())))
            addTrack(factory.createVideoTrack("v$id", factory.createVideoSource(false)))
        }.also { stream = it }
        WebRtcClient(RuntimeEnvironment.getApplication(), emptyList(), object : WebRtcClient.WebRtcListener {
            override fun onConnected() { connected = true }
            override fun onDisconnected() {}
            override fun onConnectionFailed() {}
            override fun onIceCandidate(candidate: IceCandidate) = relay(userId, "candidate",
                gson.toJson(mapOf("sdpMid" to candidate.sdpMid, "sdpMLineIndex" to candidate.sdpMLineIndex, "candidate" to candidate.sdp)))
            override fun onRemoteVideoTrack(track: VideoTrack) {}
            override fun onRemoteAudioTrack(track: AudioTrack) {}
        }).apply { createPeerConnection(local) }
    }
}
