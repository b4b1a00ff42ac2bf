/*
 * Describes a friend by id, display name and image, with optional company name.
 */
package com.jalvevan.rtc.model

data class FriendInfo(
    val id: Long,
    val showNickName: String,
    val headImage: String,
    val companyName: String? = null
)
