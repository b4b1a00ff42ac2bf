/*
 * Handles the server's reply to accepting a group call: on success the activity enters the
 * chatting state, marks the group session connected, redraws its UI and starts the call timer and
 * heartbeat; on error the call closes with the message attached.
 */
package com.jalvevan.rtc.activity

import com.jalvevan.rtc.model.CallState
import com.jalvevan.rtc.signaling.SignalingClient

class GroupAcceptCallback(private val activity: GroupCallActivity) : SignalingClient.ApiCallback {
    override fun onSuccess(data: Any?) {
        activity.handler.post {
            // The state is set before updateUIForState so the redraw shows the chatting layout,
            // and all of these steps run on the activity's handler.
            activity.state = CallState.CHATING
            activity.markGroupSessionConnected()
            activity.updateUIForState()
            activity.startChatTime(true)
            activity.startHeartBeat()
        }
    }

    override fun onError(message: String) {
        activity.handler.post { activity.close("接听失败: $message") }
    }
}
