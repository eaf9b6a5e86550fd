/*
 * Asks the user for screen-capture permission through the system media projection consent screen,
 * then passes the outcome to listeners in the same process as a local broadcast. The activity
 * builds no UI of its own.
 */
package com.selvalio.ulive.screen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

@TargetApi(21)
public class ScreenCaptureActivity extends Activity {
    public static final String ACTION_REQUEST_SCREEN_CAPTURE = "intent.ACTION_REQUEST_SCREEN_CAPTURE";
    public static final String RESULT_CODE = "extra.RESULT_CODE";
    public static final String RESULT_DATA = "extra.RESULT_DATA";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MediaProjectionManager mpManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Request code 1 is what onActivityResult matches to recognise this consent reply.
        startActivityForResult(mpManager.createScreenCaptureIntent(), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            Intent intent = new Intent(ACTION_REQUEST_SCREEN_CAPTURE);
            // Receivers need both the result code and the returned Intent to obtain a
            // MediaProjection from MediaProjectionManager.
            intent.putExtra(RESULT_CODE, resultCode);
            intent.putExtra(RESULT_DATA, data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // This runs for every request code and result, so the activity closes as soon as any
        // result arrives.
        finish();
    }
}
