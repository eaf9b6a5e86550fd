package com.selvalio.ulive.internal.audio;

/**
 * The capture format of the microphone.
 */
public final class AudioConfig {
    /** Hz */
    public int sampleRate;
    /** MediaRecorder.AudioSource */
    public int audioSource;
    /** AudioFormat.CHANNEL_IN_* mask: 16 mono, 12 stereo */
    public int channelConfig;
    /** AudioFormat.ENCODING_* */
    public int audioFormat;

    public AudioConfig(int sampleRate, int audioSource, int channelConfig, int audioFormat) {
        this.sampleRate = sampleRate;
        this.audioSource = audioSource;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
    }
}
