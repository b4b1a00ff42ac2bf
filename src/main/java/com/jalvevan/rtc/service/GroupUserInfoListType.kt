/*
 * Captures List<GroupUserInfo> as a Gson TypeToken so that JSON lists deserialize with their
 * element type.
 */
package com.jalvevan.rtc.service

import com.jalvevan.rtc.model.GroupUserInfo
import com.google.gson.reflect.TypeToken

class GroupUserInfoListType : TypeToken<List<GroupUserInfo>>()
