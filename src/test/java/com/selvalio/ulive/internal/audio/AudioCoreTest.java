/*
 * Drives AudioCore against a simulated microphone and AAC encoder and checks what reaches an
 * RtmpPacket sink. The checks cover a sequence header followed by raw audio frames, filter hooks,
 * and the stop and restart lifecycle. setUp builds a 48 kHz mono core at 64 kbps with a pool of 10
 * frames. Each test calls start and then feedPacket, after which frames collect in a synchronized
 * list; tearDown releases the core and stops the host clock.
 */
package com.selvalio.ulive.internal.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.framework.AudioBufferFrame;
import com.selvalio.ulive.internal.encoder.AudioEncoder;
import com.selvalio.ulive.packets.rtmp.RtmpFrame;
import com.selvalio.ulive.packets.rtmp.RtmpPacket;
import com.selvalio.ulive.testing.MediaHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCoreTest {

    private final List<RtmpFrame> frames = Collections.synchronizedList(new ArrayList<RtmpFrame>());
    /**
     * The sink asserts that every frame it is handed carries type 8, the same value the header
     * frame is later checked for, before keeping it.
     */
    private final RtmpPacket packet = (frame, type) -> {
        assertEquals(8, type);
        frames.add(frame);
    };
    private final List<String> filterCalls = Collections.synchronizedList(new ArrayList<String>());
    private AudioCore core;

    @Before
    public void setUp() {
        MediaHost.microphone(48000, 2, (byte) 1);
        MediaHost.aacEncoder();
        MediaHost.startClock();
        // 48 kHz mono, 64 kbps, AAC LC, a pool of 10 frames
        core = new AudioCore(new AudioStreamConfig(new AudioConfig(48000, MediaRecorder.AudioSource.MIC,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 64, 2, 10));
    }

    @After
    public void tearDown() {
        core.release();
        MediaHost.stopClock();
    }

    /**
     * Returns a filter that logs init with its size and destroy under the given name. It writes
     * mark into byte 0 of each frame's buffer, so frames that passed through it can be recognised
     * in the output.
     */
    private UAudioCPUFilter filter(final String name, final byte mark) {
        return new UAudioCPUFilter() {
            public void onInit(int size) {
                filterCalls.add(name + " init " + size);
            }

            public void onFrame(AudioBufferFrame frame) {
                frame.buffer.put(0, mark);
            }

            public void onDestroy() {
                filterCalls.add(name + " destroy");
            }
        };
    }

    @Test
    public void encodesTheMicrophoneIntoAnAacHeaderThenRawFramesWithRisingDts() throws Exception {
        assertTrue(core.start());
        assertTrue(core.feedPacket(packet));
        assertTrue(MediaHost.await(() -> frames.size() >= 6));

        // The first frame is the sequence header: fixed bytes, dts 0 and realData false.
        RtmpFrame header = frames.get(0);
        assertArrayEquals(new byte[]{(byte) 0xae, 0, 0x11, (byte) 0x88}, header.data);
        assertEquals(8, header.type);
        assertEquals(0, header.dts);
        assertFalse(header.realData);
        // Starting at -1 lets a first raw frame with dts 0 pass the strictly-rising check.
        int lastDts = -1;
        for (RtmpFrame frame : frames.subList(1, 6)) {
            assertArrayEquals(new byte[]{(byte) 0xae, 1, 1, 1}, Arrays.copyOf(frame.data, 4));
            assertTrue(frame.realData);
            assertTrue(frame.dts + " after " + lastDts, frame.dts > lastDts);
            lastDts = frame.dts;
        }
    }

    @Test
    public void theFilterSeesEveryFrameAndIsDestroyedWhenReplaced() throws Exception {
        core.start();
        core.setAudioFilter(filter("first", (byte) 7));
        core.feedPacket(packet);
        assertTrue(MediaHost.await(() -> frames.size() >= 5));
        for (RtmpFrame frame : frames.subList(1, 5)) {
            assertEquals(7, frame.data[2]); // the first PCM byte, as the filter left it
        }

        core.setAudioFilter(filter("second", (byte) 9));
        // Replacing a filter destroys the old one before the new one is initialised, and both are
        // initialised with 9600.
        assertEquals(Arrays.asList("first init 9600", "first destroy", "second init 9600"), filterCalls);
        final int seen = frames.size();
        // Frames already on their way may still carry the old mark. The wait therefore asks for
        // more than two new frames and for the newest one to carry 9.
        assertTrue(MediaHost.await(() -> frames.size() > seen + 2 && frames.get(frames.size() - 1).data[2] == 9));
    }

    @Test
    public void stopEndsTheThreadsAndALaterStartStreamsAgain() throws Exception {
        core.start(); // armed: the codec is prepared, nothing records yet
        AudioEncoder prepared = core.softEncoder;
        core.stop();
        // A stop right after start, with no sink fed, still releases the prepared codec.
        assertNull(prepared.codec);
        core.start();
        core.feedPacket(packet);
        assertTrue(MediaHost.await(() -> frames.size() >= 2));
        // The thread references are taken while streaming so that their liveness can be checked
        // once stop has returned.
        List<Thread> threads = Arrays.asList(core.recordThread, core.softEncoder.handlerThread, core.softEncoder.senderThread);

        assertTrue(core.stop());
        for (Thread thread : threads) {
            assertFalse(thread.getName(), thread.isAlive());
        }

        // Clearing makes index 0 the first frame of the restarted run.
        frames.clear();
        assertTrue(core.start());
        assertTrue(core.feedPacket(packet));
        assertTrue(MediaHost.await(() -> frames.size() >= 2));
        assertFalse(frames.get(0).realData); // a new sequence header
    }
}
