/*
 * Holds the audio capture settings for streaming as a chainable builder. Each setter stores one
 * value and returns the same instance. The four checked setters throw IllegalArgumentException
 * before assigning, so a rejected call leaves the previous value in place. Fields start at stereo,
 * 44100 Hz, bitrate 128, ten buffers, 16-bit PCM and the microphone source. The static helper
 * filters the fixed rate table through Utils.validSampleRate for a given source, channel setting
 * and format.
 */
package com.selvalio.ulive;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.selvalio.ucommon.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * #推流模块
 * 音频相关配置
 */
public class UAudioProfile {

    /**
     * supported samplerates as below:
     * 8000, 11025, 16000, 22050, 32000, 44100, 48000
     */
    public static final int SAMPLE_RATE_8000_HZ = 8000;
    public static final int SAMPLE_RATE_11025_HZ = 11025;
    public static final int SAMPLE_RATE_16000_HZ = 16000;
    public static final int SAMPLE_RATE_22050_HZ = 22050;
    public static final int SAMPLE_RATE_32000_HZ = 32000;
    public static final int SAMPLE_RATE_44100_HZ = 44100;
    public static final int SAMPLE_RATE_48000_HZ = 48000;

    /**
     * bitrate() stores this value unchanged; no range check is applied to any bitrate.
     */
    public static final int AUDIO_BITRATE_NORMAL = 128;

    public static final int FORMAT_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * These are plain channel counts 1 and 2, not the AudioFormat CHANNEL_IN_* constants;
     * channels() accepts only these two values.
     */
    public static final int CHANNEL_IN_MONO = 1;
    public static final int CHANNEL_IN_STEREO = 2;

    public static final int AUDIO_SOURCE_DEFAULT = MediaRecorder.AudioSource.DEFAULT;
    public static final int AUDIO_SOURCE_MIC = MediaRecorder.AudioSource.MIC;

    private int channels = CHANNEL_IN_STEREO;

    /**
     * Holds the same seven rates as the SAMPLE_RATE_* constants, in ascending order; samplerate()
     * accepts only values found here, and getSupportSampleRates walks it in this order.
     */
    private static int[] supportedSampleRates = new int[] { 8000, 11025, 16000, 22050, 32000, 44100, 48000 };

    private int sampleRate = 44100;

    private int bitrate = AUDIO_BITRATE_NORMAL;

    /**
     * bufferQueueNums() stores this unchecked, so zero or negative counts are kept as given.
     */
    private int bufferQueueNums = 10;

    private int audioFormat = FORMAT_PCM_16BIT;

    private int audioSource = AUDIO_SOURCE_MIC;

    public UAudioProfile() {
    }

    /**
     * @param bitrate 音频码率, 值范围请参见{@link #AUDIO_BITRATE_NORMAL}
     */
    public UAudioProfile bitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }


    /**
     * 注意：部分设备在实际支持列表中的参数可能不稳定
     *
     * @param samplerate 音频采集采样率，默认值{@link #SAMPLE_RATE_44100_HZ}
     * @throws IllegalArgumentException 不支持的采样率会抛出参数异常，
     *          默认支持的采样率{@link #supportedSampleRates}
     */
    public UAudioProfile samplerate(int samplerate) {
        // Linear scan of the seven-entry table. For example, 44100 matches and stops the loop,
        // while 44000 matches nothing and reaches the exception below, whose message lists the
        // whole table.
        boolean supported = false;
        for (int sampleRate : supportedSampleRates) {
            if (sampleRate == samplerate) {
                supported = true;
                break;
            }
        }

        if (!supported) {
            throw new IllegalArgumentException(samplerate + " Audio samplerate is invalidate & support samplerates:" + Arrays.toString(supportedSampleRates));
        }
        this.sampleRate = samplerate;
        return this;
    }

    /**
     * @param channels 音频声道数
     * @throws IllegalArgumentException 默认值{@link #CHANNEL_IN_STEREO}
     */
    public UAudioProfile channels(int channels) throws IllegalArgumentException {
        if (channels != UAudioProfile.CHANNEL_IN_MONO && channels != UAudioProfile.CHANNEL_IN_STEREO) {
            throw new IllegalArgumentException(channels + " Audio channles is invalidate & support UAudioProfile.CHANNEL_IN_MONO or UAudioProfile.CHANNEL_IN_STEREO");
        }
        this.channels = channels;
        return this;
    }

    /**
     * @param format 设置音频采样位数:
     * @throws IllegalArgumentException 默认值{@link #FORMAT_PCM_16BIT}
     */
    public UAudioProfile format(int format) throws IllegalArgumentException {
        // 16-bit PCM is the only accepted encoding, so any other AudioFormat encoding value is
        // rejected.
        if (format != FORMAT_PCM_16BIT) {
            throw new IllegalArgumentException(format + " Audio fromat is invalidate & support UAudioProfile.FORMAT_PCM_16BIT");
        }
        this.audioFormat = format;
        return this;
    }

    /**
     * @param bufferQueueNums 音频回调缓冲的个数
     */
    public UAudioProfile bufferQueueNums(int bufferQueueNums) {
        this.bufferQueueNums = bufferQueueNums;
        return this;
    }


    /**
     * @param source 音频流类型, 默认值{@link #AUDIO_SOURCE_MIC}
     * @throws IllegalArgumentException 仅支持DEFAULT & MIC 来源
     */
    public UAudioProfile source(int source) throws IllegalArgumentException {
        // Only the two MediaRecorder source values DEFAULT and MIC pass; any other source throws.
        if (source != AUDIO_SOURCE_DEFAULT && source != AUDIO_SOURCE_MIC) {
            throw new IllegalArgumentException(source + " Audio source is invalidate & support UAudioProfile.AUDIO_SOURCE_DEFAULT or UAudioProfile.AUDIO_SOURCE_MIC");
        }
        this.audioSource = source;
        return this;
    }

    /**
     * @return 获取音频采样率
     */
    public int getSamplerate() {
        return sampleRate;
    }

    /**
     * @return 获取声道类型
     */
    public int getChannels() {
        return channels;
    }

    /**
     * @return 获取音频比特率
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * @return 获取音频回调缓冲区大小
     */
    public int getBufferQueueNums() {
        return bufferQueueNums;
    }

    /**
     * @return 获取音频采样位数
     */
    public int getFormat() {
        return audioFormat;
    }

    /**
     * @return 获取数据来源
     */
    public int getSource() {
        return audioSource;
    }


    /**
     * Returns the subset of the seven table rates for which Utils.validSampleRate returns true
     * with the given arguments, keeping ascending order. The list is empty when none pass, and its
     * capacity is sized to the table so it never needs to grow.
     */
    public static List<Integer> getSupportSampleRates(int audioSource, int channelConfig, int audioFormat) {
        List<Integer> supportList = new ArrayList<Integer>(supportedSampleRates.length);
        boolean isSupported;
        for (int samplerate : supportedSampleRates) {
            isSupported = Utils.validSampleRate(audioSource, samplerate, channelConfig, audioFormat);
            if (isSupported) {
                supportList.add(samplerate);
            }
        }
        return supportList;
    }

    @Override
    public String toString() {
        // Lists every setting; UStreamingProfile logs this string for both the rejected profile
        // and its replacement.
        return "UAudioProfile{" +
                "channels=" + channels +
                ", samplerate=" + sampleRate +
                ", bitrate=" + bitrate +
                ", bufferQueueNums=" + bufferQueueNums +
                ", format=" + audioFormat +
                ", audioSource=" + audioSource +
                '}';
    }
}
