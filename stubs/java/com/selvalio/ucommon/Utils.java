/*
 * Stand-in for the maker's separate common library (com.selvalio.ucommon), which is not shipped with
 * the SDK: only the members the SDK calls. Where the SDK has the logic itself (DeviceUtils, SimpleHttp)
 * this hands on to it.
 */
package com.selvalio.ucommon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selvalio.ulive.common.util.DeviceUtils;
import com.selvalio.ulive.common.util.SimpleHttp;

import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isIP(String host) {
        return host != null && host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    public static boolean isHoneycombTablet(Context context) {
        return DeviceUtils.isHoneycombTablet(context);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String deviceID(Context context) {
        return DeviceUtils.getDeviceId(context);
    }

    public static boolean lacksPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean lacksPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (lacksPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasJellyBeanMr2() {
        return DeviceUtils.hasJellyBeanMr2();
    }

    public static boolean hasLollipop() {
        return DeviceUtils.hasLollipop();
    }

    /**
     * @param channels the channel count 1 or 2 (any other value is taken as an AudioFormat mask)
     * @return true when the device can record with these settings
     */
    public static boolean validSampleRate(int audioSource, int sampleRate, int channels, int audioFormat) {
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_IN_MONO
                : channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : channels;
        return AudioRecord.getMinBufferSize(sampleRate, channelMask, audioFormat) > 0;
    }

    public static String postJson(String url, String json) throws IOException {
        return SimpleHttp.request(url, "POST", json);
    }

    public static String getDeviceBrand() {
        return DeviceUtils.getDeviceBrand();
    }

    public static String getDeviceModel() {
        return DeviceUtils.getDeviceModel();
    }

    public static String cpu() {
        return DeviceUtils.getCpuInfo();
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int screenWidth(Context context) {
        return DeviceUtils.getScreenWidth(context);
    }

    public static int screenHeight(Context context) {
        return DeviceUtils.getScreenHeight(context);
    }

    public static boolean isLandspace(Context context) {
        return DeviceUtils.isLandspace(context);
    }

    public static String getDateFormatString() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US).format(new Date());
    }
}
