package com.selvalio.ulive.common;

import com.selvalio.ulive.core.Logger;

/**
 * The 1.4.3 log calls, handed on to Logger; log is the error level.
 */
public final class Log2 {

    public static void d(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void debug(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void warn(String tag, String message) {
        Logger.warn(tag, message);
    }

    public static void error(String tag, String message) {
        Logger.error(tag, message);
    }

    public static void log(String tag, String message) {
        Logger.error(tag, message);
    }
}
