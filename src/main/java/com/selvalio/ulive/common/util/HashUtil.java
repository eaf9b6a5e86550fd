package com.selvalio.ulive.common.util;

import com.selvalio.ucommon.Utils;

public final class HashUtil {

    /**
     * @return the lower-case hex MD5 of the text
     */
    public static String hash(String text) {
        return Utils.md5(text);
    }
}
