/*
 * Runs the camera streamer end to end against a local RTMP server, checking the recording with
 * ffprobe and ffmpeg. It also covers the failure paths: a refusing licence check, refused URLs,
 * calls in the wrong state, a failed prepare, and a camera whose preview throws. Each test gets a
 * new streamer whose state events go to the inherited events recorder. preview() prepares and
 * waits for PREPARED, and the publishing tests call onAuthorized directly to move on to START.
 */
package com.selvalio.ulive.internal.camera.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.selvalio.ulive.UAudioProfile;
import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.UVideoProfile;
import com.selvalio.ulive.USize;
import com.selvalio.ulive.testing.CameraHost;
import com.selvalio.ulive.testing.FlvFile;
import com.selvalio.ulive.testing.NginxRtmp;
import com.selvalio.ulive.testing.StreamingHost;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraStreamingTest extends StreamingHost {

    private UEasyStreaming streaming;

    @Before
    public void setUp() throws Exception {
        streaming = UEasyStreaming.Factory.newInstance();
        streaming.setOnStreamStateListener(events);
    }

    @After
    public void tearDown() {
        streaming.onDestroy();
    }

    /** x264 and the CPU filter: the path that makes real H.264 here. */
    private static UStreamingProfile softProfile(String url) {
        return new UStreamingProfile.Builder()
                .setVideoProfile(new UVideoProfile().codecMode(UVideoProfile.CODEC_MODE_SOFT).fps(20))
                .setAudioProfile(new UAudioProfile().samplerate(48000).channels(1))
                .build(url);
    }

    /**
     * Asserts that prepare succeeds and waits for PREPARED, so callers continue from a running
     * preview.
     */
    private void preview(UStreamingProfile profile) throws Exception {
        assertTrue(streaming.prepare(profile));
        streaming.startPreview(new SurfaceTexture(0), 360, 640);
        assertTrue(CameraHost.await(() -> events.has("state PREPARED")));
    }

    /**
     * Discards stderr and returns trimmed stdout. Stdout is read to its end before waitFor, so the
     * process cannot block on a full output pipe.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor();
        return output;
    }

    @Test
    public void publishesH264AndAacBehindTheLicenceCheck() throws Exception {
        preview(softProfile("rtmp://localhost/live/camera"));
        ((EasyStreamingImpl) streaming).onAuthorized(); // what a granted licence check goes on with
        assertTrue(CameraHost.await(() -> events.has("state START")));
        assertTrue(streaming.isRecording());
        // 40 frames, which at the profile's 20 fps is about 2 s of video.
        CameraHost.feed(40);
        streaming.stopRecording();
        streaming.stopPreview(true);
        assertTrue(CameraHost.await(() -> events.has("state STOP")));
        // The whole state sequence must appear in this order, with nothing missing or added.
        assertEquals(Arrays.asList("state PREPARING", "state PREPARED", "state CONNECTING", "state CONNECTED",
                "state START", "state STOP"), events.list);

        File flv = NginxRtmp.recording("camera");
        // The recording is read only after the server has closed it, so the file is complete.
        assertTrue(CameraHost.await(() -> NginxRtmp.closed("camera")));
        USize size = streaming.getVideoOutputSize();
        // With csv=p=0, ffprobe prints "codec,width,height" with no prefix, and this must match
        // the streamer's own output size.
        assertEquals("h264," + size.getWidth() + "," + size.getHeight(), run("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=codec_name,width,height", "-of", "csv=p=0", flv.getPath()));
        List<FlvFile.Tag> tags = FlvFile.read(flv);
        int pictures = FlvFile.of(tags, 9).size() - 1; // after the AVC sequence header
        // More than 20 pictures must arrive out of the 40 frames fed.
        assertTrue(pictures > 20);
        String decoded = run("ffmpeg", "-v", "error", "-i", flv.getPath(), "-map", "0:v", "-f", "framemd5", "-");
        // framemd5 output opens with '#' header lines, so each frame line of stream 0 follows a
        // newline. The number of "\n0," matches, which is the pieces minus one, is therefore the
        // count of decoded pictures, and equality means every picture tag decodes.
        assertEquals(pictures, decoded.split("\n0,", -1).length - 1);
        // Tag type 8 carries the audio, and more than 10 such tags must be present.
        assertTrue(FlvFile.of(tags, 8).size() > 10);
    }

    @Test
    public void theRefusingLicenceCheckEndsInSignatureFailedAndPublishesNothing() throws Exception {
        preview(softProfile("rtmp://localhost/live/refused"));
        // Without a direct onAuthorized, startRecording goes through the licence check, which
        // refuses here.
        streaming.startRecording();
        assertTrue(CameraHost.await(() -> events.has("error SIGNATRUE_FAILED")));
        assertEquals(1, cloud.requests("/GetLiveAccess").size());
        assertFalse(streaming.isRecording());
        // The server log never names the stream, so nothing was published.
        assertFalse(NginxRtmp.log().contains("name='refused'"));
    }

    @Test
    public void urlsWithoutTheRtmpSchemeOrWithAnIpHostAreRefused() throws Exception {
        // Covers a non-rtmp scheme, an IP host, and an IP host with a host query parameter. Each
        // one must end in INVALID_STREAMING_URL.
        for (String url : new String[]{"http://localhost/live/s", "rtmp://127.0.0.1/live/s",
                "rtmp://127.0.0.1/live/s?host=127.0.0.2"}) {
            UEasyStreaming other = UEasyStreaming.Factory.newInstance();
            CameraHost.Events seen = new CameraHost.Events();
            other.setOnStreamStateListener(seen);
            assertTrue(other.prepare(softProfile(url)));
            other.startPreview(new SurfaceTexture(0), 360, 640);
            other.startRecording();
            assertTrue(url, CameraHost.await(() -> seen.has("error INVALID_STREAMING_URL")));
            other.onDestroy();
        }
        // No access request at all shows that the URL is rejected before any licence check starts.
        assertEquals(0, cloud.requests("/GetLiveAccess").size());
    }

    @Test
    public void callsInTheWrongStateAreIgnored() throws Exception {
        streaming.startPreview(new SurfaceTexture(0), 360, 640); // before prepare: no camera to start
        // Before any preview runs, switchCamera has nothing to switch and returns false.
        assertFalse(streaming.switchCamera());
        assertTrue(streaming.prepare(softProfile("rtmp://localhost/live/s")));
        // A second prepare on a prepared streamer is refused.
        assertFalse(streaming.prepare(softProfile("rtmp://localhost/live/s")));
        streaming.startPreview(new SurfaceTexture(0), 360, 640);
        assertTrue(streaming.switchCamera());
    }

    /** A camera that another app holds: its preview does not start. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Throwing from startPreview stands for a camera held elsewhere, and the streamer must
         * turn this into IOERROR.
         */
        @Implementation
        protected void startPreview() {
            throw new RuntimeException("startPreview failed");
        }
    }

    @Test
    public void withoutACameraOrOpenGlEs3ForTheGpuFilterPrepareFails() throws Exception {
        UEasyStreaming gpu = UEasyStreaming.Factory.newInstance();
        gpu.setOnStreamStateListener(events);
        // prepare must return false, report UNKNOWN and never reach PREPARED.
        assertFalse(gpu.prepare(new UStreamingProfile.Builder() // the hard codec and the GPU filter
                .setAudioProfile(new UAudioProfile().samplerate(48000).channels(1)).build("rtmp://localhost/live/s")));
        assertTrue(CameraHost.await(() -> events.has("error UNKNOWN")));
        assertFalse(events.has("state PREPARED"));
        gpu.onDestroy();

        // With the shadow camera info cleared there is no camera, so even the soft profile fails
        // with VIDEO_PREPARE_FAILED.
        ShadowCamera.clearCameraInfo();
        assertFalse(streaming.prepare(softProfile("rtmp://localhost/live/s")));
        assertTrue(CameraHost.await(() -> events.has("error VIDEO_PREPARE_FAILED")));
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aPreviewThatDoesNotStartFailsTheStart() throws Exception {
        // Prepare and preview succeed here, and the failure only shows once the stream starts.
        preview(softProfile("rtmp://localhost/live/busy"));
        ((EasyStreamingImpl) streaming).onAuthorized();
        assertTrue(CameraHost.await(() -> events.has("error IOERROR")));
    }
}
