/*
 * Sends the SDK's info and debug logs only while the static isDebug is true; otherwise both calls
 * do nothing.
 */
package com.landetor.sdk;

import android.util.Log;

/**
 * The SDK's log: silent unless isDebug.
 */
public class L {
    public static boolean isDebug = false;

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }
}
