/*
 * Holds the audio encoding settings of one session around its microphone capture format. At
 * construction it derives the 100 ms notification period and the buffer size from the sample rate.
 */
package com.selvalio.ulive.internal.audio;

public final class AudioStreamConfig {
    public AudioConfig format;
    public int bufferSize;
    public int bitrate;
    public int aacProfile;
    public int notificationPeriod; //100ms
    public int bufferQueueNum;

    public AudioStreamConfig(AudioConfig format, int bitrate, int aacProfile, int bufferQueueNum) {
        this.format = format;
        this.bitrate = bitrate;
        this.aacProfile = aacProfile;
        this.bufferQueueNum = bufferQueueNum;
        // format must be set before this call, since the derivation reads format.sampleRate.
        this.bufferSize = computeBufferSize();
    }

    /**
     * 100 ms of frames, doubled for bytes: 44100 Hz gives notificationPeriod 4410 and bufferSize
     * 8820.
     */
    public final int computeBufferSize() {
        notificationPeriod = format.sampleRate / 10; //100ms
        bufferSize = notificationPeriod << 1;
        return bufferSize;
    }
}
