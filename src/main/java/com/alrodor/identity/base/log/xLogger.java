/*
 * Wraps android.util.Log so that a long message is written as several consecutive entries of at
 * most 1000 characters each. splitMsg cuts the message before anything is logged. The overloads
 * without a tag use the shared IDVLog tag.
 */
package com.alrodor.identity.base.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class xLogger {

    private static final String TAG = "IDVLog";

    public static void i(String tag, String log) {
        List<String> logs = splitMsg(log);
        for (String s : logs) {
            Log.i(tag, s);
        }
    }

    public static void d(String tag, String log) {
        List<String> logs = splitMsg(log);
        for (String s : logs) {
            Log.d(tag, s);
        }
    }

    public static void i(String msg) {
        List<String> logs = splitMsg(msg);
        for (String s : logs) {
            Log.i(TAG, s);
        }
    }

    public static void d(String msg) {
        List<String> logs = splitMsg(msg);
        for (String s : logs) {
            Log.d(TAG, s);
        }
    }

    public static void e(String msg) {
        List<String> logs = splitMsg(msg);
        for (String s : logs) {
            Log.e(TAG, s);
        }
    }

    public static void w(String msg) {
        List<String> logs = splitMsg(msg);
        for (String s : logs) {
            Log.w(TAG, s);
        }
    }

    // Splits the message into chunks of at most 1000 characters
    private static List<String> splitMsg(String msg) {

        // A null msg throws NullPointerException at msg.length(); an empty one yields an empty
        // list, so nothing is logged.
        List<String> logs = new ArrayList<>();

        int max = 1000;

        int length = msg.length();
        int offset = 0;

        while (offset < length) {

            // Example: 2500 characters give the chunks 0-1000, 1000-2000 and 2000-2500; the last
            // end is clamped to length so substring stays in range.
            int end = offset + max;

            if (end > length) {
                end = length;
            }

            String temp = msg.substring(offset, end);

            offset = offset + max;

            if (!TextUtils.isEmpty(temp)) {
                logs.add(temp);
            }
        }

        return logs;
    }
}
