/*
 * Tests how UStreamingContext.init fetches the per-device config from the local cloud server
 * started before each test, caches it in shared preferences and applies it. The cache holds the
 * response under content, the fetch moment under time and the lifetime in milliseconds under
 * expires. A fresh entry stops a refetch, a missing network stops any fetch, and
 * MobileConfigManager.applyMobileConfig rewrites AVOptions from the cached config. The sync runs
 * on AsyncTask.SERIAL_EXECUTOR, so each test calls synced() before reading the cache or the
 * request log.
 */
package com.selvalio.ulive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.selvalio.stubs.CloudStandIn;
import com.selvalio.ulive.internal.AVOptions;
import com.selvalio.ulive.internal.utils.c.MobileConfigManager;
import com.selvalio.ulive.testing.Cloud;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UStreamingContextTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = Cloud.start();
    }

    @After
    public void stopCloud() {
        Cloud.stop(cloud);
        com.selvalio.ucommon.xlog.LoggerManager.close();
    }

    private SharedPreferences cache() {
        return app.getSharedPreferences("ucloud_device_adapter", Context.MODE_PRIVATE);
    }

    /** Waits until the config sync that was started has ended (its tasks run one after another). */
    private static void synced() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch's task is queued behind the sync, so await returns only once the task queued
        // before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }

    @Test
    public void initFetchesTheDeviceConfigOnceAndCachesItForADay() throws Exception {
        long before = System.currentTimeMillis();
        UStreamingContext.init(app, "secret");
        synced();
        assertEquals(1, cloud.requests("/get_device_info").size());
        String request = cloud.requests("/get_device_info").get(0);
        // The body carries Robolectric's default brand and this app's package name; the request
        // text is the failure message.
        assertTrue(request, request.contains("\"brand\":\"robolectric\"") && request.contains("\"package_name\":\"com.selvalio.ulive\""));
        assertTrue(cache().getString("content", "").contains("\"filter_mode\":2"));
        assertTrue(cache().getLong("time", 0) >= before);
        // 86400000 ms = 24 × 60 × 60 × 1000, one day.
        assertEquals(86400000L, cache().getLong("expires", 0));
        assertEquals(app, UStreamingContext.APP_CONTEXT);
        assertEquals("secret", UStreamingContext.SECRET_KEY);

        // A second init within the day is served from the cache, so the request count stays at 1.
        UStreamingContext.init(app, "secret");
        synced();
        assertEquals(1, cloud.requests("/get_device_info").size()); // within a day the cache serves

        // Called with these arguments, the sync goes to the network although the cached copy is
        // fresh, raising the count to 2.
        UStreamingContext.syncMobileConfig(86400, true);
        synced();
        assertEquals(2, cloud.requests("/get_device_info").size());
    }

    @Test
    public void withoutANetworkNothingIsFetchedAndTheCacheStays() throws Exception {
        // A time of 1 ms after the epoch makes this entry long expired, so only the missing
        // network keeps a request from going out.
        cache().edit().putString("content", "cached").putLong("time", 1L).apply();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UStreamingContext.init(app, "secret");
        UStreamingContext.syncMobileConfig(1, true);
        synced();
        assertEquals(0, cloud.requests("/get_device_info").size());
        assertEquals("cached", cache().getString("content", ""));
    }

    @Test
    public void aCachedConfigSetsFilterAndCodecModeAndScalesTheBitrates() throws Exception {
        // Brand and model go into the request, so the config cached by the following init is the
        // one served for this device.
        ShadowBuild.setBrand("selvalio");
        ShadowBuild.setModel("cloud-test");
        UStreamingContext.init(app, "secret");
        synced();

        AVOptions options = new AVOptions();
        options.filterMode = UFilterProfile.FilterMode.GPU;
        options.codecMode = UVideoProfile.CODEC_MODE_HARD;
        options.videoBitrate = 400;
        options.audioBitrate = 64;
        // Traced: filter GPU becomes CPU, codec HARD becomes SOFT, video 400 × 50 / 100 = 200,
        // audio 64 × 150 / 100 = 96.
        MobileConfigManager.applyMobileConfig(options);
        assertEquals(UFilterProfile.FilterMode.CPU, options.filterMode);
        assertEquals(UVideoProfile.CODEC_MODE_SOFT, options.codecMode);
        assertEquals(200, options.videoBitrate); // video_bitrate 50 %
        assertEquals(96, options.audioBitrate); // audio_bitrate 150 %
    }
}
