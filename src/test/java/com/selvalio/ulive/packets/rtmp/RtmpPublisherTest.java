/*
 * Tests RtmpPublisher against a local RTMP server started once for the class, with each test
 * publishing to its own stream name so the recordings stay apart. Each test builds a publisher
 * whose WorkHandler runs on its own HandlerThread and whose listener records each callback as a
 * string in events. A test connects, waits in settle for "connected 0", enqueues frames, calls
 * drain so the work thread handles them, then stops and waits for "closed 0". Results are checked
 * against the exact event list, the server's log and the FLV recording read back with FlvFile.
 */
package com.selvalio.ulive.packets.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.os.HandlerThread;
import android.os.Looper;

import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.testing.FlvFile;
import com.selvalio.ulive.testing.NginxRtmp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies HandlerThread, Looper and AudioFormat here; listener callbacks reach the
 * test only when the main looper is idled, as settle does.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpPublisherTest {

    /**
     * Shared by every test of the class; nothing restarts it between tests.
     */
    private static NginxRtmp nginx;

    @BeforeClass
    public static void startServer() throws Exception {
        nginx = new NginxRtmp();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        nginx.stop();
    }

    /**
     * JUnit makes a fresh instance per test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<String>();

    /** A publisher with its work thread, set up as BaseStreamer.startPublisher does. */
    private RtmpPublisher publisher(int queueSize) {
        // These values feed the stream metadata that the first test finds in the server log
        // (320x240, 15 fps).
        AVOptions options = new AVOptions();
        options.audioBitrate = 64;
        options.audioCodecSampleRate = 44100;
        options.audioChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
        options.videoBitrate = 400;
        options.frameRate = 15;
        options.videoOutputWidth = 320;
        options.videoOutputHeight = 240;
        RtmpPublisher publisher = new RtmpPublisher();
        publisher.workThread = new HandlerThread("RtmpPublisher-WorkHandlerThread");
        publisher.workThread.start();
        // queueSize is the handler's queue capacity: the tests use 150, and 6 where the overflow
        // path is exercised.
        publisher.workHandler = new RtmpPublisher.WorkHandler(queueSize, new AmfWriter(options), publisher.workThread.getLooper());
        publisher.workHandler.setListener(new RtmpPublisher.PublisherListener() {
            public void onConnected(int resultCode) {
                events.add("connected " + resultCode);
            }

            // Any call adds an entry, so the tests that compare the whole event list fail if this
            // is ever invoked.
            public void onFrameSent() {
                events.add("write failed");
            }

            public void onClosed(int resultCode) {
                events.add("closed " + resultCode);
            }

            public void onBufferOverflow() {
                events.add("overflow");
            }
        });
        return publisher;
    }

    /**
     * data is the given head bytes followed by 8 zero bytes, and size covers all of it; a 4-byte
     * head gives a 12-byte frame. Type 9 is an FLV video tag and 8 an audio tag.
     */
    private static RtmpFrame frame(int type, boolean realData, int nalType, int dts, int... head) {
        RtmpFrame frame = new RtmpFrame();
        frame.type = type;
        frame.realData = realData;
        frame.nalType = nalType;
        frame.dts = dts;
        frame.data = new byte[head.length + 8];
        for (int i = 0; i < head.length; i++) {
            frame.data[i] = (byte) head[i];
        }
        frame.size = frame.data.length;
        return frame;
    }

    /**
     * The realData false video frame whose second byte is 0; the recording shows it as the first
     * video tag, ahead of any real frame.
     */
    private static final RtmpFrame AVC_HEADER = frame(9, false, 5, 0, 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e);

    private static RtmpFrame video(int dts, boolean key) {
        // Key frames get nalType 5 and first byte 0x17, the others nalType 1 and 0x27; every one
        // has 1 as its second byte.
        return frame(9, true, key ? 5 : 1, dts, key ? 0x17 : 0x27, 1, 0, 0, 0);
    }

    /** Waits until the work thread has handled what is queued so far. */
    private static void drain(RtmpPublisher publisher) throws InterruptedException {
        // Messages on a Handler run in order, so once this runnable counts down, everything posted
        // before it has been handled. await has no timeout and blocks for good if the work thread
        // is stuck.
        final CountDownLatch done = new CountDownLatch(1);
        publisher.workHandler.post(done::countDown);
        done.await();
    }

    /** Holds the work thread until the returned latch is counted down. */
    private static CountDownLatch hold(RtmpPublisher publisher) {
        // Later enqueues pile up behind this runnable without being handled; the caller must count
        // the latch down or the work thread stays blocked.
        final CountDownLatch release = new CountDownLatch(1);
        publisher.workHandler.post(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        return release;
    }

    /** Runs the work thread's queue empty and the main looper's callbacks until an event came. */
    private void settle(RtmpPublisher publisher, String until) throws Exception {
        // Up to 400 rounds of draining the work thread and idling the main looper, sleeping 10 ms
        // only when the event is still missing; the final assert prints the whole list when it
        // never came.
        for (int i = 0; i < 400 && !events.contains(until); i++) {
            drain(publisher);
            shadowOf(Looper.getMainLooper()).idle();
            if (!events.contains(until)) {
                Thread.sleep(10);
            }
        }
        assertTrue(events + " has no " + until, events.contains(until));
    }

    /** Waits for nginx to finish the recording of a closed stream. */
    private static List<FlvFile.Tag> recorded(String stream, int tags) throws Exception {
        List<FlvFile.Tag> read = new ArrayList<FlvFile.Tag>();
        // Polls every 50 ms for about 5 s until the file yields at least `tags` tags. It returns
        // whatever it read, possibly fewer, and leaves the check to the caller's assertions.
        for (int i = 0; i < 100 && read.size() < tags; i++) {
            Thread.sleep(50);
            if (NginxRtmp.recording(stream).exists()) {
                read = FlvFile.read(NginxRtmp.recording(stream));
            }
        }
        return read;
    }

    @Test
    public void publishesMetadataAndTagsInOrderAndClosesCleanly() throws Exception {
        RtmpPublisher publisher = publisher(150);
        publisher.connect("rtmp://localhost/live/order", "rtmp://localhost:1935/live");
        // A result code of 0 is the success the other tests wait for; the failure test gets 1.
        settle(publisher, "connected 0");
        assertEquals("127.0.0.1", publisher.getIpAddress());

        // Header, then audio and video in dts order: video at 0, 66 and 133, audio at 23 and 46.
        publisher.workHandler.enqueue(AVC_HEADER, 6);
        publisher.workHandler.enqueue(frame(8, false, 0, 0, 0xae, 0, 0x12, 0x10), 8);
        publisher.workHandler.enqueue(video(0, true), 6);
        publisher.workHandler.enqueue(frame(8, true, 0, 23, 0xae, 1), 8);
        publisher.workHandler.enqueue(video(66, false), 6);
        publisher.workHandler.enqueue(frame(8, true, 0, 46, 0xae, 1), 8);
        publisher.workHandler.enqueue(video(133, false), 6);
        // Draining first makes sure all seven frames are handled before stop is called.
        drain(publisher);
        publisher.stop();
        settle(publisher, "closed 0");
        assertEquals("[connected 0, closed 0]", events.toString());

        List<FlvFile.Tag> tags = recorded("order", 7);
        // The metadata written from the options is checked through what the server logged on
        // parsing it.
        assertTrue(NginxRtmp.log().contains("codec: data frame: width=320 height=240 duration=0 frame_rate=15 video=H264 (7) audio=AAC (10)"));
        List<FlvFile.Tag> video = FlvFile.of(tags, 9);
        List<FlvFile.Tag> audio = FlvFile.of(tags, 8);
        // The AVC header must come first, then the key frame, then the inter frame. The fourth
        // video tag is the one with dts 133.
        assertArrayEquals(new byte[]{0x17, 0}, FlvFile.head(video.get(0), 2));
        assertArrayEquals(new byte[]{0x17, 1}, FlvFile.head(video.get(1), 2));
        assertArrayEquals(new byte[]{0x27, 1}, FlvFile.head(video.get(2), 2));
        assertEquals(133, video.get(3).timestamp);
        assertArrayEquals(new byte[]{(byte) 0xae, 0, 0x12, 0x10}, FlvFile.head(audio.get(0), 4));
        assertEquals(46, audio.get(audio.size() - 1).timestamp);
    }

    @Test
    public void connectWithoutAServerReportsAFailure() throws Exception {
        RtmpPublisher publisher = publisher(150);
        // Nothing listens on port 1936, so the connect fails with code 1 and no address is
        // recorded.
        publisher.connect("rtmp://localhost:1936/live/nobody", "rtmp://localhost:1936/live");
        settle(publisher, "connected 1");
        assertEquals(null, publisher.getIpAddress());
    }

    @Test
    public void aCallbackPostedBeforeTheListenerIsClearedStillReachesIt() throws Exception {
        RtmpPublisher publisher = publisher(150);
        publisher.connect("rtmp://localhost/live/cleared", "rtmp://localhost:1935/live");
        settle(publisher, "connected 0");
        // Draining after stop lets the close run on the work thread, so its callback is already
        // posted when the listener is cleared; idling afterwards shows that it still reaches the
        // old listener.
        publisher.stop();
        drain(publisher);
        publisher.workHandler.setListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[connected 0, closed 0]", events.toString());
    }

    @Test
    public void aFullQueueDropsInterFramesUntilTheNextKeyFrameAndWarnsOncePer5s() throws Exception {
        RtmpPublisher publisher = publisher(6);
        publisher.connect("rtmp://localhost/live/drops", "rtmp://localhost:1935/live");
        settle(publisher, "connected 0");
        // The header is drained on its own so that it takes no place in the small queue that
        // follows.
        publisher.workHandler.enqueue(AVC_HEADER, 6);
        drain(publisher);

        // With the work thread held, the eight frames from dts 0 to 700 (key frames at 0 and 400)
        // all meet the queue at once.
        CountDownLatch release = hold(publisher);
        for (int dts = 0; dts <= 700; dts += 100) {
            publisher.workHandler.enqueue(video(dts, dts % 400 == 0), 6); // 7 fit (capacity + 1), 700 overflows
        }
        release.countDown();
        drain(publisher);
        settle(publisher, "overflow");
        assertEquals(1, events.stream().filter("overflow"::equals).count()); // the handler's drops warn no more

        Thread.sleep(5001); // the publisher's notices are 5 s of wall time apart
        release = hold(publisher);
        // No key frame follows these inter frames, so none of the dts 1000 frames reaches the
        // recording, as the final list shows.
        for (int i = 0; i < 8; i++) {
            publisher.workHandler.enqueue(video(1000, false), 6);
        }
        release.countDown();
        drain(publisher);
        publisher.stop();
        settle(publisher, "closed 0");
        assertEquals(2, events.stream().filter("overflow"::equals).count());

        List<Integer> sent = new ArrayList<Integer>();
        for (FlvFile.Tag tag : FlvFile.of(recorded("drops", 5), 9)) {
            sent.add(tag.timestamp);
        }
        // the header and the key frame; 100-300 dropped (queue over 2/3, then waiting for a key frame); from 400 on
        assertEquals("[0, 0, 400, 500, 600]", sent.toString());
    }
}
