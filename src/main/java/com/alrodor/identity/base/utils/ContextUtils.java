package com.alrodor.identity.base.utils;

import android.app.Application;

/**
 * Gives the process's Application to code that has no Context of its own.
 */
public class ContextUtils {

    public static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
