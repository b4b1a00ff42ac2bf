/*
 * A predicate that is true for the GroupUserInfo whose id equals the given uid.
 */
package com.jalvevan.rtc.activity

import com.jalvevan.rtc.model.GroupUserInfo

class GroupUserMatchOnRtcFailed(private val uid: Long) : (GroupUserInfo) -> Boolean {
    override fun invoke(it: GroupUserInfo) = it.id == uid
}
