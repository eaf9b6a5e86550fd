/*
 * Turns a JSON text of device settings into a CloudAdapterConfig whose flat fields mirror the
 * top-level keys and whose streamConfig carries the values meant for the caller's streaming
 * options. parse returns an object in every JSON case: invalid JSON yields retCode -1002 instead
 * of an exception, and streamConfig is filled only when retcode is 0.
 */
package com.selvalio.ulive.cloud;

import com.selvalio.ulive.core.AVOptions;
import com.selvalio.ulive.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudAdapterConfig {
    public int configFromCloud;
    /**
     * Starts at -1, which is also the value when the key is missing. 0 means the payload may be
     * applied and -1002 marks unparsable text; CloudAdapterManager also writes -1000 and -1001 for
     * expired and absent cached content.
     */
    public int retCode = -1;
    public int versionCode;
    public int codecTypeFromCloud;
    /**
     * 2 is the default when the key is missing; only 0 and 1 are copied into streamConfig and
     * acted on.
     */
    public int filterMode = 2;
    public AVOptions streamConfig = new AVOptions();

    public static CloudAdapterConfig parse(String pushResult) {
        CloudAdapterConfig config = new CloudAdapterConfig();
        try {
            JSONObject result = new JSONObject(pushResult);
            config.retCode = result.optInt("retcode", -1);
            config.codecTypeFromCloud = result.optInt("codectype_from_cloud", 0);
            config.configFromCloud = result.optInt("config_from_cloud", 0);
            config.versionCode = result.optInt("version_code", 0);
            config.filterMode = result.optInt("filter_mode", 2);
            JSONObject mediaCodec = result.optJSONObject("mediacodec");
            // Modes other than 0 and 1 leave streamConfig.filterMode at its AVOptions default.
            if (config.retCode == 0 && (config.filterMode == 1 || config.filterMode == 0)) {
                config.streamConfig.filterMode = config.filterMode;
            }
            // The mediacodec object is read only for codec type 1, and optInt turns each of its
            // missing keys into 0.
            if (config.retCode == 0 && config.codecTypeFromCloud == 1) {
                config.streamConfig.videoCaptureWidth = mediaCodec.optInt("video_capture_width");
                config.streamConfig.videoCaptureHeight = mediaCodec.optInt("video_capture_height");
                config.streamConfig.videoOutputWidth = mediaCodec.optInt("video_output_width");
                config.streamConfig.videoOutputHeight = mediaCodec.optInt("video_output_height");
                config.streamConfig.mediacodecAVCBitRate = mediaCodec.optInt("video_bitrate");
                config.streamConfig.mediacodecAVCFrameRate = mediaCodec.optInt("video_fps");
                config.streamConfig.mediacodecAACBitRate = mediaCodec.optInt("audio_bitrate");
                config.streamConfig.audioRecoderChannelConfig = mediaCodec.optInt("audio_num_channels");
                config.streamConfig.audioRecoderSampleRate = mediaCodec.optInt("audio_sample_rate");
            }
        } catch (JSONException e) {
            config.retCode = -1002;
            Logger.debug("UEasyStreaming", "lifecycle->cloud adapter: pasre cloud adapter failed.");
        }

        return config;
    }
}
