/*
 * True for a null or zero-length string; whitespace counts as content.
 */
package com.alrodor.identity.platform.utils;

public class StringUtil {
    public static boolean isNullorEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
