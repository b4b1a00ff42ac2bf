/*
 * Carries a call message: sender, receiver, group, integer type, text content and self-sent flag.
 */
package com.jalvevan.rtc.model

data class RtcMessage(
    val id: Long? = null,
    val sendId: Long? = null,
    val recvId: Long? = null,
    val groupId: Long? = null,
    val type: Int = 0,
    val content: String? = null,
    val selfSend: Boolean = false
)
