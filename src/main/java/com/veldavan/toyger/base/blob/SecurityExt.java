/*
 * Hands each numbered action and its extra map straight to SsExt.recordCheckpoint and adds nothing
 * of its own.
 */
package com.veldavan.toyger.base.blob;

import com.alrodor.identity.platform.utils.SsExt;

import java.util.Map;

/**
 * The security hook told each numbered action; the same checkpoint as the platform's SsExt.
 */
public class SecurityExt {

    public static void recordCheckpoint(int action, Map<String, String> extra) {
        SsExt.recordCheckpoint(action, extra);
    }
}
