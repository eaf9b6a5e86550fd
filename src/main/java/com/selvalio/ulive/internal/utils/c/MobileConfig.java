/*
 * Parses a device-configuration JSON response into flags and an AVOptions. Settings are read only
 * when retcode is 0 and version_code is 2. In that case the codec type chooses which nested object
 * supplies the encode settings: "mediacodec" for 1 and "x264" for 0. Malformed JSON marks the
 * result with -1002.
 */
package com.selvalio.ulive.internal.utils.c;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.internal.AVOptions;

import org.json.JSONException;
import org.json.JSONObject;

public final class MobileConfig {

    /**
     * Stays -1 unless the response parses; MobileConfigManager applies a config only when this is
     * 0.
     */
    public int retCode = -1;
    public AVOptions avOptions = new AVOptions();
    /**
     * The default 2 lies outside the 0/1 range that parse copies into avOptions, so an absent
     * filter_mode leaves the options' filter mode alone.
     */
    public int filterMode = 2;
    public int configFromCloud;
    public int versionCode;
    public int codecTypeFromCloud;
    public int codecType;

    public static MobileConfig parse(String response, int defaultCodecType) {
        MobileConfig config = new MobileConfig();

        try {
            JSONObject responseObj = new JSONObject(response);
            config.retCode = responseObj.optInt("retcode", -1);
            config.configFromCloud = responseObj.optInt("config_from_cloud", 0);

            // The cloud flag is overridden: cloud values are always applied.
            config.configFromCloud = 1;
            config.versionCode = responseObj.optInt("version_code", 0);
            if (config.retCode == 0 && config.versionCode == 2) {
                config.filterMode = responseObj.optInt("filter_mode", 2);
                if (config.filterMode == 1 || config.filterMode == 0) {
                    config.avOptions.filterMode = config.filterMode;
                }

                config.codecTypeFromCloud = responseObj.optInt("codectype_from_cloud", 0);
                if (config.codecTypeFromCloud == 1) {
                    // When the cloud supplies the codec type but omits codectype, this becomes -1
                    // and parsing stops below with retCode still 0.
                    config.codecType = responseObj.optInt("codectype", -1);
                } else {
                    config.codecType = defaultCodecType;
                }

                if (config.codecType == -1) {
                    return config;
                }

                // For codec types other than 0 and 1 this object stays empty, but codecMode -1
                // then blocks its use.
                JSONObject encodeConfig = new JSONObject();
                if (config.codecType == 1) {
                    config.avOptions.codecMode = 1;
                    encodeConfig = responseObj.optJSONObject("mediacodec");
                } else if (config.codecType == 0) {
                    encodeConfig = responseObj.optJSONObject("x264");
                    config.avOptions.codecMode = 0;
                } else {
                    config.avOptions.codecMode = -1;
                }

                // optJSONObject returns null when the chosen key is absent, and optInt yields 0
                // for each missing field. MobileConfigManager.applyMobileConfig later reads
                // videoBitrate and audioBitrate as percentages.
                if (config.configFromCloud == 1 && config.avOptions.codecMode != -1 && encodeConfig != null) {
                    config.avOptions.videoCaptureWidth = encodeConfig.optInt("video_capture_width");
                    config.avOptions.videoCaptureHeight = encodeConfig.optInt("video_capture_height");
                    config.avOptions.videoOutputWidth = encodeConfig.optInt("video_output_width");
                    config.avOptions.videoOutputHeight = encodeConfig.optInt("video_output_height");
                    config.avOptions.videoBitrate = encodeConfig.optInt("video_bitrate");
                    config.avOptions.frameRate = encodeConfig.optInt("video_fps");
                    config.avOptions.audioBitrate = encodeConfig.optInt("audio_bitrate");
                    config.avOptions.audioChannelConfig = encodeConfig.optInt("audio_num_channels");
                    config.avOptions.cloudAudioSampleRate = encodeConfig.optInt("audio_sample_rate");
                }
            }
        } catch (JSONException e) {
            config.retCode = -1002;
            L.w("UEasyStreaming", "fetch mobile config frome cloud failed -> " + e.toString());
        }

        return config;
    }
}
