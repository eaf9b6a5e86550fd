package com.selvalio.ulive.framework;

/**
 * The PCM format of an audio frame.
 */
public class AudioBufferFormat {

    public final int audioFormat;
    public final int sampleRate;
    public final int channelCount;

    public AudioBufferFormat(int audioFormat, int sampleRate, int channelCount) {
        this.audioFormat = audioFormat;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }
}
