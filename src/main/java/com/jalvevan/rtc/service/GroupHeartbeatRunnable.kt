/*
 * Each run sends a heartbeat for the group, then reposts itself on the service handler to run
 * again 15 seconds later.
 */
package com.jalvevan.rtc.service

import com.jalvevan.rtc.signaling.SignalingClient

class GroupHeartbeatRunnable(
    private val signalingClient: SignalingClient,
    private val groupId: Long,
    private val service: FloatingCallService
) : Runnable {
    override fun run() {
        signalingClient.groupHeartbeat(groupId, null)
        service.handler.postDelayed(this, 15_000)
    }
}
