/*
 * Stand-in for the maker's separate common library (com.selvalio.ucommon): the log calls the SDK makes.
 * Each line goes to logcat and, while LoggerManager is open, to its log file.
 */
package com.selvalio.ucommon.xlog;

import android.util.Log;

import java.util.Arrays;

public final class L {

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, text(msg, args));
        LoggerManager.write("D", tag, text(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, text(msg, args));
        LoggerManager.write("W", tag, text(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, text(msg, args));
        LoggerManager.write("E", tag, text(msg, args));
    }

    private static String text(String msg, Object[] args) {
        return args.length == 0 ? msg : msg + " " + Arrays.toString(args);
    }
}
