/*
 * Keeps a single screen-capture instance that holds the projection, the virtual display and the
 * pending permission request. A one-shot local-broadcast receiver stores the result code and data
 * of that request, derives permissionGranted from them and runs any pending stop callback once.
 */
package com.selvalio.ulive.internal.screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public final class ScreenCapture {
    public static interface StopCallback {
        void onStop();
    }

    // Permission Result Identifiers
    static final String	EXTRA_RESULT_CODE				= "extra.RESULT_CODE";
    /**
     * Both extra keys are read back in resultReceiver, so a sender must use these exact names.
     */
    static final String	EXTRA_RESULT_DATA				= "extra.RESULT_DATA";

    VirtualDisplay virtualDisplay;

    MediaProjection mediaProjection;

    private static ScreenCapture instance = null;
    int resultCode;
    Intent resultData;
    Surface surface;
    StopCallback stopCallback;
    boolean permissionGranted;
    boolean awaitingResult;
    int width;
    int height;
    int dpi;
    private ScreenCapture() {
    }
    /**
     * Creates the instance lazily on the first call and returns that same object afterwards.
     */
    public static ScreenCapture getInstance() {
        if (null == instance) {
            instance = new ScreenCapture();
        }
        return instance;
    }

    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes the receiver one-shot, so it must be registered again for
            // each request.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            // A missing extra defaults to 0, which differs from Activity.RESULT_OK (-1), so the
            // request then counts as not granted.
            resultCode = intent.getIntExtra(ScreenCapture.EXTRA_RESULT_CODE, 0);
            resultData = intent.getParcelableExtra(ScreenCapture.EXTRA_RESULT_DATA);
            // Only an accepted projection request counts as granted.
            permissionGranted = resultCode == Activity.RESULT_OK;
            if (null != stopCallback) {
                stopCallback.onStop();
                // Nulling the callback after it runs means it fires at most once for each
                // assignment.
                stopCallback = null;
            }
            // awaitingResult clears only after the stop callback has run.
            awaitingResult = false;
        }
    };
}
