package com.selvalio.ulive.testing;

import android.app.Application;

import com.selvalio.stubs.CloudStandIn;
import com.selvalio.ulive.UStreamingContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * The setting of a streaming test: nginx for the class; for each test the cloud stand-in, the device of
 * CameraHost and UStreamingContext.init. A test class records the stream's events in {@link #events}.
 */
public abstract class StreamingHost {

    protected static NginxRtmp nginx;
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final CameraHost.Events events = new CameraHost.Events();
    protected CloudStandIn cloud;

    @BeforeClass
    public static void startServer() throws Exception {
        nginx = new NginxRtmp();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        nginx.stop();
    }

    @Before
    public void startHost() throws Exception {
        cloud = Cloud.start();
        CameraHost.install(app);
        UStreamingContext.init(app, "secret");
    }

    @After
    public void stopHost() {
        MediaHost.stopClock();
        Cloud.stop(cloud);
    }
}
