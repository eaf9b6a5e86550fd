package com.selvalio.ulive.common;

import android.os.Environment;

import com.selvalio.ulive.common.util.JsonHttpClient;

import java.io.IOException;

/**
 * The 1.4.x name of the common utilities, with the two members only the 1.4.x code calls.
 */
public final class Utils extends com.selvalio.ucommon.Utils {

    public static String get(String url) throws IOException {
        return JsonHttpClient.requestJson(url, "GET", null);
    }

    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
