package com.selvalio.ulive.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Static helpers for Android version checks, device identity and screen metrics; the MAC and IP
 * lookups are instance methods.
 */
public class DeviceUtils {
    /**
     * Check if OS version has been updated to Froyo
     * @return True if running on a version of Android 2.2 or greater
     */
    public static boolean hasFroyo() {
        return android.os.Build.VERSION.SDK_INT >= 8;
    }

    /**
     * Check if OS version has been updated to Gingerbread
     * @return True if running on a version of Android 2.3 or greater
     */
    public static boolean hasGingerbread() {
        return android.os.Build.VERSION.SDK_INT >= 9;
    }

    /**
     * Check if OS version has been updated to Honeycomb
     * @return True if running on a version of Android 3.x or greater
     */
    public static boolean hasHoneycomb() {
        return android.os.Build.VERSION.SDK_INT >= 11;
    }

    /**
     * Check if OS version has been updated to Honeycomb MR1
     * @return True if running on a version of Android 3.1 or greater
     */
    public static boolean hasHoneycombMR1() {
        return android.os.Build.VERSION.SDK_INT >= 12;
    }

    /**
     * Check if OS version has been updated to ICS
     * @return True if running on a version of Android 4.0 or greater
     */
    public static boolean hasICS() {
        return android.os.Build.VERSION.SDK_INT >= 14;
    }

    /**
     * Check if OS version has been updated to Jelly Bean
     * @return True if running on a version of Android 4.1 or greater
     */
    public static boolean hasJellyBean() {
        return android.os.Build.VERSION.SDK_INT >= 16;
    }

    /**
     * Check if OS version has been updated to Jelly Bean MR1
     * @return True if running on a version of Android 4.2 or greater
     */
    public static boolean hasJellyBeanMr1() {
        return android.os.Build.VERSION.SDK_INT >= 17;
    }

    /**
     * Check if OS version has been updated to Jelly Bean MR2
     * @return True if running on a version of Android 4.3 or greater
     */
    public static boolean hasJellyBeanMr2() {
        return android.os.Build.VERSION.SDK_INT >= 18;
    }

    /**
     * Check if OS version has been updated to Kitkat
     * @return True if running on a version of Android 4.4 or greater
     */
    public static boolean hasKitkat() {
        return android.os.Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Check if OS version has been updated to Kitkat for wearable
     * @return True if running on API level 20 or greater
     */
    public static boolean hasKitkatWatch() {
        return android.os.Build.VERSION.SDK_INT >= 20;
    }

    /**
     * Check if OS version has been updated to Lollipop
     * @return True if running on a version of Android 5.0 or greater
     */
    public static boolean hasLollipop() {
        return android.os.Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Check if OS version has been updated to Lollipop MR1
     * @return True if running on a version of Android 5.1 or greater
     */
    public static boolean hasLollipop_Mr1() {
        return android.os.Build.VERSION.SDK_INT >= 22;
    }

    /**
     * Check if OS version has been updated to Marshmallow, version 6.0
     * @return True if running on a version of Android 6.0 or greater
     */
    public static boolean hasM() {
        return android.os.Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Check if OS version has been updated to Nougat, version 7.0
     * @return True if running on a version of Android 7.0 or greater
     */
    public static boolean hasN() {
        return android.os.Build.VERSION.SDK_INT >= 24;
    }

    public static int getSDKVersionInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getSDKVersion() {
        return Build.VERSION.SDK;
    }

    public static String getReleaseVersion() {
        return StringUtil.makeSafe(Build.VERSION.RELEASE);
    }

    public static String getDeviceModel() {
        // The model is trimmed, while the brand is returned exactly as reported.
        String model = StringUtil.trim(Build.MODEL);
        return model;
    }

    public static String getDeviceBrand() {
        String brand = Build.BRAND;
        return brand;
    }

    public static String getManufacturer() {
        String manufacturer = StringUtil.trim(Build.MANUFACTURER);
        return manufacturer;
    }

    /**
     * 判断是否为魅族手机
     *
     * @return
     */
    public static boolean isMeizu() {
        // Substring match on the lowercased model, so any model containing the text counts.
        return getDeviceModel().toLowerCase().indexOf("m040") != -1;
    }

    public static boolean isHTC() {
        return getDeviceModel().toLowerCase().indexOf("htc") != -1;
    }

    public static boolean isXiaomi() {
        return getDeviceModel().toLowerCase().indexOf("mi") != -1;
    }

    public static boolean isZte() {
        return getDeviceModel().toLowerCase().indexOf("zte") != -1;
    }

    public static boolean isGoogle() {
        return getDeviceBrand().equalsIgnoreCase("google");
    }

    public static boolean isVivo() {
        return getDeviceBrand().equalsIgnoreCase("vivo");
    }

    public static boolean isOppo() {
        return getDeviceBrand().equalsIgnoreCase("oppo");
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits, so both large and xlarge layouts count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isHoneycombTablet(Context context) {
        return hasHoneycomb() && isTablet(context);
    }

    /**
     * Converts Dp to Pixel
     * @param dpValue
     * @return
     */
    public static int dipToPX(Context ctx, float dpValue) {
        // The result is truncated: 3dp at density 1.5 is 4.5 and gives 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                ctx.getResources().getDisplayMetrics());
    }

    /**
     * Get cpu info
     *
     * @return
     */
    public static String getCpuInfo() {
        // Only the first line is read. The text after its first colon, up to the first space, is
        // returned: "Processor : AArch64 Processor rev 4" yields "AArch64".
        String cpuInfoPath = "/proc/cpuinfo";
        String result = "";
        String[] parts = null;
        try {
            // A missing file returns the empty string.
            if (!(new File(cpuInfoPath).exists())) {
                return result;
            }

            FileReader fr = new FileReader(cpuInfoPath);
            BufferedReader reader = new BufferedReader(fr, 8192);
            result = reader.readLine();
            reader.close();
            // An empty file leaves result null. A first line without a colon throws inside the
            // try, so the whole line is returned as read.
            if (result != null) {
                parts = result.split(":");
                parts = parts[1].trim().split(" ");
                result = parts[0];
            }
        } catch (IOException e) {
        } catch (Exception e) {
        }

        return result;
    }


    /**
     * 获取屏幕宽度
     *
     * @param context
     * @return
     */
    public static int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * 获取屏幕高度
     *
     * @param context
     * @return
     */
    public static int getScreenHeight(Context context) {
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        return display.getHeight();
    }



    /**
     * Get device identifier
     *
     * @param context
     * @return
     */
    public static String getDeviceId(Context context){
        // Both lookups read ro.serialno. A failed lookup leaves null, which concatenates as the
        // text "null".
        String sn = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            sn = (String)(get.invoke(c, "ro.serialno", "unknown"));
        } catch (Exception ignored) {}

        String tempSerial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            tempSerial = (String)get.invoke(c, "ro.serialno", "Unknown");
        } catch (Exception ignored) {}

        // ANDROID_ID comes last, and the three values are joined without a separator.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return sn + tempSerial + androidId;
    }

    /**
     * Get mac address
     * @param context
     * @return
     */
    public String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }


    /**
     * Get local Ip address
     * @return
     */
    public String getLocalIpAddress() {
        try {
            // Returns the first non-loopback address in enumeration order, which may be IPv6.
            // Returns the empty string when there is none or on any exception.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddress = networkInterface.getInetAddresses();enumIpAddress.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            return "";
        }

        return "";
    }

    /**
     * Get env info
     * @return
     */
    public static String getEnv() {
        // Fields are joined with underscores. The values may contain underscores themselves, so
        // the string cannot be split back reliably.
        String allInfo = Build.BRAND + "_"
                + Build.CPU_ABI + "_"
                + Build.DEVICE + "_"
                + Build.DISPLAY + "_"
                + Build.HOST + "_"
                + Build.ID + "_"
                + Build.MANUFACTURER + "_"
                + Build.MODEL + "_"
                + Build.PRODUCT + "_"
                + Build.TAGS + "_"
                + Build.TYPE + "_"
                + Build.USER + "_"
                + Build.VERSION.SDK_INT;

        return allInfo;
    }

    /**
     * Get device information
     * @return
     */
    public static String getDeviceInfo() {
        String deviceInfo = "Device: " + getDeviceBrand() + "_" + getDeviceModel() + "\n"
                + "Android version: " + Build.VERSION.SDK_INT + "\n"
                + "ULive version: 1.4.3" + "\n";
        return deviceInfo;
    }

    /**
     * Check whether mode is landspace
     * @param context
     * @return
     */
    public static boolean isLandspace(Context context) {
        // Uses the current display size, which follows rotation. A square display counts as
        // portrait.
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);

        if (screenWidth > screenHeight) {
            return true;
        } else {
            return false;
        }
    }

}
