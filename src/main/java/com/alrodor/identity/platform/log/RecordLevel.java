/*
 * RecordService sends LOG_ERROR lines to xLogger.e and both other levels to xLogger.d.
 */
package com.alrodor.identity.platform.log;

public enum RecordLevel {
    LOG_DEBUG, LOG_INFO, LOG_ERROR
}
