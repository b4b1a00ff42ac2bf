/*
 * When WebRTC has produced an answer to one group member's offer, this callback serializes it as
 * JSON with type and sdp keys and sends it back to that member via groupAnswer. A failure is only
 * logged.
 */
package com.jalvevan.rtc.service

import android.util.Log
import com.jalvevan.rtc.webrtc.WebRtcClient
import com.google.gson.Gson
import org.webrtc.SessionDescription

class HandleGroupOfferSdpCallback(
    private val session: FloatingCallService.GroupFloatingSession,
    private val remoteUserId: Long
) : WebRtcClient.SdpCallback {
    override fun onSuccess(sdp: SessionDescription) {
        val answer = mapOf("type" to sdp.type.canonicalForm(), "sdp" to sdp.description)
        session.signalingClient.groupAnswer(session.groupId, remoteUserId, Gson().toJson(answer), null)
        Log.d("FloatingCallService", "handleGroupOffer: sent answer for user=$remoteUserId")
    }
    override fun onError(error: String) {
        Log.e("FloatingCallService", "handleGroupOffer: createAnswer failed for user=$remoteUserId, error=$error")
    }
}
