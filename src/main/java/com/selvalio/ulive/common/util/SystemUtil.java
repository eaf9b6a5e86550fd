/*
 * Passes Context-based queries straight to the shared ucommon Utils.
 */
package com.selvalio.ulive.common.util;

import android.content.Context;

import com.selvalio.ucommon.Utils;

public final class SystemUtil {

    public static String getPackageName(Context context) {
        return Utils.getPackageName(context);
    }

    /**
     * When this returns false, EasyStreamingImpl drops a pending start request without any
     * callback.
     */
    public static boolean isNetworkConnected(Context context) {
        return Utils.isNetworkConnected(context);
    }
}
