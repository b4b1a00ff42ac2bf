/*
 * Forwards a token expiry to RtcManager's listener, and does nothing when no listener is
 * registered.
 */
package com.jalvevan.rtc.activity

import com.jalvevan.rtc.RtcManager

object PrivateTokenExpiredAction : () -> Unit {
    override fun invoke() {
        RtcManager.getInstance().tokenExpiredListener?.onTokenExpired()
    }
}
