package com.selvalio.ulive.internal.utils.gles;

import android.app.ActivityManager;
import android.content.Context;

public final class GlesSupport {

    /**
     * @return true when the device supports OpenGL ES 3.0 or later
     */
    public static boolean isGles3Supported(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000;
    }
}
