/*
 * Defines integer message type codes, the 100 range for one-to-one calls and the 200 range for
 * group calls.
 */
package com.jalvevan.rtc.model

object RtcMessageType {
    /**
     * Codes 100 to 106 handle setup, accept, reject, cancel, failure and hang-up; 107 to 109 carry
     * offer, answer and candidate exchange.
     */
    const val RTC_SETUP_VOICE = 100
    const val RTC_SETUP_VIDEO = 101
    const val RTC_ACCEPT = 102
    const val RTC_REJECT = 103
    const val RTC_CANCEL = 104
    const val RTC_FAILED = 105
    const val RTC_HANDUP = 106
    const val RTC_OFFER = 107
    const val RTC_ANSWER = 108
    const val RTC_CANDIDATE = 109

    /**
     * Group codes start at 200 and run consecutively through 212.
     */
    const val RTC_GROUP_SETUP = 200
    const val RTC_GROUP_ACCEPT = 201
    const val RTC_GROUP_REJECT = 202
    const val RTC_GROUP_FAILED = 203
    const val RTC_GROUP_CANCEL = 204
    const val RTC_GROUP_QUIT = 205
    const val RTC_GROUP_INVITE = 206
    const val RTC_GROUP_JOIN = 207
    const val RTC_GROUP_OFFER = 208
    const val RTC_GROUP_ANSWER = 209
    const val RTC_GROUP_CANDIDATE = 210
    const val RTC_GROUP_DEVICE = 211
    const val RTC_GROUP_INFO = 212
}
