/*
 * Describes a group call member with camera, microphone and screen-share flags; Gson also fills id
 * from "userId" and nickName from "showNickName" when reading JSON.
 */
package com.jalvevan.rtc.model

import com.google.gson.annotations.SerializedName

data class GroupUserInfo(
    @SerializedName(value = "id", alternate = ["userId"])
    val id: Long,
    @SerializedName(value = "nickName", alternate = ["showNickName"])
    val nickName: String,
    val headImage: String,
    val isCamera: Boolean = false,
    val isMicroPhone: Boolean = true,
    val isShareScreen: Boolean = false
)
