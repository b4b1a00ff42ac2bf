/*
 * Handles the server's reply to accepting a private call: success is only logged, and an error
 * message is shown as the activity's tip through its handler.
 */
package com.jalvevan.rtc.activity

import android.util.Log
import com.jalvevan.rtc.signaling.SignalingClient

class PrivateAcceptCallback(private val activity: PrivateCallActivity) : SignalingClient.ApiCallback {
    override fun onSuccess(data: Any?) {
        Log.d("PrivateCallActivity", "Accept sent")
    }

    override fun onError(message: String) {
        activity.handler.post { activity.setTip(message) }
    }
}
