/*
 * Singleton that talks to the device-configuration endpoint and merges a cached reply into encoder
 * options. requestMobileConfig posts a JSON description of the device and returns the raw body, or
 * "" on any failure. loadLocalConfig reads a cached reply and its expiry from SharedPreferences
 * and tags the result with a status code. applyMobileConfig uses only a config whose code is 0 to
 * override filter mode and codec mode and to scale the bitrates.
 */
package com.selvalio.ulive.internal.utils.c;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.internal.AVOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileConfigManager {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MobileConfigManager instance = null;
    /**
     * Assigned only inside getInstance, so it is null until the first getInstance call.
     */
    public static String logTag;
    private static String configUrl = "http://access.live.example/get_device_info";

    public static MobileConfigManager getInstance() {
        if (instance == null) {
            synchronized (MobileConfigManager.class) {
                if (instance == null) {
                    logTag = "UEasyStreaming";
                    instance = new MobileConfigManager();
                }
            }
        }

        return instance;
    }

    /**
     * Sends package, brand, model, CPU info, the current time in milliseconds as a string and a
     * client label; a JSON build failure yields an empty body.
     */
    private static String buildRequestJson() {
        JSONObject requestObj = new JSONObject();

        try {
            requestObj.put("package_name", Utils.getPackageName(UStreamingContext.APP_CONTEXT));
            requestObj.put("brand", Utils.getDeviceBrand());
            requestObj.put("model", Utils.getDeviceModel());
            requestObj.put("cpu_info", Utils.cpu());
            requestObj.put("time", System.currentTimeMillis() + "");
            requestObj.put("clientinfo", "ulive-android-sdk-1.5.3");
            return requestObj.toString();
        } catch (JSONException e) {
            L.w("UEasyStreaming", "mobile config request cgi json build failed.");
            return "";
        }
    }

    public final String requestMobileConfig() {
        try {
            String requestBody = buildRequestJson();
            L.d(logTag, "mobile config request json: " + requestBody);
            return Utils.postJson(configUrl, requestBody);
        } catch (Exception e) {
            L.w(logTag, "post mobile config request failed -> " + e.toString());
            return "";
        }
    }

    /**
     * Expiry is the stored time plus the stored lifetime. For example, time 1000 with expires 500
     * is expired from 1500 on. With nothing stored, both are 0, so the entry is expired and, since
     * content is "", the result carries -1001.
     */
    private static MobileConfig loadLocalConfig(int defaultCodecType) {
        SharedPreferences sp = UStreamingContext.APP_CONTEXT.getSharedPreferences("ucloud_device_adapter", 0);
        String content = sp.getString("content", "");
        long expires = sp.getLong("expires", 0L);
        boolean isExpired = false;
        long current = System.currentTimeMillis();
        long timeMills = sp.getLong("time", 0L);
        long expiredTime = timeMills + expires;
        MobileConfig config = new MobileConfig();
        if (current >= expiredTime) {
            isExpired = true;
        }

        // This code is only logged in effect: when content exists, parse replaces the object
        // below, and the re-check of isExpired sets -1000 again.
        if (isExpired && !TextUtils.isEmpty(content)) {
            config.retCode = -1000;
            L.d(logTag, "mobile config: local is expires.");
        }

        if (TextUtils.isEmpty(content)) {
            config.retCode = -1001;
            return config;
        } else {
            try {
                config = MobileConfig.parse(content, defaultCodecType);
                if (isExpired) {
                    config.retCode = -1000;
                }
                return config;
            } catch (Exception e) {
                config.retCode = -1002;
                L.d(logTag, "mobile config: get device model failed.");
                return config;
            }
        }
    }

    /**
     * getInstance runs first so that logTag is set before any log call. The expired (-1000),
     * missing (-1001) and unparseable (-1002) cases all fail the retCode == 0 check, so
     * encodeConfig comes back unchanged. The caller's object is modified in place and also
     * returned.
     */
    public static AVOptions applyMobileConfig(AVOptions encodeConfig) {
        getInstance();
        MobileConfig config = loadLocalConfig(encodeConfig.codecMode);


        if (config != null && config.retCode == 0 && config.avOptions != null) {


            // parse copied the cloud filter mode into avOptions only for 0 or 1, so the same test
            // here guards the copy.
            if (config.filterMode == 0 || config.filterMode == 1) {
                if (encodeConfig.filterMode != config.avOptions.filterMode) {
                    L.w(logTag, "mobile filter mode change from cloud -> origin = " + encodeConfig.filterMode + " result = " + config.avOptions.filterMode);
                    encodeConfig.filterMode = config.avOptions.filterMode;
                }
            } else {
                L.d(logTag, "mobile filter mode config:" + Utils.getDeviceModel() + " & state = closed.");
            }

            if (config.codecTypeFromCloud == 1) {
                if (config.codecType == 0 || config.codecType == 1) {
                    L.d(logTag, "mobile codec mode change from cloud -> origin = " + encodeConfig.codecMode + ", result = " + config.avOptions.codecMode);
                    encodeConfig.codecMode = config.avOptions.codecMode;
                }
            } else {
                L.d(logTag, "mobile codec mode config:" + Utils.getDeviceModel() + " & state = closed.");
            }

            if (config.configFromCloud == 1) {
                if (config.avOptions.videoBitrate > 0) {
                    // The cloud value acts as a percentage, and the cast truncates: 800 with a
                    // cloud value of 75 becomes 600, while 0 or less keeps the original bitrate.
                    encodeConfig.videoBitrate = (int) (encodeConfig.videoBitrate * ((float) config.avOptions.videoBitrate / 100.0F));
                }

                if (config.avOptions.audioBitrate > 0) {
                    encodeConfig.audioBitrate = (int) (encodeConfig.audioBitrate * ((float) config.avOptions.audioBitrate / 100.0F));
                }
            } else {
                L.d(logTag, "mobile av config:" + Utils.getDeviceModel() + " & state = closed.");
            }
        }

        return encodeConfig;
    }


}
