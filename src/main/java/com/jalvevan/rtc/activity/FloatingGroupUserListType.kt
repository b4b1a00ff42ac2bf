/*
 * Captures List<GroupUserInfo> as a Gson type so that a JSON array can be read into it.
 */
package com.jalvevan.rtc.activity

import com.jalvevan.rtc.model.GroupUserInfo
import com.google.gson.reflect.TypeToken

class FloatingGroupUserListType : TypeToken<List<GroupUserInfo>>()
