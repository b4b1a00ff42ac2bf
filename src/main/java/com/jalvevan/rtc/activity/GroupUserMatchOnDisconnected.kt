/*
 * A predicate that is true for the GroupUserInfo whose id equals the userId it was built with.
 */
package com.jalvevan.rtc.activity

import com.jalvevan.rtc.model.GroupUserInfo

class GroupUserMatchOnDisconnected(private val userId: Long) : (GroupUserInfo) -> Boolean {
    override fun invoke(it: GroupUserInfo) = it.id == userId
}
