package com.selvalio.ulive.helper;

import android.os.Build;

import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.UVideoProfile;
import com.selvalio.ulive.internal.AVOptions;

/**
 * Completes the options of a 1.4.x session from its profile: what the 1.5.3 BaseStreamer sets while it
 * fills its options (codec and filter fallback, encoder settings, frame rate, resolution and camera).
 */
public final class AVOptionsHelper {

    /** The codec fallback: MediaCodec needs API 18. */
    public static void normalize(AVOptions options) {
        if (options.codecMode == UVideoProfile.CODEC_MODE_HARD && Build.VERSION.SDK_INT < 18) {
            options.codecMode = UVideoProfile.CODEC_MODE_SOFT;
        }
    }

    /** The H.264 settings: Baseline, Level 3.1, the encoder at the capture frame rate. */
    public static void validate(AVOptions options) {
        options.avcProfile = 1;
        options.avcLevel = 512;
        options.frameRate = options.videoFPS;
    }

    /**
     * The video settings of the profile, then the fallback and encoder settings that depend on them:
     * x264 takes only CPU filtered frames, so the soft codec, asked or fallen back to, gets the CPU filter.
     */
    public static void applyProfile(AVOptions options, UStreamingProfile profile) {
        UVideoProfile video = profile.getVideoProfile();
        options.codecMode = video.getCodecMode();
        options.videoFPS = video.getFps();
        options.resolution = video.getResolution();
        options.cameraIndex = profile.getCameraProfile().getCameraIndex();
        normalize(options);
        if (options.codecMode == UVideoProfile.CODEC_MODE_SOFT && options.filterMode == 1) {
            options.filterMode = 0;
        }
        validate(options);
    }

    /** The 1.4.5 options: MediaCodec and the GPU filter need API 18. */
    public static void checkOptions(com.selvalio.ulive.core.AVOptions options) {
        if (Build.VERSION.SDK_INT < 18 && options.filterMode == 1) {
            options.filterMode = 0;
        }
    }

    /** The 1.4.5 encoder settings: Baseline, Level 3.1, the capture frame rate, the AAC channels. */
    public static void checkEncoderOptions(com.selvalio.ulive.core.AVOptions options) {
        options.mediacodecAVCProfile = 1;
        options.mediacodecAVCLevel = 512;
        options.mediacodecAVCFrameRate = options.videoFPS;
        options.mediacodecAACChannelCount = options.audioRecoderChannelConfig == android.media.AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
    }

    /** The 1.4.5 video settings of the profile: frame rate and, for a fixed resolution, the sizes. */
    public static void applyProfile(com.selvalio.ulive.core.AVOptions options, UStreamingProfile profile) {
        UVideoProfile.Resolution resolution = profile.getVideoProfile().getResolution();
        options.videoFPS = profile.getVideoProfile().getFps();
        if (resolution != UVideoProfile.Resolution.RATIO_AUTO) {
            options.videoCaptureWidth = resolution.captureWidth;
            options.videoCaptureHeight = resolution.captureHeight;
            options.videoOutputWidth = resolution.outputWidth;
            options.videoOutputHeight = resolution.outputHeight;
        }
        checkEncoderOptions(options);
    }
}
