package com.selvalio.ulive;

import com.selvalio.ulive.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * the audio profile that you can set special configs
 * <p/>
 * <p/>
 * Example:
<pre class="prettyprint">
UAudioProfile audioProfile = new UAudioProfile().source(UAudioProfile.AUDIO_SOURCE_MIC);
audioProfile.samplerate(44100).channels(2);
</pre>
 */
public class UAudioProfile {

    /**
     * The audio sample rate
     */
    public static final int SAMPLE_RATE_8000_HZ = 8000;
    public static final int SAMPLE_RATE_16000_HZ = 16000;
    public static final int SAMPLE_RATE_11025_HZ = 11025;
    public static final int SAMPLE_RATE_22050_HZ = 22050;
    public static final int SAMPLE_RATE_44100_HZ = 44100;
    public static final int SAMPLE_RATE_48000_HZ = 48000;

    /**
     * The audio bitrate
     */
    public static final int AUDIO_BITRATE_NORMAL = 128;

    /**
     * The audio format
     */
    public static final int FORMAT_PCM_16BIT = 2;

    /**
     * The audio channel in
     */
    public static final int CHANNEL_IN_MONO = 1;
    public static final int CHANNEL_IN_STEREO = 2;

    /**
     * The audio source
     */
    public static final int AUDIO_SOURCE_DEFAULT = 0;
    public static final int AUDIO_SOURCE_MIC = 1;

    /**
     * Defaults are stereo, 44100 Hz, 16-bit PCM and microphone source. fillDefaults() in
     * UStreamingProfile checks this combination against the device.
     */
    private int channels = CHANNEL_IN_STEREO;

    /**
     * The sample rates samplerate() accepts. getSupportSampleRates() probes them in this order, so
     * its result lists 16000 before 11025.
     */
    private static int supportedSampleRates[] = {SAMPLE_RATE_8000_HZ, SAMPLE_RATE_16000_HZ, SAMPLE_RATE_11025_HZ,
            SAMPLE_RATE_22050_HZ, SAMPLE_RATE_44100_HZ, SAMPLE_RATE_48000_HZ};

    private int samplerate = SAMPLE_RATE_44100_HZ;

    private int bitrate = AUDIO_BITRATE_NORMAL;

    private int bufferQueueNums = 2;

    private int format = FORMAT_PCM_16BIT;

    private int source = AUDIO_SOURCE_MIC;

    /**
     * No range check; any int is stored as given.
     */
    public UAudioProfile bitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    /**
     * setting the audio sample rate
     * Supported: 8000, 11025, 16000, 22050, 44100, 48000, please use static property
     *
     * @param samplerate the sample rate
     */
    public UAudioProfile samplerate(int samplerate) {
        // A linear scan is enough for six entries. An unsupported rate throws and keeps the
        // previous rate.
        boolean isSupportedSamplerate = false;
        for (int rates : supportedSampleRates) {
            if (rates == samplerate) {
                isSupportedSamplerate = true;
                break;
            }
        }
        if (!isSupportedSamplerate) {
            throw new IllegalArgumentException("lifecycle->audio->profile->Error, support samplerates:" + Arrays.toString(supportedSampleRates));
        }
        this.samplerate = samplerate;
        return this;
    }

    /**
     * setting the audio channels
     *
     * @param channels the audio channels, default is UAudioProfile.CHANNEL_IN_STEREO
     * @return UAudioProfile
     * @throws IllegalArgumentException, for UAudioProfile.CHANNEL_IN_MONO or UAudioProfile.CHANNEL_IN_STEREO
     */
    public UAudioProfile channels(int channels) throws IllegalArgumentException {
        // Only 1 (mono) or 2 (stereo) is accepted; on failure the current channel count stays.
        if (channels != CHANNEL_IN_MONO && channels != CHANNEL_IN_STEREO) {
            throw new IllegalArgumentException("lifecycle->audio->profile->Error, just support UAudioProfile.CHANNEL_IN_MONO or UAudioProfile.CHANNEL_IN_STEREO");
        }
        this.channels = channels;
        return this;
    }

    /**
     * setting the audio format, now just support:AudioProfile.FORMAT_PCM_16BIT
     *
     * @param audioFormat the audioFormat
     * @return UAudioProfile
     * @throws IllegalArgumentException if the format is not UAudioProfile.FORMAT_PCM_16BIT
     */
    public UAudioProfile format(int audioFormat) throws IllegalArgumentException {
        // 2 is the only value accepted, so a valid call never changes the format.
        if (audioFormat != FORMAT_PCM_16BIT) {
            throw new IllegalArgumentException("lifecycle->audio->profile->Error, just support pcm 16bit, audioFormat = UAudioProfile.FORMAT_PCM_16BIT");
        }
        this.format = audioFormat;
        return this;
    }

    /**
     * setting the number of audio queue
     *
     * @param bufferQueueNums default is 2
     */
    public UAudioProfile bufferQueueNums(int bufferQueueNums) {
        // Stored without a check; default is 2.
        this.bufferQueueNums = bufferQueueNums;
        return this;
    }

    /**
     * setting the audio source, now just support: UAudioProfile.AUDIO_SOURCE_DEFAULT,
     * UAudioProfile.AUDIO_SOURCE_MIC
     *
     * @param audioSource the auido sources
     * @throws IllegalArgumentException, if the source is not supported
     */
    public UAudioProfile source(int audioSource) throws IllegalArgumentException {
        // Only 0 (default) or 1 (mic) is accepted; other values throw and leave the source
        // unchanged.
        if (audioSource != AUDIO_SOURCE_DEFAULT && audioSource != AUDIO_SOURCE_MIC) {
            throw new IllegalArgumentException("lifecycle->audio->profile->Error, just support UAudioProfile.AUDIO_SOURCE_DEFAULT or UAudioProfile.AUDIO_SOURCE_MIC");
        }
        this.source = audioSource;
        return this;
    }

    public int getSamplerate() {
        return samplerate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getBufferQueueNums() {
        return bufferQueueNums;
    }

    public int getFormat() {
        return format;
    }

    public int getSource() {
        return source;
    }


    /**
     * Returns the rates from supportedSampleRates that Utils.validSampleRate accepts for this
     * source, channel count and encoding. The list may be empty. pcmEncodeBit is passed straight
     * through; UStreamingProfile passes getFormat(), which is 2 for 16-bit PCM.
     */
    public static List<Integer> getSupportSampleRates(int source, int channels, int pcmEncodeBit) {
        List<Integer> list = new ArrayList<>(supportedSampleRates.length);
        for (int rate : supportedSampleRates) {
            boolean supported = Utils.validSampleRate(source, rate, channels, pcmEncodeBit);
            if (supported) {
                list.add(rate);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "UAudioProfile{" +
                "channels=" + channels +
                ", samplerate=" + samplerate +
                ", bitrate=" + bitrate +
                ", bufferQueueNums=" + bufferQueueNums +
                ", format=" + format +
                ", audioSource=" + source +
                '}';
    }
}
