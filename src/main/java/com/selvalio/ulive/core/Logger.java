/*
 * Gates android.util.Log calls by a global numeric level: error needs 16, warn 24, info 32 and
 * debug 48, so the default 24 lets only error and warn through. Each method returns Log's result,
 * or 0 when the message is suppressed.
 */
package com.selvalio.ulive.core;

import android.util.Log;

public final class Logger {

    public static int level = 24;

    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static int error(String tag, String message) {
        return 16 <= level ? Log.e(tag, message) : 0;
    }

    public static int error(String tag, String message, Throwable throwable) {
        return 16 <= level ? Log.e(tag, message, throwable) : 0;
    }

    public static int info(String tag, String message) {
        return 32 <= level ? Log.i(tag, message) : 0;
    }

    public static int warn(String tag, String message) {
        return 24 <= level ? Log.w(tag, message) : 0;
    }

    public static int debug(String tag, String message) {
        return 48 <= level ? Log.d(tag, message) : 0;
    }

    public static int debug(String tag, String message, Throwable throwable) {
        return 48 <= level ? Log.d(tag, message, throwable) : 0;
    }

}
