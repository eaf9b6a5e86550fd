/*
 * Captures microphone PCM with AudioRecord and feeds it to an AudioEncoder, which sends encoded
 * output through the RtmpPacket given to start. prepare builds the encoder from the shared
 * AVOptions and then the recorder. start launches the encoder before recording begins. stop
 * signals the reader thread, waits for it, then stops the encoder and the recorder, and release
 * frees only the recorder.
 */
package com.selvalio.ulive.core;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.selvalio.ulive.internal.audio.AudioConfig;
import com.selvalio.ulive.internal.audio.AudioStreamConfig;
import com.selvalio.ulive.internal.encoder.AudioEncoder;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

/**
 * Records PCM on its own thread and hands each filled buffer to AudioCore. The expected order is
 * prepare, start, stop, release. Every lifecycle method takes the same lock.
 */
public final class AudioClient {
    private static final String LOG_TAG = "UEasyStreaming";

    private final Object lock = new Object();

    AVOptions options;
    private AudioRecord audioRecord;
    /**
     * Reused for every read; its length, audioRecoderBufferSize, sets how many bytes each read
     * asks for.
     */
    private byte[] audioBuffer;
    AudioEncoder audioEncoder;

    public AudioClient(AVOptions options) {
        this.options = options;
    }

    /**
     * 准备推流器
     */
    public boolean prepare() {
        synchronized (lock) {
            audioEncoder = new AudioEncoder(new AudioStreamConfig(new AudioConfig(options.audioRecoderSampleRate, options.audioRecoderSource,
                    options.audioRecoderChannelConfig, options.audioRecoderFormat), options.mediacodecAACBitRate,
                    options.mediacodecAACProfile, options.audioBufferQueueNum));
            // Codec preparation runs first, so a codec failure returns before any AudioRecord is
            // created.
            if (false == audioEncoder.prepareCodec()) {
                Logger.debug(LOG_TAG, "lifecycle->audio->AudioClient->prepare");
                return false;
            }

            int minBufferSize = AudioRecord.getMinBufferSize(options.audioRecoderSampleRate, options.audioRecoderChannelConfig, options.audioRecoderFormat);

            // The recorder's internal buffer is five times the minimum reported by
            // getMinBufferSize for this rate, channel mask and format.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, options.audioRecoderSampleRate, options.audioRecoderChannelConfig, options.audioRecoderFormat, minBufferSize * 5);
            audioBuffer = new byte[options.audioRecoderBufferSize];
            // A recorder that failed to initialize is logged and prepare returns false; release
            // frees it.
            if (AudioRecord.STATE_INITIALIZED != audioRecord.getState()) {
                Logger.error(LOG_TAG, "lifecycle->audio->audioRecord.getState()!=AudioRecord.STATE_INITIALIZED!");
                return false;
            } else {
                // A failed notification period is only logged; prepare still returns true.
                int notificationStatus = audioRecord.setPositionNotificationPeriod(options.audioRecoderSliceSize);
                if (AudioRecord.SUCCESS != notificationStatus) {
                    Logger.error(LOG_TAG, "AudioRecord.SUCCESS != audioRecord.setPositionNotificationPeriod(" + options.audioRecoderSliceSize + ")");
                }
            }
            return true;
        }
    }

    /**
     * Requires a successful prepare, since audioEncoder and audioRecord are used without null
     * checks. The encoder starts before recording so buffers read later have a running consumer;
     * if it fails, neither recording nor the thread is started.
     */
    public boolean start(RtmpPacket sender) {
        synchronized (lock) {
            if (false == audioEncoder.start(sender)) {
                return false;
            }
            audioRecord.startRecording();
            audioThread = new AudioRecordThread();
            audioThread.start();
            Logger.debug(LOG_TAG, "lifecycle->audio->AudioClient->start()");
        }
        return true;
    }

    public boolean stop() {
        synchronized (lock) {
            if (null != audioThread) {
                // Clearing the flag ends the loop only after the current blocking read returns.
                // join waits for that, so the encoder and recorder are stopped only once the
                // thread has left its loop; the thread never takes the lock, so joining while
                // holding it does not block on it.
                audioThread.running = false;
                try {
                    audioThread.join();
                } catch (InterruptedException e) {
                }
            }
            if (null != audioEncoder) {
                audioEncoder.stop();
            }
            audioThread = null;
            if (null != audioRecord) {
                audioRecord.stop();
            }
        }
        return true;
    }

    /**
     * Frees only the recorder and clears the field, so repeated calls do nothing further; the
     * encoder is not touched here.
     */
    public boolean release() {
        synchronized (lock) {
            if (null != audioRecord) {
                audioRecord.release();
                audioRecord = null;
            }
        }
        return true;
    }

    private AudioRecordThread audioThread;

    final class AudioRecordThread extends Thread {
        volatile boolean running = true;

        AudioRecordThread() {
            this.running = true;
        }

        public final void run() {
            Logger.debug(LOG_TAG, "lifecycle->audio->AudioRecordThread,tid=" + Thread.currentThread().getId());
            while (running) {
                if (null != audioRecord) {
                    // read returns the number of bytes read or a negative error code; only
                    // positive results are queued, and the whole buffer array is handed to the
                    // encoder.
                    int readAudioBufSize = audioRecord.read(audioBuffer, 0, audioBuffer.length);
                    // The flag is checked again after the blocking read, so a buffer read while
                    // stop is in progress is not queued.
                    if (running && null != audioEncoder && readAudioBufSize > 0) {
                        audioEncoder.queueAudio(audioBuffer);
                    }
                }
            }
        }
    }
}
