package com.selvalio.ulive.stream;

/**
 * The log calls of this part, handed on to core.Logger.
 */
public final class Logger {

    public static void d(String tag, String message) {
        com.selvalio.ulive.core.Logger.debug(tag, message);
    }
}
