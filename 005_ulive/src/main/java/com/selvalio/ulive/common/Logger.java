package com.selvalio.ulive.common;

/**
 * The 1.4.x log calls of this part, handed on to core.Logger; log is the error level.
 */
public final class Logger {

    public static void d(String tag, String message) {
        com.selvalio.ulive.core.Logger.debug(tag, message);
    }

    public static void log(String tag, String message) {
        com.selvalio.ulive.core.Logger.error(tag, message);
    }
}
