/*
 * Bundles a call's server address, tokens, user, mode, host role and ICE servers; only accessToken
 * can be reassigned.
 */
package com.jalvevan.rtc.model

data class CallConfig(
    val baseUrl: String,
    var accessToken: String,
    val refreshToken: String,
    val userId: Long,
    val mode: String,
    val isHost: Boolean,
    val iceServers: List<IceServerConfig>
)
