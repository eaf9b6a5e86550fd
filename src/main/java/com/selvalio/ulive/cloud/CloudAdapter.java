/*
 * Sends a JSON description of the device and host app to remote endpoints, and turns a device
 * config cached in shared preferences into changes to the stream options. buildRequestJson builds
 * the body for both request methods. loadLocalConfig reads the cache and sets a status code, and
 * applyCloudConfig acts only on status 0. Nothing in this class writes the "content", "time" or
 * "expires" preferences it reads.
 */
package com.selvalio.ulive.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.core.Logger;
import com.selvalio.ulive.common.util.DeviceUtils;
import com.selvalio.ulive.common.util.SimpleHttp;
import com.selvalio.ulive.common.util.SystemUtil;
import com.selvalio.ulive.common.Utils;
import com.selvalio.ulive.internal.AVOptions;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton with no instance state; both endpoints are static fields set in static
 * initializers.
 */
public class CloudAdapter {

    private static CloudAdapter instance;
    /**
     * Endpoint used by requestDeviceInfo through SimpleHttp.request.
     */
    private static String deviceInfoUrl;

    static {
        deviceInfoUrl = "http://access.live.streaming.example/get_device_info";
    }

    /**
     * Endpoint used by requestDeviceConfig through Utils.postJson.
     */
    private static String CONFIG_URL;

    static {
        CONFIG_URL = "http://device-config.example/get_device_info";
    }

    public static CloudAdapter getInstance() {
        if (instance == null) {
            synchronized (CloudAdapter.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance.
                if (instance == null) {
                    instance = new CloudAdapter();
                }
            }
        }

        return instance;
    }

    /**
     * "time" is the current epoch milliseconds as a string. If any put throws, the result is "",
     * so callers post an empty body; SimpleHttp then sends no body and uses the form content type.
     */
    private static String buildRequestJson() {
        // build json
        JSONObject json = new JSONObject();
        try {
            json.put("package_name", SystemUtil.getPackageName(UStreamingContext.APP_CONTEXT));
            json.put("brand", DeviceUtils.getDeviceBrand());
            json.put("model", DeviceUtils.getDeviceModel());
            json.put("cpu_info", DeviceUtils.getCpuInfo());
            json.put("time", System.currentTimeMillis() + "");
            json.put("clientinfo", "ulive-android-sdk-1.4.3");
        } catch (JSONException e) {
            Logger.debug("UEasyStreaming", "cloud adpater build json failed");
            return "";
        }
        return json.toString();
    }

    /**
     * Returns the response body, or "" when the request throws, or null when SimpleHttp.request
     * returns null (non-200 status or empty body).
     */
    public final String requestDeviceInfo() {
        String response = "";
        try {
            String jsonInfo = buildRequestJson();
            Logger.debug("UEasyStreaming", "cloud adapter request args:" + jsonInfo);
            response = SimpleHttp.request(deviceInfoUrl, "POST", jsonInfo);
        } catch (IOException e) {
            Logger.debug("UEasyStreaming", e.toString());
            response = "";
        }
        return response;
    }

    /**
     * 请求配置文件
     */
    public String requestDeviceConfig() {
        try {
            String args = buildRequestJson();
            Logger.debug("UEasyStreaming", "cloud adapter request args:" + args);
            // Goes through Utils.postJson rather than SimpleHttp; an IOException is logged and ""
            // is returned.
            return Utils.postJson(CONFIG_URL, args);
        } catch (IOException e) {
            Logger.debug("UEasyStreaming", e.toString());
        }
        return "";
    }

    /**
     * Status codes: -1001 means no stored content, -1002 means the content failed to parse, and
     * -1000 means it parsed but expired. A parsed, unexpired config keeps whatever retCode parse
     * gave it.
     */
    private static CloudAdapterConfig loadLocalConfig() {
        SharedPreferences settings = UStreamingContext.APP_CONTEXT.getSharedPreferences("ucloud_device_adapter", Context.MODE_PRIVATE);
        String readJsonContent = settings.getString("content", "");
        long expires = settings.getLong("expires", 0);
        long timeStartMs = System.currentTimeMillis();
        // Expiry is inclusive: time 10000 with expires 5000 is expired from now >= 15000. With
        // both keys missing, overTime is 0 and every call counts as expired.
        long overTime = settings.getLong("time", 0) + expires;
        CloudAdapterConfig config = new CloudAdapterConfig();
        // Only the log line has lasting effect here, because the content is non-empty, so the
        // object is either replaced by parse or its code is set to -1002 below.
        if (timeStartMs >= overTime && !TextUtils.isEmpty(readJsonContent)) {
            // local config has expired
            config.retCode = -1000;
            Logger.debug("UEasyStreaming", "cloud adapter: local config is expires.");
        }

        if (TextUtils.isEmpty(readJsonContent)) {
            // no local config stored
            config.retCode = -1001;
            return config;
        }

        try {
            config = CloudAdapterConfig.parse(readJsonContent);
            if (timeStartMs >= overTime) {
                // an expired config is parsed but not applied
                config.retCode = -1000;
            }
        } catch (Exception e) {
            // stored config could not be parsed
            config.retCode = -1002;
            Logger.debug("UEasyStreaming", "cloud adapter: get device model failed.");
            return config;
        }

        return config;
    }

    /**
     * Mutates and returns the same options object. Changes apply only when the cached config has
     * retCode 0 and a non-null streamConfig.
     */
    public static AVOptions applyCloudConfig(AVOptions config) {
        CloudAdapterConfig cloudConfig;
        getInstance();
        cloudConfig = loadLocalConfig();

        if (cloudConfig != null && cloudConfig.retCode == 0 && cloudConfig.streamConfig != null) {
            // With configFromCloud 1, positive cloud values are percentages of the local setting.
            // For example, videoBitrate 800000 at 80 becomes 640000 and videoFPS 30 at 50 becomes
            // 15; the cast truncates, and values of 0 or less leave the setting unchanged.
            if (cloudConfig.configFromCloud == 1) {
                // cloud values are percentages of the local settings
                if (cloudConfig.streamConfig.mediacodecAVCBitRate > 0) {
                    config.videoBitrate = (int) (config.videoBitrate * (cloudConfig.streamConfig.mediacodecAVCBitRate / 100.f));
                }

                if (cloudConfig.streamConfig.mediacodecAVCFrameRate > 0) {
                    config.videoFPS = (int) (config.videoFPS * (cloudConfig.streamConfig.mediacodecAVCFrameRate / 100.f));
                }

                Logger.debug("UEasyStreaming", "lifecycle->cloud adpater from cloud:" + cloudConfig.streamConfig.toString());
            }

            // The top-level filterMode gates the copy, but the value copied is
            // streamConfig.filterMode. Any other gate value with configFromCloud 0 only logs.
            if (cloudConfig.filterMode == 0 || cloudConfig.filterMode == 1) {
                if (config.filterMode != cloudConfig.streamConfig.filterMode) {
                    Logger.error("UEasyStreaming", "lifecycle->cloud adapter->filterMode change from cloud origin:" + config.filterMode + ", cloud :" + cloudConfig.streamConfig.filterMode);
                    config.filterMode = cloudConfig.streamConfig.filterMode;
                }
            } else if (cloudConfig != null && cloudConfig.configFromCloud == 0) {
                Logger.debug("UEasyStreaming", "lifecycle->cloud adapter:" + DeviceUtils.getDeviceModel() + " not open:" + cloudConfig.streamConfig.toString());
            }
        } else {
            // A non-zero retCode is logged; retCode 0 with a null streamConfig returns the options
            // untouched without logging.
            if (cloudConfig != null && cloudConfig.retCode != 0) {
                Logger.debug("UEasyStreaming", "lifecycle->cloud adapter error->" + DeviceUtils.getDeviceModel() + "->code->" + cloudConfig.retCode);
            }
        }
        return config;
    }
}
