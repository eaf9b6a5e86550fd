/*
 * Stand-in for the maker's separate common library (com.selvalio.ucommon): its Log facade.
 */
package com.selvalio.ucommon.xlog;

public final class Log {

    public static void e(String tag, String msg) {
        L.e(tag, msg);
    }
}
