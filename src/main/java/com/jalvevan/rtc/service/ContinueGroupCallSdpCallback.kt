/*
 * Once WebRTC has created an offer for one remote member of a group call, this callback sends it
 * to that member through the floating session's signaling client, scoped to the session's groupId.
 * A failure is only logged.
 */
package com.jalvevan.rtc.service

import android.util.Log
import com.jalvevan.rtc.webrtc.WebRtcClient
import com.google.gson.Gson
import org.webrtc.SessionDescription

class ContinueGroupCallSdpCallback(
    private val session: FloatingCallService.GroupFloatingSession,
    private val remoteUserId: Long
) : WebRtcClient.SdpCallback {
    override fun onSuccess(sdp: SessionDescription) {
        // canonicalForm gives the lowercase type name, such as "offer", beside the raw SDP text.
        val offer = mapOf("type" to sdp.type.canonicalForm(), "sdp" to sdp.description)
        session.signalingClient.groupOffer(session.groupId, remoteUserId, Gson().toJson(offer), null)
        Log.d("FloatingCallService", "continueGroupCallSetupWhileFloating: sent offer for user=$remoteUserId")
    }
    override fun onError(error: String) {
        Log.e("FloatingCallService", "continueGroupCallSetupWhileFloating: createOffer failed for user=$remoteUserId, error=$error")
    }
}
