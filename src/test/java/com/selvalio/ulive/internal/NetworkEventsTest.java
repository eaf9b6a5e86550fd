/*
 * Checks the network events a streamer reports while it publishes. These are the periodic speed
 * and elapsed-time events and their end after a stop, the stop and restart that follow
 * connectivity changes, and the report requests sent to the report endpoint. setUp prepares a
 * soft-codec profile, starts the preview and calls onAuthorized directly, so each test begins with
 * the stream already in START. Network events are stored in a synchronized list as "NAME extra"
 * strings, and the tests filter them by prefix.
 */
package com.selvalio.ulive.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.selvalio.ulive.UAudioProfile;
import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.UVideoProfile;
import com.selvalio.ulive.testing.CameraHost;
import com.selvalio.ulive.testing.StreamingHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class NetworkEventsTest extends StreamingHost {

    /**
     * Listener callbacks arrive on streamer threads, which is why the list is synchronized.
     * Streaming or iterating over it still needs a lock on the list itself, as count and the first
     * test take.
     */
    private final List<String> network = Collections.synchronizedList(new ArrayList<String>());
    private UEasyStreaming streaming;

    /** A stream of its own for each test: nginx takes one publisher per stream name. */
    private static int streams;
    /**
     * The counter is static, so the pre-increment gives the first instance "network1", the next
     * "network2", and so on.
     */
    private final String url = "rtmp://localhost/live/network" + ++streams;

    @Before
    public void setUp() throws Exception {
        // Fixed device identifiers give the report's cmid field a known value for the third test.
        ShadowSystemProperties.override("ro.serialno", "serial-1");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        streaming = UEasyStreaming.Factory.newInstance();
        streaming.setOnStreamStateListener(events);
        streaming.setOnNetworkStateListener((state, extra) -> network.add(state.name() + " " + extra));
        assertTrue(streaming.prepare(new UStreamingProfile.Builder()
                .setVideoProfile(new UVideoProfile().codecMode(UVideoProfile.CODEC_MODE_SOFT).fps(20))
                .setAudioProfile(new UAudioProfile().samplerate(48000).channels(1))
                .build(url)));
        streaming.startPreview(new SurfaceTexture(0), 360, 640);
        ((BaseStreamer) streaming).onAuthorized(); // behind the licence check
        // Every test needs the pipeline to have reached START before it runs.
        assertTrue(CameraHost.await(() -> events.has("state START")));
    }

    @After
    public void tearDown() {
        streaming.onDestroy();
    }

    /**
     * Counts events that begin with the prefix, so "NETWORK_SPEED" matches "NETWORK_SPEED 1234".
     * The lock is held because a stream over a synchronized list is not synchronized by itself.
     */
    private long count(String prefix) {
        synchronized (network) {
            return network.stream().filter(event -> event.startsWith(prefix)).count();
        }
    }

    /**
     * Sets the shadowed active network, with null meaning none, then broadcasts the change so the
     * streamer's receiver sees it. idle lets the main looper deliver that broadcast before the
     * caller checks anything.
     */
    private void connectivity(NetworkInfo active) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        CameraHost.idle();
    }

    @Test
    public void whileStreamingTheListenerGetsTheSpeedEvery3sAndTheTimeEverySecondAndNoneAfterStop() throws Exception {
        CameraHost.feed(70); // 3.5 s
        // The speed events come every 3 s and the time events every second, so over the fed span
        // the test waits for at least two of the first and four of the second.
        assertTrue(CameraHost.await(() -> count("NETWORK_SPEED") >= 2 && count("PUBLISH_STREAMING_TIME") >= 4));
        synchronized (network) {
            // At least one speed event must carry a non-zero value, which shows data really
            // flowed.
            assertTrue(network.toString(), network.stream().anyMatch(e -> e.startsWith("NETWORK_SPEED") && !e.equals("NETWORK_SPEED 0")));
            assertTrue(network.toString(), network.contains("PUBLISH_STREAMING_TIME 3"));
        }

        streaming.stopRecording();
        CameraHost.await(() -> events.has("state STOP"));
        // The list is cleared only after STOP. A 1.5 s wait is longer than the 1 s time interval,
        // so any timer still running would leave an event and the list would not be empty.
        network.clear();
        Thread.sleep(1500);
        CameraHost.idle();
        assertEquals("[]", network.toString());
    }

    @Test
    public void losingTheNetworkStopsRecordingAndItsReturnRestartsAnAuthorizedStreamAtTheLicenceCheck() throws Exception {
        // With no active network the streamer must drop the stream and report DISCONNECT with
        // extra -1.
        connectivity(null);
        assertTrue(CameraHost.await(() -> network.contains("DISCONNECT -1")));
        assertFalse(streaming.isRecording());
        assertTrue(events.has("state STOP"));

        ((BaseStreamer) streaming).authorized = true; // as after a licence check that passed
        connectivity(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi network makes the streamer report RECONNECT with extra 1.
        assertTrue(CameraHost.await(() -> network.contains("RECONNECT 1")));
        assertTrue(CameraHost.await(() -> events.has("error SIGNATRUE_FAILED"))); // restart() runs 5 s later
        // Exactly one access request shows that the restart went through the licence check once,
        // which ended in the error above.
        assertEquals(1, cloud.requests("/GetLiveAccess").size());
    }

    @Test
    public void aStep120ReportReachesTheReportServerAtStartAndEveryMinute() throws Exception {
        // One report is expected right after START, before any minute has passed.
        assertTrue(CameraHost.await(() -> cloud.requests("/report").size() == 1));
        String report = cloud.requests("/report").get(0);
        // Most fields are matched together with their trailing "&", so "val=0&" cannot be
        // satisfied by a longer value such as "val=01". The open-ended fields, cmid and timestamp,
        // are checked only for their key.
        for (String field : new String[]{"step=120&", "loc=" + url + "&", "pid=com.selvalio.ulive&",
                "cmid=", "platform=2&", "network=0&", "timestamp=", "val=0&", "val1=0&", "val2=0&"}) {
            assertTrue(report + " has " + field, report.contains(field));
        }
        assertTrue(report, report.contains("cmid=serial-1serial-1android-1&")); // both serial lookups, then ANDROID_ID
        // Moving the shadow clock on by 60 s brings the next minute's report due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        assertTrue(CameraHost.await(() -> cloud.requests("/report").size() == 2));
    }
}
