/*
 * Enumerates the five call stages: INIT, WAITING, CHATING, CLOSE and ERROR.
 */
package com.jalvevan.rtc.model

enum class CallState {
    INIT,
    WAITING,
    CHATING,
    CLOSE,
    ERROR
}
