package com.selvalio.ulive.testing;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * What the Robolectric host needs to run the SDK's media paths: a microphone that delivers PCM in real
 * time, an AAC encoder whose output format carries csd-0, and a clock that moves.
 */
public final class MediaHost {

    /** AudioSpecificConfig of AAC LC, 48 kHz, mono. */
    public static final byte[] AAC_CONFIG = {0x11, (byte) 0x88};

    private static volatile Thread clock;

    /** The microphone delivers {@code sample} in every byte, paced as a real one at this rate and frame size. */
    public static void microphone(final int sampleRate, final int bytesPerFrame, final byte sample) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, sample);
                try {
                    Thread.sleep(size * 1000L / (sampleRate * bytesPerFrame));
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    /**
     * Registers an AAC encoder: its output format carries csd-0, and each frame it encodes is the first
     * 8 bytes of the PCM it got, so what a filter did to the PCM shows in the stream.
     */
    public static void aacEncoder() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] frame = new byte[Math.min(8, in.remaining())];
                        in.get(frame);
                        out.put(frame);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(AAC_CONFIG));
                    }
                }));
    }

    /**
     * Registers an H.264 encoder that takes its input from a surface (nothing draws there on this host):
     * it announces its SPS and PPS as csd-0 and csd-1.
     */
    public static void h264Encoder() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e}));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80}));
                    }
                }));
    }

    /** Moves the simulated clock on by 10 ms every 10 ms until {@link #stopClock()}. */
    public static void startClock() {
        stopClock();
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "clock");
        thread.setDaemon(true);
        thread.start();
        clock = thread;
    }

    public static void stopClock() {
        Thread thread = clock;
        clock = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Waits up to 10 s for the condition. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
