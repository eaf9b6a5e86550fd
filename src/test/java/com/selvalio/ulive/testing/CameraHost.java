package com.selvalio.ulive.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.internal.utils.camera.CameraManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowCamera;

/**
 * The device a camera streaming run needs on Robolectric: the permissions, a back camera (index 0,
 * mounted at 90 degrees) and a front camera (index 1, at 270), camera frames on demand, a microphone,
 * an AAC encoder and a moving clock.
 */
public final class CameraHost {

    public static void install(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        MediaHost.microphone(48000, 2, (byte) 0);
        MediaHost.aacEncoder();
        MediaHost.startClock();
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** Delivers camera frames of the preview size, 50 ms apart: a pattern that moves with each frame. */
    public static void feed(int frames) throws InterruptedException {
        feed(frames, false);
    }

    /** Delivers camera frames that are white in their first quadrant and black elsewhere. */
    public static void feedQuadrant(int frames) throws InterruptedException {
        feed(frames, true);
    }

    private static void feed(int frames, boolean quadrant) throws InterruptedException {
        for (int n = 0; n < frames; n++) {
            Camera camera = CameraManager.getInstance().camera;
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] nv21 = new byte[size.width * size.height * 3 / 2];
            for (int i = 0; i < size.width * size.height; i++) {
                int x = i % size.width, y = i / size.width;
                nv21[i] = (byte) (quadrant ? (x < size.width / 2 && y < size.height / 2 ? 235 : 16) : (x + y + 4 * n) & 0xff);
            }
            java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
            shadowOf(camera).invokePreviewCallback(nv21);
            idle();
            Thread.sleep(50);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Records "state NAME" and "error NAME" as the listener receives them. */
    public static final class Events implements UStreamStateListener {
        public final List<String> list = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onStateChanged(State state, Object extra) {
            list.add("state " + state.name());
        }

        @Override
        public void onStreamError(Error error, Object extra) {
            list.add("error " + error.name());
        }

        public boolean has(String event) {
            return list.contains(event);
        }
    }
}
