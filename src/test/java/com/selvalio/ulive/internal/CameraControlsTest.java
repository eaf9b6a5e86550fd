/*
 * Exercises the camera, filter, screenshot, statistics, audio and log controls of UEasyStreaming
 * on a running pipeline from UEasyStreaming.Factory, using the events recorder and app from
 * StreamingHost. A session listener and several filters log their callbacks as strings in one
 * list, which the tests compare with expected sequences. CameraHost pushes frames, and
 * CameraHost.await or MediaHost.await polls for the results. preview() prepares and starts the
 * preview, stream() also passes the licence check and waits for START, and stopAndRead() stops and
 * parses the FLV the local RTMP server recorded. One test decodes that recording with ffmpeg to
 * see which half of the picture is brighter.
 */
package com.selvalio.ulive.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import com.selvalio.ulive.UAudioProfile;
import com.selvalio.ulive.UCameraSessionListener;
import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UPosition;
import com.selvalio.ulive.USize;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.UVideoProfile;
import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.filter.UVideoCPUFilter;
import com.selvalio.ulive.filter.UVideoGPUFilter;
import com.selvalio.ulive.framework.AudioBufferFormat;
import com.selvalio.ulive.framework.AudioBufferFrame;
import com.selvalio.ulive.framework.ImageBufferFrame;
import com.selvalio.ulive.internal.utils.camera.CameraManager;
import com.selvalio.ulive.testing.CameraHost;
import com.selvalio.ulive.testing.FlvFile;
import com.selvalio.ulive.testing.MediaHost;
import com.selvalio.ulive.testing.NginxRtmp;
import com.selvalio.ulive.testing.StreamingHost;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The UEasyStreaming calls beside the streaming itself, each through EasyStreamingImpl on a running
 * pipeline (x264 and the CPU filter unless the test says otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest extends StreamingHost {

    /**
     * Callbacks append from pipeline threads while the test thread reads, hence the synchronized
     * list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private UEasyStreaming streaming;

    @Before
    public void setUp() throws Exception {
        // A new instance for each test, destroyed in tearDown.
        streaming = UEasyStreaming.Factory.newInstance();
        streaming.setOnStreamStateListener(events);
    }

    @After
    public void tearDown() {
        streaming.onDestroy();
    }

    private AVOptions options() {
        // The factory's instance is cast to BaseStreamer to read its live AVOptions; another
        // implementation would throw ClassCastException here.
        return ((BaseStreamer) streaming).avOptions;
    }

    private void preview(String stream) throws Exception {
        assertTrue(streaming.prepare(new UStreamingProfile.Builder()
                .setVideoProfile(new UVideoProfile().codecMode(UVideoProfile.CODEC_MODE_SOFT).fps(20))
                .setAudioProfile(new UAudioProfile().samplerate(48000).channels(1).bitrate(64))
                .build("rtmp://localhost/live/" + stream)));
        streaming.startPreview(new SurfaceTexture(0), 360, 640);
        // Runs the queued camera work, so the camera is open and the listener has been called
        // before the test asserts.
        CameraHost.idle();
    }

    /** Streams behind the licence check, as a granted check goes on. */
    private void stream(String stream) throws Exception {
        preview(stream);
        ((BaseStreamer) streaming).onAuthorized();
        assertTrue(CameraHost.await(() -> events.has("state START")));
    }

    private List<FlvFile.Tag> stopAndRead(String stream) throws Exception {
        streaming.stopRecording();
        // Waits until the server has seen the connection close, so the whole recording is on disk
        // before it is parsed.
        assertTrue(CameraHost.await(() -> NginxRtmp.closed(stream)));
        return FlvFile.read(NginxRtmp.recording(stream));
    }

    private UCameraSessionListener sessionListener(final USize[] choice) {
        return new UCameraSessionListener() {
            public USize[] onPreviewSizeChoose(int cameraIndex, List<USize> sizes) {
                calls.add("choose " + cameraIndex + " " + sizes.size());
                // Returns the caller's array unchanged, after recording the camera index and how
                // many sizes were offered.
                return choice;
            }

            public void onCameraOpenSucceed(int cameraIndex, List<Integer> formats, int width, int height) {
                calls.add("opened " + cameraIndex + " " + width + "x" + height);
            }

            public void onCameraError(Error error, Object extraData) {
                calls.add("error " + error.name());
            }

            public void onCameraFlashSwitched(int cameraIndex, boolean isOn) {
                calls.add("flash " + isOn);
            }

            public void onPreviewFrame(int cameraIndex, byte[] nv21Frame, int width, int height) {
                calls.add("frame " + cameraIndex + " " + width + "x" + height);
            }
        };
    }

    @Test
    public void theSessionListenerChoosesThePreviewSizeAndSeesTheCameraAndItsFramesAcrossASwitch() throws Exception {
        streaming.setOnCameraSessionListener(sessionListener(new USize[]{new USize(640, 480), new USize(480, 360)}));
        preview("session");
        // Camera 1 is opened first and offers two sizes; the first of the two chosen, 640x480,
        // becomes the preview size.
        assertEquals(Arrays.asList("choose 1 2", "opened 1 640x480"), calls);
        assertEquals(new USize(640, 480), streaming.getCameraPreviewSize());
        assertEquals(new USize(360, 480), streaming.getVideoOutputSize()); // turned upright: portrait
        CameraHost.feed(1);
        // The frame entry comes after the two above and keeps the camera's landscape size.
        assertEquals("frame 1 640x480", calls.get(2));

        assertTrue(streaming.switchCamera());
        assertEquals(0, CameraManager.getCameraId());
        // After the switch, camera 0 repeats choose and open, in the entries after the frame
        // entry.
        assertEquals(Arrays.asList("choose 0 2", "opened 0 640x480"), calls.subList(3, 5));
    }

    @Test
    public void switchingWithOneCameraReportsACameraError() throws Exception {
        // Only a back camera at index 0 remains, so there is nothing to switch to.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        streaming.setOnCameraSessionListener(sessionListener(null));
        preview("one");
        assertFalse(streaming.switchCamera());
        // The failure reaches the session listener as its last entry, with error UNKNOWN.
        assertEquals("error UNKNOWN", calls.get(calls.size() - 1));
    }

    @Test
    public void eachCameraIsTurnedByTheMountingOfItsOwnSensor() throws Exception {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        // Front at index 0 is mounted at 270 degrees and back at index 1 at 90; each direction
        // value follows its own camera's mounting.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        preview("mounting");
        assertEquals(32, options().backCameraDirection); // back, at 90 degrees, portrait
        assertEquals(33, options().frontCameraDirection); // front, at 270 degrees, portrait
    }

    @Test
    public void theFlashTogglesTheTorchAndACameraWithoutOneReportsIt() throws Exception {
        streaming.setOnCameraSessionListener(sessionListener(null));
        preview("flash");
        // Robolectric's default parameters list no flash modes, so the toggle fails and the
        // listener gets the error.
        assertFalse(streaming.toggleFlashMode()); // the default camera has no torch
        assertEquals("error REQUEST_FLASH_MODE_FAILED", calls.get(calls.size() - 1));

        Camera camera = CameraManager.getInstance().camera;
        Camera.Parameters parameters = camera.getParameters();
        // Once torch and off are listed, two toggles go to torch and back to off, and each is
        // reported to the listener.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        assertTrue(streaming.toggleFlashMode());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(streaming.isFlashModeOn());
        assertTrue(streaming.toggleFlashMode());
        assertFalse(streaming.isFlashModeOn());
        assertEquals(Arrays.asList("flash true", "flash false"), calls.subList(calls.size() - 2, calls.size()));
    }

    @Test
    public void zoomTakesThatShareOfTheMaximumClampedTo0And1() throws Exception {
        preview("zoom");
        Camera camera = CameraManager.getInstance().camera;
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        // Camera.Parameters reads isZoomSupported and getMaxZoom from these keys. Traced: 0.5 × 60
        // = 30; 2 clamps to 1, giving 60; -1 clamps to 0.
        parameters.set("max-zoom", 60);
        camera.setParameters(parameters);
        assertTrue(streaming.setZoomByPercent(0.5f));
        assertEquals(30, camera.getParameters().getZoom());
        streaming.setZoomByPercent(2f);
        assertEquals(60, camera.getParameters().getZoom());
        streaming.setZoomByPercent(-1f);
        assertEquals(0, camera.getParameters().getZoom());
    }

    @Test
    public void theVideoFilterSeesEveryFrameUnlessAcquiredAndASwapDestroysTheOldFirst() throws Exception {
        preview("filter");
        // A one-element array lets the anonymous filter count frames.
        final int[] frames = new int[1];
        UVideoCPUFilter first = new UVideoCPUFilter() {
            public void onInit(int width, int height, int frameFormat) {
                calls.add("first init " + width + "x" + height + " " + (frameFormat == ImageFormat.NV21));
            }

            public void onFrame(byte[] data, int width, int height, int frameFormat) {
                frames[0]++;
            }

            public void onDestroy() {
                calls.add("first destroy");
            }
        };
        streaming.setVideoCPUFilter(first);
        CameraHost.feed(3);
        assertTrue(MediaHost.await(() -> frames[0] == 3));

        assertEquals(first, streaming.acquireVideoCPUFilter()); // held: frames pass unfiltered
        // These two frames arrive while the filter is held and skip it; after release one more
        // frame makes the count 4, not 6.
        CameraHost.feed(2);
        streaming.releaseVideoCPUFilter();
        CameraHost.feed(1);
        assertTrue(MediaHost.await(() -> frames[0] == 4));

        streaming.setVideoCPUFilter(new UVideoCPUFilter() {
            public void onInit(int width, int height, int frameFormat) {
                calls.add("second init");
            }

            public void onFrame(byte[] data, int width, int height, int frameFormat) {
            }

            public void onDestroy() {
            }
        });
        // The first filter was set up for the upright 480x640 NV21 frame, and the swap destroys it
        // before the new filter's onInit.
        assertEquals(Arrays.asList("first init 480x640 true", "first destroy", "second init"), calls);
    }

    @Test
    public void theAudioFilterIsSetAcquiredAndReleasedOnTheRunningCore() throws Exception {
        preview("audio-filter");
        UAudioCPUFilter filter = new UAudioCPUFilter() {
            public void onInit(int size) {
                calls.add("init " + size);
            }

            public void onFrame(AudioBufferFrame frame) {
            }

            public void onDestroy() {
                calls.add("destroy");
            }
        };
        streaming.setAudioCPUFilter(filter);
        assertEquals(filter, streaming.acquireAudioCPUFilter());
        streaming.releaseAudioCPUFilter();
        streaming.setAudioCPUFilter(null);
        // 9600 is 100 ms of the profile's 48 kHz mono 16-bit audio (48000 × 2 / 10). Acquire and
        // release leave the filter in place; only setting null calls onDestroy.
        assertEquals(Arrays.asList("init 9600", "destroy"), calls);
    }

    /** Lets the camera's texture report a new frame, as the camera does on a device. */
    private void frameAvailable() throws Exception {
        // Reaches the private cameraStreamer of the implementation and its previewTexture by
        // reflection.
        java.lang.reflect.Field pipeline = com.selvalio.ulive.internal.camera.session.EasyStreamingImpl.class.getDeclaredField("cameraStreamer");
        java.lang.reflect.Field texture = com.selvalio.ulive.internal.camera.session.CameraStreamer.class.getDeclaredField("previewTexture");
        pipeline.setAccessible(true);
        texture.setAccessible(true);
        // SurfaceTexture's private static postEventFromNative is the path by which the platform
        // delivers onFrameAvailable; idle then runs the posted callback.
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<Object>(texture.get(pipeline.get(streaming))));
        CameraHost.idle();
    }

    @Test
    public void theGpuFilterDrawsOnEveryFrameAndTheRemoteFrameIsDrawnWithIt() throws Exception {
        ConfigurationInfo gles3 = new ConfigurationInfo();
        gles3.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles3);
        assertTrue(streaming.prepare(new UStreamingProfile.Builder()
                .setAudioProfile(new UAudioProfile().samplerate(48000).channels(1)).build("rtmp://localhost/live/gpu")));
        streaming.startPreview(new SurfaceTexture(0), 360, 640);

        final List<String> draws = Collections.synchronizedList(new ArrayList<String>());
        // Records the texture and size passed to each draw.
        UVideoGPUFilter filter = (texture, width, height) -> draws.add(texture + " " + width + "x" + height);
        streaming.setVideoGPUFilter(filter);
        assertEquals(filter, streaming.acquireVideoGPUFilter());
        streaming.releaseVideoGPUFilter();
        ImageBufferFrame remote = new ImageBufferFrame(ByteBuffer.allocateDirect(16 * 16 * 4), 16, 16);
        // The position is moved off 0 so the last assert can see it reset when the frame is drawn.
        remote.buffer.position(8);
        streaming.deliverRemoteVideoFrame(remote, new UPosition());
        final Bitmap[] shot = new Bitmap[1];
        streaming.takeScreenShot(bitmap -> shot[0] = bitmap);

        frameAvailable();
        assertTrue(MediaHost.await(() -> draws.size() >= 2));
        // The first draw gets the preview texture at the 360x640 size given to startPreview.
        assertEquals("10 360x640", draws.get(0)); // the preview
        assertTrue(CameraHost.await(() -> shot[0] != null));
        USize output = streaming.getVideoOutputSize();
        assertEquals(output.getWidth() + "x" + output.getHeight(), shot[0].getWidth() + "x" + shot[0].getHeight());
        assertEquals(0, remote.buffer.position()); // drawn into the screenshot's frame
    }

    @Test
    public void aScreenShotIsABitmapOfTheUprightFrameOnTheMainThread() throws Exception {
        preview("shot");
        final Bitmap[] shot = new Bitmap[1];
        final boolean[] onMain = new boolean[1];
        streaming.takeScreenShot(bitmap -> {
            shot[0] = bitmap;
            // Records whether the callback runs on the main looper.
            onMain[0] = Looper.myLooper() == Looper.getMainLooper();
        });
        CameraHost.feed(1);
        assertTrue(CameraHost.await(() -> shot[0] != null));
        assertTrue(onMain[0]);
        USize capture = streaming.getCameraPreviewSize();
        // The bitmap's width and height are the preview's height and width, because the frame is
        // turned upright.
        assertEquals(capture.getHeight() + "x" + capture.getWidth(), shot[0].getWidth() + "x" + shot[0].getHeight());
    }

    @Test
    public void processedFramesReachTheListenerWithTheirSizeAndCamera() throws Exception {
        preview("processed");
        streaming.setOnProcessedFrameListener((bytes, width, height, time, format, camera) ->
                calls.add(bytes.length + " " + width + "x" + height + " " + (format == ImageFormat.NV21) + " " + camera));
        CameraHost.feed(2);
        USize capture = streaming.getCameraPreviewSize();
        // NV21 takes w × h × 3 / 2 bytes, e.g. 640 × 480 gives 460800; the listener gets the
        // upright height × width size and camera 1.
        String frame = capture.getWidth() * capture.getHeight() * 3 / 2 + " " + capture.getHeight() + "x"
                + capture.getWidth() + " true 1";
        assertTrue(MediaHost.await(() -> calls.size() == 2));
        assertEquals(Arrays.asList(frame, frame), calls);
    }

    @Test
    public void whileStreamingTheStatsAreLiveAndTheTuningTakesEffect() throws Exception {
        stream("stats");
        CameraHost.feed(30);
        assertTrue(streaming.getAVSpeed() > 0);
        assertTrue(streaming.getSendFps() > 0);
        assertTrue(streaming.getDrawFps() > 0);
        assertTrue(streaming.getVideoBitrate() > 0);
        assertEquals(64, streaming.getAudioBitrate());
        // localhost resolves to 127.0.0.1.
        assertEquals("127.0.0.1", streaming.getServerIPAddress());
        assertEquals("1.5.3", streaming.getVersion());
        assertEquals(0, streaming.getFilterMode());
        assertEquals(UVideoProfile.CODEC_MODE_SOFT, streaming.getCodecMode());
        assertEquals(new USize(options().videoOutputWidth, options().videoOutputHeight), streaming.getVideoOutputSize());

        streaming.adjustVideoBitrate(300);
        assertEquals(300, options().videoBitrate);
        streaming.adjustVideoFps(10);
        assertEquals(10, options().videoFPS);
        streaming.adjustVideoFps(100);
        // Camera fps ranges are in thousandths, so a 30000 maximum clamps the requested 100 to 30.
        assertEquals(options().previewMaxFps / 1000, options().videoFPS); // the camera's maximum
        stopAndRead("stats");
    }

    @Test
    public void localAudioFramesReplaceTheMicrophoneUntilNullBringsItBack() throws Exception {
        stream("local-audio");
        // Half a second of microphone audio goes out before any local frame.
        Thread.sleep(500); // the microphone first
        AudioBufferFrame frame = new AudioBufferFrame(new AudioBufferFormat(2, 48000, 16), 9600);
        for (int i = 0; i < 8; i++) {
            // Refilled before each delivery, so every frame handed over holds 0x55 bytes.
            Arrays.fill(frame.buffer.array(), (byte) 0x55);
            streaming.deliverLocalAudioFrame(frame);
            Thread.sleep(100);
        }
        // null hands the audio back to the microphone.
        streaming.deliverLocalAudioFrame(null);
        Thread.sleep(600);
        List<Integer> marks = new ArrayList<Integer>();
        for (FlvFile.Tag tag : FlvFile.of(stopAndRead("local-audio"), 8)) {
            // Among AAC raw frames (packet type 1 in body[1]), the first payload byte is recorded
            // each time it changes, collapsing runs into the sequence of sources.
            if (tag.body[1] == 1 && (marks.isEmpty() || marks.get(marks.size() - 1) != tag.body[2])) {
                marks.add((int) tag.body[2]);
            }
        }
        assertEquals(Arrays.asList(0, 0x55, 0), marks); // microphone, the app's frames, microphone again
    }

    /** The mean luminance of the left half less that of the right half, per decoded picture. */
    private static List<Integer> leftMinusRight(File flv, USize size) throws Exception {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "quiet", "-i", flv.getPath(), "-map", "0:v",
                "-f", "rawvideo", "-pix_fmt", "gray", "-").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // ffmpeg writes one byte per pixel, and readAllBytes returns once it closes its output.
        byte[] gray = ffmpeg.getInputStream().readAllBytes();
        List<Integer> result = new ArrayList<Integer>();
        int w = size.getWidth(), h = size.getHeight();
        // Steps through one picture of w × h bytes at a time; a trailing partial picture is
        // ignored.
        for (int offset = 0; offset + w * h <= gray.length; offset += w * h) {
            long left = 0, right = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (x < w / 2) {
                        // & 0xff turns the signed byte into 0..255.
                        left += gray[offset + y * w + x] & 0xff;
                    } else {
                        right += gray[offset + y * w + x] & 0xff;
                    }
                }
            }
            // Each half has w × h / 2 pixels when w is even; e.g. w = 4, h = 2, left sum 800,
            // right sum 400 gives (800 − 400) / 4 = 100.
            result.add((int) ((left - right) / (w * h / 2)));
        }
        return result;
    }

    @Test
    public void theFrontCameraFlipMirrorsTheStream() throws Exception {
        stream("flip");
        // Ten quadrant frames go out unflipped, then ten more with the front flip on.
        CameraHost.feedQuadrant(10);
        streaming.frontCameraFlipHorizontal(true);
        CameraHost.feedQuadrant(10);
        List<FlvFile.Tag> tags = stopAndRead("flip");
        assertTrue(FlvFile.of(tags, 9).size() > 15);
        List<Integer> balance = leftMinusRight(NginxRtmp.recording("flip"), streaming.getVideoOutputSize());
        // The third picture and the second-to-last are sampled, away from the stream's ends; the
        // sign must change between them and both must exceed 50.
        int before = balance.get(2), after = balance.get(balance.size() - 2);
        assertTrue(balance.toString(), before * after < 0 && Math.abs(before) > 50 && Math.abs(after) > 50);
    }

    @Test
    public void theSdkWritesItsLogFilesWhereItSays() throws Exception {
        preview("logs");
        assertEquals(new File(app.getCacheDir(), "ulive/log").getAbsolutePath(), streaming.getCacheLogPath());
        File[] files = streaming.listCacheLogFiles();
        // After prepare there is exactly one log file, and it holds the prepare message.
        assertEquals(1, files.length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(files[0].toPath())).contains("stream prepared."));
    }
}
