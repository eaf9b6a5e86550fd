/*
 * Fills a caller-supplied MediaFormat in place with H.264 video or AAC audio encoder settings
 * taken from AVOptions or AudioStreamConfig, then creates a matching MediaCodec by MIME type. Each
 * factory returns the created but unconfigured encoder, or null when creation fails, so the caller
 * configures it with the same format. The software path also picks a YUV input layout the encoder
 * supports and records its code in avOptions.encoderColorFormat; the codes it writes, 2 and 4,
 * fall inside the range getFrameSize can size.
 */
package com.selvalio.ulive.internal.utils.b;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.audio.AudioStreamConfig;

import java.io.IOException;

public final class MediaCodecHelper {

    private static String TAG = "MediaCodecHelper";

    /**
     * Codes 1 to 4 all give 1.5 bytes per pixel, computed as width*height*3 before the division,
     * so 1280x720 gives 1382400 and an odd product such as 3x3 rounds down from 27/2 to 13; any
     * other code returns -1.
     */
    public static int getFrameSize(int width, int height, int colorFormat) {
        switch (colorFormat) {
            case 1:
            case 2:
            case 3:
            case 4:
                return width * height * 3 / 2;
                default:
                    return -1;

        }
    }

    /**
     * Uses surface input, so no byte-buffer color format is negotiated here; the format is still
     * filled even when creation throws and null is returned.
     */
    public static MediaCodec createHardVideoEncoder(AVOptions avOptions, MediaFormat format) {
        MediaCodec videoEncoder = null;

        try {
            format.setString("mime", "video/avc");
            format.setInteger("width", avOptions.videoOutputWidth);
            format.setInteger("height", avOptions.videoOutputHeight);
            format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // Shifting left by 10 multiplies by 1024, so a configured 800 becomes 819200 in the
            // format.
            format.setInteger("bitrate", avOptions.videoBitrate << 10);
            format.setInteger("frame-rate", avOptions.frameRate);
            format.setInteger("i-frame-interval", avOptions.iFrameInterval);
            format.setInteger("profile", avOptions.avcProfile);
            format.setInteger("level", avOptions.avcLevel);
            videoEncoder = MediaCodec.createEncoderByType(format.getString("mime"));
        } catch (IOException e) {
            L.e(TAG, "MediaCodec.createEncoderByType(mime)hard video method exec failed -> " + e.toString());
        }

        return videoEncoder;
    }

    /**
     * Unlike the hardware path, this needs the created encoder to inspect its capabilities before
     * the color format can be chosen.
     */
    public static MediaCodec createSoftVideoEncoder(AVOptions avOptions, MediaFormat format) {
        MediaCodec videoEncoder = null;
        try {
            format.setString("mime", "video/avc");
            format.setInteger("width", avOptions.videoOutputWidth);
            format.setInteger("height", avOptions.videoOutputHeight);
            format.setInteger("bitrate", avOptions.videoBitrate << 10);
            format.setInteger("frame-rate", avOptions.frameRate);
            format.setInteger("i-frame-interval", avOptions.iFrameInterval);
            format.setInteger("profile", avOptions.avcProfile);
            format.setInteger("level", avOptions.avcLevel);

            videoEncoder = MediaCodec.createEncoderByType(format.getString("mime"));
            MediaCodecInfo codecInfo = videoEncoder.getCodecInfo();
            MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(format.getString("mime"));
            int[] colorFormats = codecCapabilities.colorFormats;
            // Semi-planar is preferred; planar is tried only when semi-planar is not advertised.
            if (containsColorFormat(colorFormats, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                avOptions.encoderColorFormat = 2;
            } else {
                if (!containsColorFormat(colorFormats, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                    // The encoder is released before returning null so that an unusable codec does
                    // not keep holding its resources.
                    videoEncoder.release();
                    return null;
                }

                format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                avOptions.encoderColorFormat = 4;
            }

        } catch (IOException e) {
            L.e(TAG, "MediaCodec.createEncoderByType(mime)soft video method exec failed -> " + e.toString());
            return null;
        }

        return videoEncoder;
    }

    /**
     * Any channel configuration other than CHANNEL_IN_MONO is written as 2 channels, and any
     * exception from encoder creation, not only IOException, yields null.
     */
    public static MediaCodec createAudioEncoder(AudioStreamConfig audioConfig, MediaFormat mediaFormat) {
        mediaFormat.setString("mime", "audio/mp4a-latm");
        mediaFormat.setInteger("aac-profile", audioConfig.aacProfile);
        mediaFormat.setInteger("sample-rate", audioConfig.format.sampleRate);
        mediaFormat.setInteger("channel-count", audioConfig.format.channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
        mediaFormat.setInteger("bitrate", audioConfig.bitrate << 10);
        mediaFormat.setInteger("max-input-size", audioConfig.bufferSize);
        try {
            return MediaCodec.createEncoderByType(mediaFormat.getString("mime"));
        } catch (Exception e) {
            L.e(TAG, "MediaCodec.createEncoderByType(mime)audio method exec failed -> " + e.toString());
            return null;
        }
    }

    /**
     * Linear scan over the advertised formats; an empty array returns false.
     */
    private static boolean containsColorFormat(int[] colorFormats, int expectFormat) {
        for (int colorFormat : colorFormats) {
            if (colorFormat == expectFormat) {
                return true;
            }
        }

        return false;
    }
}
