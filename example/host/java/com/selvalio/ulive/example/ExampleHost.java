/*
 * Drives ExampleActivity through one whole lifecycle under Robolectric, so that its SDK calls meet
 * a local RTMP server, the cloud service, a fed camera and a device that reports OpenGL ES 3. All
 * of this setup happens before the activity is built. The surface callback is then called by hand,
 * and after the activity is destroyed the finally block stops the media clock and both servers,
 * even if a step throws.
 */
package com.selvalio.ulive.example;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.selvalio.stubs.CloudStandIn;
import com.selvalio.ulive.testing.CameraHost;
import com.selvalio.ulive.testing.Cloud;
import com.selvalio.ulive.testing.MediaHost;
import com.selvalio.ulive.testing.NginxRtmp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity on Robolectric as a device would: the cloud stand-in and nginx, a camera and a
 * microphone and OpenGL ES 3; the TextureView's surface comes up, the camera delivers frames for a while, then the
 * activity is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        NginxRtmp nginx = new NginxRtmp();
        CloudStandIn cloud = Cloud.start();
        CameraHost.install(RuntimeEnvironment.getApplication());
        ConfigurationInfo gles3 = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in the high 16 bits and the minor version in the
        // low 16 bits, so 0x30000 reports OpenGL ES 3.0.
        gles3.reqGlEsVersion = 0x30000;
        Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles3);
        try {
            // setup() takes the activity through create, start and resume, so onCreate has already
            // called init and prepare by the time this returns.
            ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
            TextureView view = find(activity.get().getWindow().getDecorView());
            // Calls the listener that onCreate registered, at a portrait size of 360x640, which
            // starts preview and then recording.
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
            CameraHost.feed(40);
            // destroy() reaches ExampleActivity.onDestroy, which stops recording and releases the
            // streaming instance.
            activity.pause().stop().destroy();
            Thread.sleep(200);
            CameraHost.idle();
        } finally {
            MediaHost.stopClock();
            Cloud.stop(cloud);
            nginx.stop();
        }
    }

    /**
     * Searches the view tree depth first and returns the first TextureView in child order, or null
     * if there is none; a null result would make the caller's getSurfaceTextureListener call
     * throw.
     */
    private static TextureView find(android.view.View view) {
        if (view instanceof TextureView) {
            return (TextureView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextureView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
