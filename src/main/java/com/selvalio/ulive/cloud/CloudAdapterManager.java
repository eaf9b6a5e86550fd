/*
 * Fetches and applies per-device streaming settings. requestDeviceInfo posts a JSON description of
 * the app and device to the service and returns the raw body. applyCloudAdapter reads a cached
 * settings string from shared preferences, checks its age, parses it with CloudAdapterConfig.parse
 * and adjusts the caller's AVOptions. The applying side reads only that cache, so settings take
 * effect only after content, expires and time have been stored there.
 */
package com.selvalio.ulive.cloud;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.core.AVOptions;
import com.selvalio.ulive.core.Logger;
import com.selvalio.ulive.common.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudAdapterManager {
    private static String CLOUD_URL = "http://access.streaming.example/get_device_info";
    private static CloudAdapterManager instance = null;

    /**
     * Creates the single instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static CloudAdapterManager getInstance() {
        if (instance == null) {
            synchronized (CloudAdapterManager.class) {
                if (instance == null) {
                    instance = new CloudAdapterManager();
                }
            }
        }
        return instance;
    }

    /**
     * From cloud
     **/
    public final String requestDeviceInfo() {
        // An empty string comes back when the post fails with IOException, so callers must treat
        // it as no answer.
        String result = "";
        try {
            String params = buildDeviceInfoJson();
            Logger.debug("UEasyStreaming", "cloud adapter request args:" + params);
            result = Utils.postJson(CLOUD_URL, params);
        } catch (IOException e) {
            Logger.debug("UEasyStreaming", e.toString());
        }
        return result;
    }

    private static String buildDeviceInfoJson() {
        JSONObject post = new JSONObject();
        try {
            post.put("package_name", Utils.getPackageName(UStreamingContext.APP_CONTEXT));
            post.put("brand", Utils.getDeviceBrand());
            post.put("model", Utils.getDeviceModel());
            post.put("cpu_info", Utils.cpu());
            post.put("time", System.currentTimeMillis() + "");
            post.put("clientinfo", "ulive-android-sdk-1.4.5");
        } catch (JSONException e) {
            Logger.debug("UEasyStreaming", "cloud adpater build json failed");
            // If any put fails, an empty body is returned, and requestDeviceInfo still posts it.
            return "";
        }
        return post.toString();
    }

    private static CloudAdapterConfig readCachedConfig() {
        SharedPreferences sp = UStreamingContext.APP_CONTEXT.getSharedPreferences("ucloud_device_adapter", 0);
        String content = sp.getString("content", "");
        long expires = sp.getLong("expires", 0);
        long cacheTime = sp.getLong("time", 0);
        // Expired once now reaches the stored time plus the stored lifetime: a time of 1000 with
        // expires 500 is expired from 1500 on.
        boolean isExp = System.currentTimeMillis() >= cacheTime + expires;
        CloudAdapterConfig config = new CloudAdapterConfig();
        if (isExp && !TextUtils.isEmpty(content)) {
            config.retCode = -1000;
            Logger.debug("UEasyStreaming", "cloud adapter: local config is expires.");
        }

        // Empty content overrides the -1000 set above, so an absent cache reports -1001.
        if (TextUtils.isEmpty(content)) {
            config.retCode = -1001;
            return config;
        }

        try {
            CloudAdapterConfig parsed = CloudAdapterConfig.parse(content);
            // An expired cache is still parsed but gets -1000, which makes applyCloudAdapter skip
            // it and log the code.
            if (isExp) {
                parsed.retCode = -1000;
            }
            return parsed;
        } catch (Exception e) {
            config.retCode = -1002;
            Logger.debug("UEasyStreaming", "cloud adapter: get device model failed.");
        }
        return config;
    }

    public static AVOptions applyCloudAdapter(AVOptions options) {
        CloudAdapterConfig config = CloudAdapterManager.readCachedConfig();

        if (config != null && config.retCode == 0 && config.streamConfig != null) {
            // Cloud bitrates are percentages of the caller's. An AVC bitrate of 800000 with cloud
            // value 80 becomes (int)(800000 * 0.8) = 640000, and a value of 0 or less leaves the
            // rate unchanged.
            if (config.configFromCloud == 1) {
                if (config.streamConfig.mediacodecAVCBitRate > 0) {
                    options.mediacodecAVCBitRate = (int) (options.mediacodecAVCBitRate * (config.streamConfig.mediacodecAVCBitRate / 100.0F));
                }
                if (config.streamConfig.mediacodecAACBitRate > 0) {
                    options.mediacodecAACBitRate = (int) (options.mediacodecAACBitRate * (config.streamConfig.mediacodecAACBitRate / 100.0F));
                }

                Logger.debug("UEasyStreaming", "lifecycle->cloud adpter from cloud:" + config.streamConfig.toString());
            }

            // Inside this branch retCode is 0, so parse has already copied a 0 or 1 mode into
            // streamConfig and both filterMode values agree.
            if (config.filterMode == 1
                    || config.filterMode == 0) {
                if (options.filterMode != config.streamConfig.filterMode) {
                    Logger.error("UEasyStreaming", "lifecycle->cloud adapter->filterMode change from cloud origin:"
                            + options.filterMode + ", cloud :" + config.streamConfig.filterMode);
                    options.filterMode = config.streamConfig.filterMode;
                }
            } else {
                if (config != null && config.configFromCloud == 0) {
                    Logger.debug("UEasyStreaming", "lifecycle->cloud adapter:" + Utils.getDeviceModel() + " not open:" + config.streamConfig.toString());
                }
            }

        } else if (config != null && config.retCode != 0) {
            // Possible codes here: -1000 expired, -1001 empty cache, -1002 parse failure, -1
            // missing retcode.
            Logger.debug("UEasyStreaming", "lifecycle->cloud adapter error->" + Utils.getDeviceModel() + "->code->" + config.retCode);
        }
        return options;
    }
}
