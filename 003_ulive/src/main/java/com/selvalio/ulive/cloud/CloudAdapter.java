package com.selvalio.ulive.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selvalio.ulive.UBuild;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.stream.AVOptions;
import com.selvalio.ulive.stream.Logger;
import com.selvalio.ulive.common.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取并下发通用配置
 */
public class CloudAdapter {

    private static String CONFIG_URL;
    private static CloudAdapter instance;

    static {
        CONFIG_URL = "http://device-config.example/get_device_info";
    }

    public static CloudAdapter getInstance() {
        if (instance == null) {
            synchronized (CloudAdapter.class) {
                if (instance == null) {
                    instance = new CloudAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * 请求参数
     */
    private static String buildRequestJson() {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("package_name", Utils.getPackageName(UStreamingContext.APP_CONTEXT));
            requestJson.put("brand", Utils.getDeviceBrand());
            requestJson.put("model", Utils.getDeviceModel());
            requestJson.put("cpu_info", Utils.cpu());
            requestJson.put("time", System.currentTimeMillis() + "");
            requestJson.put("clientinfo", "ulive-android-sdk-" + UBuild.VERSION);
            return requestJson.toString();
        } catch (JSONException e) {
            Logger.d("UEasyStreaming", "cloud adpater build json failed");
        }
        return "";
    }

    /**
     * 请求配置文件
     */
    public String requestDeviceConfig() {
        try {
            String args = buildRequestJson();
            Logger.d("UEasyStreaming", "cloud adapter request args:" + args);
            return Utils.postJson(CONFIG_URL, args);
        } catch (IOException e) {
            Logger.d("UEasyStreaming", e.toString());
        }
        return "";
    }

    /**
     * 加载本地配置文件
     */
    private static DeviceConfig loadCachedConfig() {
        SharedPreferences sp = UStreamingContext.APP_CONTEXT.getSharedPreferences("ucloud_device_adapter", Context.MODE_PRIVATE);
        String config = sp.getString("content", "");
        long expires = sp.getLong("expires", 0);
        //isExpired true 已经过期
        long last = System.currentTimeMillis();
        long cached = sp.getLong("time", 0);
        long robust_expires = expires + cached;
        //本地配置是否已经过期
        boolean isExpired = last >= robust_expires;

        DeviceConfig deviceConfig = new DeviceConfig();
        //本地配置过期
        if (isExpired && !TextUtils.isEmpty(config)) {
            deviceConfig.code = -1000;
            Logger.d("UEasyStreaming", "cloud adapter: local config is expires.");
        }
        //local config empty
        if (TextUtils.isEmpty(config)) {
            deviceConfig.code = -1001;
            return deviceConfig;
        }
        //parse local config json
        try {
            deviceConfig = DeviceConfig.parse(config);
        } catch (Exception e) {
            deviceConfig.code = -1002;
            Logger.d("UEasyStreaming", "cloud adapter: get device model failed.");
        }
        return deviceConfig;
    }


    /**
     * 加载本地配置，按配置修改AVOptions的某些参数
     *
     * @param avOptions 待修改的参数
     * @return 修改后的参数
     */
    public static AVOptions applyCloudConfig(AVOptions avOptions) {
        getInstance();
        DeviceConfig deviceConfig = loadCachedConfig();
        if (deviceConfig != null && deviceConfig.code == 0 && deviceConfig.options != null) {
            //adapter info available

            //更改通用AVOPtions
            if (deviceConfig.openStatus == 1) {
                //explain enable config
                if (deviceConfig.options.videoBitrate > 0) {
                    avOptions.videoBitrate = avOptions.videoBitrate * ((int) (deviceConfig.options.videoBitrate / 100f));//码率改成倍数，区别于产品配置
                }
                if (deviceConfig.options.audioBitrate > 0) {
                    avOptions.audioBitrate = avOptions.audioBitrate * ((int) (deviceConfig.options.audioBitrate / 100f));//码率改成倍数，区别于产品配置
                }

                Logger.d("UEasyStreaming", "lifecycle->cloud adpater from cloud:" + deviceConfig.options.toString());
            }
            //更改滤镜相关配置
            if (deviceConfig.filterPolicy == 0 || deviceConfig.filterPolicy == 1) {
                if (avOptions.filterMode != deviceConfig.options.filterMode) {
                    Logger.i("UEasyStreaming", "lifecycle->cloud adapter->filterMode change from cloud origin:" + avOptions.filterMode + ", cloud :" + deviceConfig.options.filterMode);
                    //默认使用config的滤镜设置
                    avOptions.filterMode = deviceConfig.options.filterMode;
                }
            } else if (deviceConfig != null && deviceConfig.openStatus == 0) {
                Logger.d("UEasyStreaming", "lifecycle->cloud adapter:" + Utils.getDeviceModel() + " not open:" + deviceConfig.options.toString());
            }
        } else {
            if (deviceConfig != null && deviceConfig.code != 0) {
                //load failed log
                Logger.d("UEasyStreaming", "lifecycle->cloud adapter error->" + Utils.getDeviceModel() + "->code->" + deviceConfig.code);
            }
        }
        return avOptions;
    }
}
