/*
 * Runs the screen streamer through the projection request that ScreenCaptureActivity shows,
 * followed by a granted or refused answer. With a grant, the screen is captured into the encoder,
 * published to the local RTMP server, and the recorded FLV is checked. setUp resets the fields of
 * the ScreenCapture instance so no earlier grant or display carries over. answer() plays the
 * user's reply through a built activity, the granted projection is a stub binder in the result
 * extras, and tests call onAuthorized directly to pass the licence check.
 */
package com.selvalio.ulive.internal.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;

import com.selvalio.ulive.UAudioProfile;
import com.selvalio.ulive.UFilterProfile;
import com.selvalio.ulive.UScreenStreaming;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.framework.AudioBufferFrame;
import com.selvalio.ulive.internal.BaseStreamer;
import com.selvalio.ulive.screen.ScreenCaptureActivity;
import com.selvalio.ulive.testing.CameraHost;
import com.selvalio.ulive.testing.FlvFile;
import com.selvalio.ulive.testing.MediaHost;
import com.selvalio.ulive.testing.NginxRtmp;
import com.selvalio.ulive.testing.StreamingHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenStreamingTest extends StreamingHost {

    private UScreenStreaming streaming;

    /** The system's side of a granted projection. */
    private static final class Projection extends IMediaProjection.Stub {
        public void start(IMediaProjectionCallback callback) {
        }

        public void stop() {
        }

        /**
         * The stub allows video projection only, with no audio and no secure video.
         */
        public boolean canProjectAudio() {
            return false;
        }

        public boolean canProjectVideo() {
            return true;
        }

        public boolean canProjectSecureVideo() {
            return false;
        }

        /**
         * Returns the virtual display flags unchanged.
         */
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        public void registerCallback(IMediaProjectionCallback callback) {
        }

        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        /**
         * No launch cookie and a task id of -1: the projection is tied to no task.
         */
        public ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        public int getTaskId() {
            return -1;
        }

        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
        }

        public void setTaskId(int taskId) {
        }

        /**
         * Always valid, so the capture can use the projection for as long as the test runs.
         */
        public boolean isValid() {
            return true;
        }

        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }

    @Before
    public void setUp() throws Exception {
        MediaHost.h264Encoder();
        ScreenCapture capture = ScreenCapture.getInstance(); // a new app asks again
        // Clears the grant, the pending-request flag, the display and the projection left by any
        // earlier test.
        capture.permissionGranted = false;
        capture.awaitingResult = false;
        capture.virtualDisplay = null;
        capture.mediaProjection = null;
        streaming = UScreenStreaming.Factory.newInstance();
        streaming.setOnStreamStateListener(events);
    }

    @After
    public void tearDown() {
        streaming.onDestroy();
    }

    private void prepare(String stream) throws Exception {
        assertTrue(streaming.prepare(new UStreamingProfile.Builder()
                .setAudioProfile(new UAudioProfile().samplerate(48000).channels(1).bitrate(64))
                .setFilterProfile(new UFilterProfile().mode(UFilterProfile.FilterMode.CPU)) // the screen draws on a surface all the same
                .build("rtmp://localhost/live/" + stream)));
        assertTrue(CameraHost.await(() -> events.has("state PREPARED")));
    }

    /** The user answers the projection request that ScreenCaptureActivity shows. */
    private void answer(int resultCode, Intent data) {
        // The streamer must have launched ScreenCaptureActivity, and its intent is taken from the
        // shadow application.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenCaptureActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the activity's lifecycle, during which it asks for the projection that the
        // next line picks up.
        ActivityController<ScreenCaptureActivity> controller = Robolectric.buildActivity(ScreenCaptureActivity.class, started).setup();
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Delivers the answer as the result of that request. The activity must finish whether the
        // answer was a grant or a refusal.
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        assertTrue(controller.get().isFinishing());
        // Lets main-looper work posted by the result run before the caller checks the capture.
        CameraHost.idle();
    }

    @Test
    public void aGrantedProjectionCapturesTheScreenIntoTheEncoderAndStreamsBehindTheLicenceCheck() throws Exception {
        prepare("screen");
        ((BaseStreamer) streaming).onAuthorized();
        Bundle extras = new Bundle();
        // The key under which the platform's result carries the projection binder.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Projection());
        answer(Activity.RESULT_OK, new Intent().putExtras(extras));
        ScreenCapture capture = ScreenCapture.getInstance();
        assertTrue(capture.permissionGranted);
        assertTrue(CameraHost.await(() -> capture.virtualDisplay != null));
        // The capture is sized to the streamer's output width.
        assertEquals(streaming.getMediaOutputSize().getWidth(), capture.width);
        assertTrue(CameraHost.await(() -> events.has("state START")));

        // A bitrate change while streaming is reflected at once, and the audio bitrate keeps the
        // profile's 64.
        streaming.adjustVideoBitrate(500);
        assertEquals(500, streaming.getVideoBitrate());
        assertEquals(64, streaming.getAudioBitrate());
        final List<String> filter = new ArrayList<String>();
        streaming.setAudioCPUFilter(new UAudioCPUFilter() {
            public void onInit(int size) {
                filter.add("init " + size);
            }

            public void onFrame(AudioBufferFrame frame) {
            }

            public void onDestroy() {
            }
        });
        // A filter set during streaming is initialised at once with 9600.
        assertEquals(Arrays.asList("init 9600"), filter);
        // Gives the encoder time to send some frames to the server.
        Thread.sleep(500);

        streaming.stopRecording();
        assertTrue(CameraHost.await(() -> NginxRtmp.closed("screen") && events.has("state STOP")));
        assertEquals(Arrays.asList("state PREPARING", "state PREPARED", "state CONNECTING", "state CONNECTED",
                "state START", "state STOP"), events.list);
        List<FlvFile.Tag> tags = FlvFile.read(NginxRtmp.recording("screen"));
        // FlvFile.head takes the leading bytes of the first video tag, and all nine must match.
        assertArrayEquals(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e}, FlvFile.head(FlvFile.of(tags, 9).get(0), 9));
        assertTrue(FlvFile.of(tags, 8).size() > 2);

        streaming.adjustVideoBitrate(400); // between two streams: no encoder to take it
        ((BaseStreamer) streaming).onAuthorized(); // streams again without a new prepare
        // A START after the first STOP proves the second session began.
        assertTrue(CameraHost.await(() -> events.list.lastIndexOf("state START") > events.list.indexOf("state STOP")));
        Thread.sleep(500);
        streaming.stopRecording();
        // Waits for the second close of this stream name.
        assertTrue(CameraHost.await(() -> NginxRtmp.closed("screen", 2)));
        // Reads the recording again, now from the second session, and checks only the first two
        // bytes of its first video tag.
        tags = FlvFile.read(NginxRtmp.recording("screen"));
        assertArrayEquals(new byte[]{0x17, 0}, FlvFile.head(FlvFile.of(tags, 9).get(0), 2));
        assertTrue(FlvFile.of(tags, 8).size() > 2);
    }

    @Test
    public void aRefusedProjectionStartsNoCapture() throws Exception {
        prepare("refused-projection");
        ((BaseStreamer) streaming).onAuthorized();
        // A refusal comes back with no data at all.
        answer(Activity.RESULT_CANCELED, null);
        ScreenCapture capture = ScreenCapture.getInstance();
        assertFalse(capture.permissionGranted);
        // Gives any capture start time to show before the projection and display are checked for
        // null.
        Thread.sleep(300);
        assertNull(capture.mediaProjection);
        assertNull(capture.virtualDisplay);
    }

    @Test
    public void aStopWhileTheProjectionIsAskedForLeavesTheCaptureStartable() throws Exception {
        prepare("stop-while-asking");
        ((BaseStreamer) streaming).onAuthorized();
        // The stop comes while the projection request is still unanswered.
        streaming.stopRecording();
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Projection());
        answer(Activity.RESULT_OK, new Intent().putExtras(extras));
        ((BaseStreamer) streaming).onAuthorized();
        // Authorizing again after the late grant must still create the virtual display.
        assertTrue(CameraHost.await(() -> ScreenCapture.getInstance().virtualDisplay != null));
    }

    @Test
    public void theRefusingLicenceCheckEndsInSignatureFailed() throws Exception {
        prepare("screen-refused");
        // Without a direct onAuthorized the licence check refuses, so the stream ends before any
        // capture is asked for.
        streaming.startRecording();
        assertTrue(CameraHost.await(() -> events.has("error SIGNATRUE_FAILED")));
        assertNull(shadowOf(app).getNextStartedActivity()); // no capture was asked for
        assertFalse(streaming.isRecording());
    }
}
