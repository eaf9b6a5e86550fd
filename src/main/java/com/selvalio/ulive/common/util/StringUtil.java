/*
 * String helpers that tolerate null input: makeSafe maps null to an empty string, trim passes null
 * through, and isIP defers to ucommon Utils.
 */
package com.selvalio.ulive.common.util;

public final class StringUtil {

    public static String makeSafe(String text) {
        return text == null ? "" : text;
    }

    public static String trim(String text) {
        return text == null ? null : text.trim();
    }

    public static boolean isIP(String host) {
        return com.selvalio.ucommon.Utils.isIP(host);
    }
}
