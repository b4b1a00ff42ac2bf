/*
 * Once WebRTC has created an offer during a one-to-one voice call, this callback serializes it as
 * JSON with type and sdp keys and sends it to the session's friend via privateOffer. A failure is
 * only logged.
 */
package com.jalvevan.rtc.service

import android.util.Log
import com.jalvevan.rtc.webrtc.WebRtcClient
import com.google.gson.Gson
import org.webrtc.SessionDescription

class ContinueVoiceCallSdpCallback(
    private val session: FloatingCallService.PrivateFloatingSession
) : WebRtcClient.SdpCallback {
    override fun onSuccess(sdp: SessionDescription) {
        val offer = mapOf(
            "type" to sdp.type.canonicalForm(),
            "sdp" to sdp.description
        )
        session.signalingClient.privateOffer(session.friend.id, Gson().toJson(offer), null)
    }

    override fun onError(error: String) {
        Log.e("FloatingCallService", "continueVoiceCallSetupWhileFloating: createOffer failed: $error")
    }
}
