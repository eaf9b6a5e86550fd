/*
 * Holds the audio format, sample rate and channel configuration of a PCM frame; all three are
 * fixed at construction.
 */
package com.selvalio.ulive.framework;

/**
 * The PCM format of an audio frame.
 */
public class AudioBufferFormat {

    public final int audioFormat;
    public final int sampleRate;
    public final int channelConfig;

    public AudioBufferFormat(int audioFormat, int sampleRate, int channelConfig) {
        this.audioFormat = audioFormat;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
    }
}
