package com.selvalio.ulive.internal.audio;

public final class AudioConfig2 {
    public AudioConfig format;
    public int bufferSize;
    public int audioSource;
    public int channelConfig;
    public int notificationPeriod; //100ms
    public int sampleRate;

    public AudioConfig2(AudioConfig format, int audioSource, int channelConfig, int sampleRate) {
        this.format = format;
        this.audioSource = audioSource;
        this.channelConfig = channelConfig;
        this.sampleRate = sampleRate;
        this.bufferSize = computeBufferSize();
    }

    /**
     * 100 ms of frames, doubled for bytes: 44100 Hz gives notificationPeriod 4410 and bufferSize
     * 8820. Reads format.sampleRate, not sampleRate.
     */
    public final int computeBufferSize() {
        notificationPeriod = format.sampleRate / 10; //100ms
        bufferSize = notificationPeriod << 1;
        return bufferSize;
    }
}
