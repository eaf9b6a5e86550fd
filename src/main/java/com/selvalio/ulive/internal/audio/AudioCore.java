/*
 * Drives live audio into a software encoder whose output goes to an RTMP packet target, taking the
 * audio either from the microphone or from frames the caller delivers. Two atomic counters gate
 * the flow: encodeState goes from 0 to 1 when the encoder is built and prepared, then to 2 once it
 * is started with a packet, while recordState moves through the values in the class comment. start
 * or feedPacket arms the core, which builds the PCM scratch buffer and the frame and prepares the
 * encoder. A packet then starts the encoder and the capture thread. stop and release both tear
 * down the thread and the encoder and reset both counters to 0.
 */
package com.selvalio.ulive.internal.audio;

import android.media.AudioRecord;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.framework.AudioBufferFormat;
import com.selvalio.ulive.framework.AudioBufferFrame;
import com.selvalio.ulive.internal.encoder.AudioEncoder;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the capture thread and the soft audio encoder. recordState: 0 idle, 1 armed, 2 recording; 3
 * and 4 are turned back into 0 by begin(AudioStreamConfig). start, stop, release and feedPacket hold
 * lock while changing state.
 */
public final class AudioCore {
    public static final String TAG = "UEasyStreaming";
    public AudioStreamConfig audioConfig;
    public AudioEncoder softEncoder;
    public AudioRecordThread recordThread;
    /**
     * Scratch buffer that the capture thread reads into, sized from audioConfig.bufferSize
     * whenever the encoder is prepared from encodeState 0.
     */
    public byte[] pcmBuffer;
    /**
     * Reused frame: its buffer is overwritten from pcmBuffer on every read and then queued to the
     * encoder.
     */
    public AudioBufferFrame bufferFrame;

    /**
     * Loop flag shared by whichever AudioRecordThread is current; each new thread sets it true in
     * its constructor and stopThread sets it false.
     */
    private volatile boolean running = true;
    public final Object lock = new Object();
    public AtomicInteger recordState = new AtomicInteger(0);
    public AtomicInteger encodeState = new AtomicInteger(0); //0 - none/stop 1 - ready 2- start

    /**
     * Last packet passed to feedPacket, kept so that deliverLocalAudioFrame can start the encoder
     * or the capture thread without being given a new packet.
     */
    public RtmpPacket latestPacket;

    public AudioCore(AudioStreamConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    /**
     * Acts only from encodeState 0, so a repeated call does not rebuild an encoder that is already
     * prepared or started; the state is set to 1 before the codec is created.
     */
    public void prepare(AudioStreamConfig audioConfig) {
        if (encodeState.get() != 0) {
            return;
        }
        encodeState.set(1);
        softEncoder = new AudioEncoder(audioConfig);
        softEncoder.prepareCodec();
    }

    /**
     * Starts the prepared encoder with the packet target, and only from encodeState 1. Success
     * moves the state to 2; failure leaves it at 1, so a later call can try again.
     */
    public boolean encodePacket(RtmpPacket packet) {
        if (softEncoder != null && encodeState.get() == 1) {
            boolean ret = softEncoder.start(packet);
            if (ret) {
                encodeState.set(2);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Arms capture. If already armed it returns true at once, and the external-source states 3 and
     * 4 fall back to 0 first. When encodeState is 0 it allocates bufferFrame and pcmBuffer of
     * bufferSize bytes and prepares the encoder. It returns true only on the move from 0 to 1, so
     * from state 2 it returns false and changes nothing.
     */
    public boolean begin(AudioStreamConfig audioConfig) {
        if (recordState.get() == 1) {
            return true;
        }

        if (recordState.get() == 3 || recordState.get() == 4) {
            recordState.set(0);
        }
        if (encodeState.get() == 0) {
            bufferFrame = new AudioBufferFrame(new AudioBufferFormat(audioConfig.format.audioFormat, audioConfig.format.sampleRate, audioConfig.format.channelConfig), audioConfig.bufferSize, 0L);
            pcmBuffer = new byte[audioConfig.bufferSize];
            prepare(audioConfig);
        }
        if (recordState.get() == 0) {
            recordState.set(1);
            return true;
        }
        return false;
    }

    /**
     * Callers hold lock. The capture thread is stopped and joined before the encoder is stopped,
     * so its loop has ended before queueAudio could reach an encoder that is going away.
     */
    private void stopAll() {
        if (recordThread != null) {
            recordThread.stopThread();
            try {
                recordThread.join();
            } catch (InterruptedException ignored) {
            } finally {
                recordThread = null;
            }
        }

        // The encoder is released once prepared (state 1) or started (state 2). Both states return
        // to 0 in every case.
        if (softEncoder != null && encodeState.get() != 0) {
            softEncoder.stop();
            softEncoder = null;
        }
        encodeState.set(0);
        // recordState returns to 0 from any value, including the external-source states 3 and 4.
        recordState.set(0);
    }

    /**
     * Example from idle: begin moves recordState from 0 to 1, then begin(packet) starts the
     * encoder (encodeState 1 to 2) and the thread, leaving recordState at 2 and returning true. In
     * states 2, 3 or 4 it only stores the packet and returns false.
     */
    public final boolean feedPacket(RtmpPacket packet) {
        synchronized (lock) {
            latestPacket = packet;
            if (recordState.get() == 0) {
                begin(audioConfig);
            }
            if (recordState.get() == 1) {
                return begin(packet);
            }
            return false;
        }
    }

    /**
     * Needs recordState 1 and a non-null packet. The encoder is started only while encodeState is
     * 1; at 2 it is reused as it is. A failed start, or a missing encoder, returns false and
     * leaves recordState at 1 with no thread created.
     */
    public boolean begin(RtmpPacket packet) {
        if (recordState.get() == 1 && packet != null) {
            if (encodeState.get() == 1) {
                boolean ret = encodePacket(packet);
                if (!ret) return false;
            }
            // The thread's constructor sets running to true before start, so its loop runs even
            // after an earlier stopThread set the flag to false.
            recordThread = new AudioRecordThread();
            recordThread.start();
            recordState.set(2);
            return true;
        }
        return false;
    }

    /**
     * Arms the core only from state 0 and returns begin's result; in every other state it returns
     * true and changes nothing. The encoder and the thread start only once a packet arrives.
     */
    public final boolean start() {
        synchronized (lock) {
            if (recordState.get() == 0) {
                return begin(audioConfig);
            }
        }
        return true;
    }

    public final boolean stop() {
        synchronized (lock) {
            stopAll();
        }
        return true;
    }

    /**
     * Same teardown as stop; because both counters return to 0, the core can be armed again
     * afterwards.
     */
    public final boolean release() {
        synchronized (lock) {
            stopAll();
        }
        return true;
    }

    /**
     * Swaps the encoder's CPU filter while holding filterLock: the old filter is destroyed and the
     * new one is initialised with the bufferSize of the encoder's source. A null filter just
     * removes the current one, and any exception is logged rather than thrown.
     */
    public final void setAudioFilter(UAudioCPUFilter audioFilter) {
        if (softEncoder != null) {
            AudioEncoder encoder = softEncoder;
            try {
                if (encoder.filterLock != null) {
                    encoder.filterLock.lock();
                }
                if (encoder.cpuFilter != null) {
                    encoder.cpuFilter.onDestroy();
                }
                encoder.cpuFilter = audioFilter;
                if (encoder.cpuFilter != null) {
                    encoder.cpuFilter.onInit(encoder.source.bufferSize);
                }
                if (encoder.filterLock != null) {
                    encoder.filterLock.unlock();
                }
            } catch (Exception e) {
                L.e(AudioEncoder.TAG, "setAudioFilter failed -> " + e.toString());
            }
        } else {
            L.w(TAG, "setAudioCPUFilter failed & soft audio core is null.");
        }
    }

    /**
     * Returns null with a warning when no encoder exists, for example before the first begin or
     * after stop.
     */
    public final UAudioCPUFilter acquireAudioFilter() {
        if (softEncoder != null) {
            return softEncoder.acquireFilter();
        }
        L.w(TAG, "acquireAudioCPUFilter failed & soft audio core is null.");
        return null;
    }

    /**
     * Unlocks the encoder's filterLock if there is one; an exception from unlock is logged and not
     * rethrown.
     */
    public final void releaseAudioFilter() {
        if (softEncoder != null) {
            AudioEncoder encoder = softEncoder;
            try {
                if (encoder.filterLock != null) {
                    encoder.filterLock.unlock();
                }
            } catch (Exception e) {
                L.w(AudioEncoder.TAG, "releaseAudioFilter faield -> " + e.toString());
            }
        } else {
            L.w(TAG, "releaseAudioFilter failed & soft audio core is null.");
        }
    }

    /**
     * Switches the encoder's input from the microphone to the caller's frames, or back to the
     * microphone when data is null; each frame is queued to the encoder.
     */
    public final void deliverLocalAudioFrame(AudioBufferFrame data) {
        synchronized (lock) {
            if (data != null) {
                // 从本地采集切换到外部音频源
                if (recordState.get() == 0 || recordState.get() == 1 || recordState.get() == 2) {
                    AudioStreamConfig config = audioConfig;
                    // A running microphone thread is told to stop but is not joined here, and
                    // recordThread keeps its reference until stopAll.
                    if (recordState.get() == 2) {
                        if (recordThread != null) {
                            recordThread.stopThread();
                        }
                        recordState.set(0);
                    }
                    // Frame and scratch buffer are sized from config.bufferSize and rebuilt
                    // here only while encodeState is 0, so an already prepared encoder keeps
                    // its buffers.
                    if (encodeState.get() == 0) {
                        bufferFrame = new AudioBufferFrame(new AudioBufferFormat(config.format.audioFormat,
                                config.format.sampleRate, config.format.channelConfig), config.bufferSize, 0L);
                        pcmBuffer = new byte[config.bufferSize];
                        prepare(config);
                    }
                    boolean succeed;
                    // Only state 0 switches to the external source. Armed state 1 is not reset
                    // above, so from state 1 succeed is false and the frame is not queued.
                    if (recordState.get() == 0) {
                        recordState.set(3);
                        succeed = true;
                    } else {
                        succeed = false;
                    }
                    L.d(AudioCore.TAG, "mixer->toggle audio capture from extend env ? succeed =  " + succeed);
                    if (succeed) {
                        // Moving to state 4 needs a packet listener and an encoder. When
                        // encodeState is 1 the encoder must also start successfully,
                        // otherwise the capture stays in state 3.
                        if (recordState.get() == 3 && latestPacket != null && softEncoder != null
                                && (encodeState.get() != 1 || encodePacket(latestPacket))) {
                            recordState.set(4);
                            succeed = true;
                        } else {
                            succeed = false;
                        }
                    }
                    L.d(AudioCore.TAG, "mixer->toggle audio capture from extend start ? succeed =  " + succeed);
                }
            } else if (recordState.get() == 4) {
                // 从外部音频源切回本地采集
                boolean succeed = begin(audioConfig);
                L.d(AudioCore.TAG, "mixer->toggle audio capture from ucloud local env ? succeed = " + succeed);
                if (succeed) {
                    // Reuses latestPacket; with no packet stored, begin(packet) returns false and
                    // recordState stays at 1.
                    succeed = begin(latestPacket);
                }
                L.d(AudioCore.TAG, "mixer->toggle audio capture from ucloud local start ? succeed = " + succeed);
            }
            // Frames are queued only in state 4, so a first frame that completes the switch is
            // also encoded. Frames with a null buffer are dropped. The call passes 1 where the
            // microphone thread passes 0.
            if (data != null && data.buffer != null && recordState.get() == 4 && softEncoder != null) {
                softEncoder.queueAudio(data, 1);
            }
        }
    }

    /**
     * Microphone capture loop that works only while recordState is 2. It opens an AudioRecord on
     * first use, reads one pcmBuffer, copies it into bufferFrame and queues it to the encoder.
     */
    public final class AudioRecordThread extends Thread {
        private AudioRecord audioRecord;

        AudioRecordThread() {
            running = true;
        }

        public final void stopThread() {
            running = false;
            stopRecord();
        }

        /**
         * The finally clears the field even when stop or release throws, so the next pass of the
         * loop creates a fresh recorder.
         */
        private void stopRecord() {
            try {
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                }
            } catch (Exception e) {
                L.d(TAG, "");
            } finally {
                audioRecord = null;
            }
        }

        @Override
        public final void run() {
            while (running) {

                if (recordState.get() == 2) {
                    int readSize = 0;
                    try {
                        if (audioRecord == null) {
                            // The recorder buffer is five times the platform minimum; for example,
                            // a minimum of 4096 bytes gives a buffer of 20480 bytes.
                            audioRecord = new AudioRecord(audioConfig.format.audioSource, audioConfig.format.sampleRate, audioConfig.format.channelConfig, audioConfig.format.audioFormat, AudioRecord.getMinBufferSize(audioConfig.format.sampleRate, audioConfig.format.channelConfig, audioConfig.format.audioFormat) * 5);
                            audioRecord.getState();
                            audioRecord.setPositionNotificationPeriod(audioConfig.notificationPeriod);
                            audioRecord.startRecording();

                        }
                        // on a failed read, send silence instead
                        if ((readSize = audioRecord.read(pcmBuffer, 0, pcmBuffer.length)) <= 0) {
                            for (int i = 0; i < pcmBuffer.length; i++) {
                                pcmBuffer[i] = 0;
                            }
                            L.e(TAG, "mix->read audio failed send mute data, read size = " + readSize);
                        }
                        if (running && softEncoder != null) {
                            // Rewinding to position 0 makes every copy overwrite the same region.
                            // The put needs the frame buffer to hold at least pcmBuffer.length
                            // bytes, which holds when both are sized from the same bufferSize.
                            bufferFrame.buffer.position(0);
                            bufferFrame.buffer.put(pcmBuffer, 0, pcmBuffer.length);
                            softEncoder.queueAudio(bufferFrame, 0);
                        }
                        // After a failed read it waits 200 ms and drops the recorder so the next
                        // pass reopens it, but only if the state is still 2.
                        if (readSize <= 0) {
                            sleep(200L);
                            if (recordState.get() == 2) {
                                stopRecord();
                            }
                        }
                    } catch (Exception e) {
                        // e.g. a recorder that cannot be created: retried after the same pause
                        L.e(TAG, "mix->audio record failed -> " + e.toString());
                        try {
                            sleep(200L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        }
    }
}
