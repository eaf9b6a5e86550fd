/*
 * Drives EasyStreamingImpl end to end against a local RTMP server, the cloud server from
 * Cloud.start() and the CameraHost camera, with a listener that records each state and error as a
 * string. The licence check at startRecording fails here, so the first test reaches the private
 * StreamingCore by reflection and performs the publish steps itself under the core's lock, then
 * reads the FLV the server recorded. Other tests check the CPU filter's init size, which filter
 * mode each codec mode ends up with on a GLES 3 device, and how a cached cloud config scales the
 * bitrate until it expires.
 */
package com.selvalio.ulive.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;

import com.selvalio.stubs.CloudStandIn;
import com.selvalio.ulive.UAudioProfile;
import com.selvalio.ulive.UFilterProfile;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.UVideoProfile;
import com.selvalio.ulive.filter.UVideoCPUFilter;
import com.selvalio.ulive.testing.CameraHost;
import com.selvalio.ulive.testing.Cloud;
import com.selvalio.ulive.testing.FlvFile;
import com.selvalio.ulive.testing.MediaHost;
import com.selvalio.ulive.testing.NginxRtmp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 1.4.3 entry point: its StreamingCore drives the same camera, audio and publisher. */
@RunWith(RobolectricTestRunner.class)
public class EasyStreamingImplTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CameraHost.Events events = new CameraHost.Events();
    private NginxRtmp nginx;
    private CloudStandIn cloud;
    private EasyStreamingImpl streaming;

    @Before
    public void setUp() throws Exception {
        // Order matters: the server, the cloud and the camera exist before init, and init sets the
        // context and key before the instance is built.
        nginx = new NginxRtmp();
        cloud = Cloud.start();
        CameraHost.install(app);
        UStreamingContext.init(app, "secret");
        streaming = new EasyStreamingImpl();
        streaming.setOnStreamStateListener(events);
    }

    @After
    public void tearDown() throws Exception {
        // The instance is released first, before the clock, the cloud and the server it uses are
        // stopped.
        streaming.onDestroy();
        MediaHost.stopClock();
        Cloud.stop(cloud);
        nginx.stop();
    }

    @Test
    public void preparesPreviewsMeetsTheLicenceCheckAndBehindItPublishesThroughItsCore() throws Exception {
        assertTrue(streaming.prepare(new UStreamingProfile.Builder()
                .setVideoProfile(new UVideoProfile().codecMode(UVideoProfile.CODEC_MODE_SOFT).fps(20))
                .setAudioProfile(new UAudioProfile().samplerate(48000).channels(1))
                .build("rtmp://localhost/live/core")));
        streaming.startPreview(new SurfaceTexture(0), 360, 640);
        streaming.startRecording();
        // startRecording asks /GetLiveAccess exactly once; the answer fails the check, and the
        // error arrives under the name as spelled here.
        assertTrue(CameraHost.await(() -> events.has("error SIGNATRUE_FAILED")));
        assertEquals(1, cloud.requests("/GetLiveAccess").size());

        // what startPublish goes on with once the check has passed
        StreamingCore core = core(streaming);
        // The block runs under core.lock, so no code synchronized on that monitor interleaves
        // while state, config, video, publisher and audio are brought up; config is filled first
        // because connect reads it.
        synchronized (core.lock) {
            core.setState(104);
            core.config.streamUrl = core.profile.getStreamUrl();
            core.config.serverAddress = "rtmp://localhost:1935/live";
            // The video core and the audio feed both write into the same streamSink.
            core.videoCore.start(core.streamSink);
            core.publisher.connect(core.config.streamUrl, core.config.serverAddress);
            core.audioCore.feedPacket(core.streamSink);
        }
        assertTrue(CameraHost.await(() -> events.has("state START")));
        CameraHost.feed(20);
        streaming.stopRecording();
        // Seven events mark the end, because the stop and the closed connection each arrive as
        // STOP.
        assertTrue(CameraHost.await(() -> NginxRtmp.closed("core") && events.list.size() == 7));
        // 1.4.3 reports the stop and then the closed connection
        assertEquals(Arrays.asList("state PREPARING", "state PREPARED", "error SIGNATRUE_FAILED", "state CONNECTED",
                "state START", "state STOP", "state STOP"), events.list);

        List<FlvFile.Tag> tags = FlvFile.read(NginxRtmp.recording("core"));
        // FLV tag type 9 is video and 8 is audio; the first video tag opens with 0x17 (AVC
        // keyframe) and AVC packet type 0, the decoder configuration record.
        assertArrayEquals(new byte[]{0x17, 0}, FlvFile.head(FlvFile.of(tags, 9).get(0), 2));
        // More than 10 video and 3 audio tags show that the frames fed after connect were
        // published.
        assertTrue(FlvFile.of(tags, 9).size() > 10);
        assertTrue(FlvFile.of(tags, 8).size() > 3);
    }

    @Test
    public void theCpuFilterIsInitialisedWithTheSizeOfTheFramesItGets() throws Exception {
        assertTrue(streaming.prepare(new UStreamingProfile.Builder()
                .setVideoProfile(new UVideoProfile().codecMode(UVideoProfile.CODEC_MODE_SOFT)
                        .resolution(UVideoProfile.Resolution.RATIO_16x9).fps(20))
                .setAudioProfile(new UAudioProfile().samplerate(48000).channels(1))
                .build("rtmp://localhost/live/core-filter")));
        streaming.startPreview(new SurfaceTexture(0), 360, 640);
        // Filter callbacks come from the pipeline, so the list is synchronized; onInit and onFrame
        // add in the same format so their entries can be compared.
        final List<String> sizes = Collections.synchronizedList(new ArrayList<String>());
        streaming.setVideoCPUFilter(new UVideoCPUFilter() {
            public void onInit(int width, int height, int frameFormat) {
                sizes.add(width + "x" + height);
            }

            public void onFrame(byte[] data, int width, int height, int frameFormat) {
                sizes.add(width + "x" + height);
            }

            public void onDestroy() {
            }
        });
        CameraHost.feed(1);
        assertTrue(CameraHost.await(() -> sizes.size() >= 2));
        // The first entry comes from onInit and the second from the first frame, so the size given
        // at init must equal the size of the frames delivered.
        assertEquals(sizes.get(0), sizes.get(1));
    }

    @Test
    public void aGpuFilterStaysWithTheHardCodecAndFallsBackToTheCpuFilterWithTheSoftOne() throws Exception {
        ConfigurationInfo gles3 = new ConfigurationInfo();
        // 0x30000 is GLES 3.0 in reqGlEsVersion's major << 16 | minor form.
        gles3.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles3);
        MediaHost.h264Encoder();
        assertTrue(streaming.prepare(gpuProfile(UVideoProfile.CODEC_MODE_HARD)));
        // With the hard codec the filter mode stays 1; a second instance with the soft codec gets
        // 0 and is destroyed in finally even if an assert fails.
        assertEquals(1, streaming.getFilterMode());
        EasyStreamingImpl soft = new EasyStreamingImpl();
        try {
            assertTrue(soft.prepare(gpuProfile(UVideoProfile.CODEC_MODE_SOFT)));
            assertEquals(0, soft.getFilterMode());
        } finally {
            soft.onDestroy();
        }
    }

    @Test
    public void aCachedCloudConfigScalesTheBitrateUntilItExpires() throws Exception {
        CountDownLatch synced = new CountDownLatch(1);
        // Waits for the sync started by init in setUp, so it cannot overwrite the entry written
        // next.
        AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown); // the config sync of init has ended
        synced.await();
        SharedPreferences cache = app.getSharedPreferences("ucloud_device_adapter", Context.MODE_PRIVATE);
        // commit() writes before returning, so prepare reads this entry: fetched now, valid for a
        // day, video_bitrate 50 %, giving 400 × 50 / 100 = 200.
        cache.edit().putString("content", "{\"retcode\":0,\"config_from_cloud\":1,\"codectype_from_cloud\":1,"
                + "\"mediacodec\":{\"video_bitrate\":50}}").putLong("time", System.currentTimeMillis())
                .putLong("expires", 86400000L).commit();
        UStreamingProfile profile = new UStreamingProfile.Builder()
                .setVideoProfile(new UVideoProfile().codecMode(UVideoProfile.CODEC_MODE_SOFT).bitrate(400))
                .setAudioProfile(new UAudioProfile().samplerate(48000).channels(1))
                .build("rtmp://localhost/live/core-cloud");
        assertTrue(streaming.prepare(profile));
        assertEquals(200, core(streaming).config.videoBitrate);

        // With time set to 1 ms the entry is past its day, so a fresh instance prepared with the
        // same profile keeps the requested 400.
        cache.edit().putLong("time", 1L).commit(); // expired long ago
        EasyStreamingImpl later = new EasyStreamingImpl();
        try {
            assertTrue(later.prepare(profile));
            assertEquals(400, core(later).config.videoBitrate);
        } finally {
            later.onDestroy();
        }
    }

    /**
     * Reads the private field named core by reflection; if the field is renamed, getDeclaredField
     * throws NoSuchFieldException.
     */
    private static StreamingCore core(EasyStreamingImpl streaming) throws Exception {
        Field field = EasyStreamingImpl.class.getDeclaredField("core");
        field.setAccessible(true);
        return (StreamingCore) field.get(streaming);
    }

    private static UStreamingProfile gpuProfile(int codecMode) {
        return new UStreamingProfile.Builder()
                .setVideoProfile(new UVideoProfile().codecMode(codecMode))
                .setFilterProfile(new UFilterProfile().mode(UFilterProfile.FilterMode.GPU))
                .setAudioProfile(new UAudioProfile().samplerate(48000).channels(1))
                .build("rtmp://localhost/live/core-gpu");
    }
}
