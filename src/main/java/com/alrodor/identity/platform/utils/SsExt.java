/*
 * Records face-capture checkpoints as debug events named checkpoint through the RecordService
 * instance, carrying the code and any extra map as strings; QMConstants holds the codes callers
 * pass.
 */
package com.alrodor.identity.platform.utils;

import com.alrodor.identity.platform.log.RecordLevel;
import com.alrodor.identity.platform.log.RecordService;

import java.util.Map;

/**
 * Checkpoints of the face capture, recorded with the verification's events.
 */
public class SsExt {

    public static class QMConstants {
        public static final int QM_FACE_COMPLETE = 1;
        public static final int QM_GET_HIGH_QUALITY_FRAME = 2;
        public static final int QM_SET_HIGH_QUALITY_FRAME = 3;
    }

    public static void recordCheckpoint(int code, Map<String, String> extra) {
        // A null extra is recorded as an empty value, otherwise as the map's toString text.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_DEBUG, "checkpoint", "code", String.valueOf(code),
                "extra", extra == null ? "" : extra.toString());
    }
}
