/*
 * Static wrappers over Android's Log. The exception variant prefixes the message with the
 * exception's class and attaches its stack trace.
 */
package com.landetor.plugin.utils;

import android.util.Log;

public class LogUtils {
    public static void e(String tag, Exception e) {
        Log.e(tag, e.getClass() + ": " + e.getMessage(), e);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
