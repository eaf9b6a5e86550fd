/*
 * Shows the order in which an app calls the streaming SDK. onCreate initialises the context,
 * builds a profile and prepares a single UEasyStreaming instance. The TextureView's availability
 * callback then starts preview and recording, size changes are forwarded, and destruction of the
 * surface stops preview. onDestroy stops recording and releases the instance. Every callback uses
 * the streaming field set in onCreate, so each one depends on onCreate having run first.
 */
package com.selvalio.ulive.example;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;

import com.selvalio.ulive.UAudioProfile;
import com.selvalio.ulive.UEasyStreaming;
import com.selvalio.ulive.UNetworkListener;
import com.selvalio.ulive.UStreamStateListener;
import com.selvalio.ulive.UStreamingContext;
import com.selvalio.ulive.UStreamingProfile;
import com.selvalio.ulive.UVideoProfile;

/**
 * An app's use of the SDK: init, a profile, prepare, preview on a TextureView, start streaming; stop
 * and release when the activity goes away. The listeners print what they receive.
 */
public class ExampleActivity extends Activity implements TextureView.SurfaceTextureListener {

    private UEasyStreaming streaming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before anything else: it stores the application context and key in static fields
        // and starts a config sync only if a network is connected.
        UStreamingContext.init(getApplicationContext(), "YOUR_SECRET_KEY");
        TextureView preview = new TextureView(this);
        preview.setSurfaceTextureListener(this);
        setContentView(preview);

        // RATIO_AUTO leaves all sizes at 0 for an automatic choice. build(url) sets the URL and
        // supplies default camera and filter profiles. If this 48000 Hz mono setting failed
        // validSampleRate, it would be replaced by 44100 Hz stereo.
        UStreamingProfile profile = new UStreamingProfile.Builder()
                .setVideoProfile(new UVideoProfile().resolution(UVideoProfile.Resolution.RATIO_AUTO).fps(20))
                .setAudioProfile(new UAudioProfile().samplerate(UAudioProfile.SAMPLE_RATE_48000_HZ)
                        .channels(UAudioProfile.CHANNEL_IN_MONO))
                .build("rtmp://localhost/live/example");
        streaming = UEasyStreaming.Factory.newInstance();
        streaming.setOnStreamStateListener(new UStreamStateListener() {
            @Override
            public void onStateChanged(State state, Object extra) {
                System.out.println("state " + state.name() + ": " + state);
            }

            @Override
            public void onStreamError(Error error, Object extra) {
                System.out.println("error " + error.name() + ": " + error);
            }
        });
        streaming.setOnNetworkStateListener(new UNetworkListener() {
            @Override
            public void onNetworkStateChanged(State state, Object extra) {
                System.out.println("network " + state + ": " + extra);
            }
        });
        // The result of prepare is only printed; preview and recording still start later whatever
        // it returned.
        System.out.println("prepare: " + streaming.prepare(profile));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        streaming.startPreview(surface, width, height);
        System.out.println("preview " + streaming.getVideoOutputSize().getWidth() + "x"
                + streaming.getVideoOutputSize().getHeight() + " from the camera's "
                + streaming.getCameraPreviewSize().getWidth() + "x" + streaming.getCameraPreviewSize().getHeight());
        streaming.startRecording();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        streaming.updatePreview(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Preview is stopped first, and returning true tells the TextureView that it may release
        // the SurfaceTexture.
        streaming.stopPreview(true);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onDestroy() {
        // Recording is stopped before onDestroy releases the instance, the reverse of the order in
        // which they were started.
        streaming.stopRecording();
        streaming.onDestroy();
        System.out.println("released");
        super.onDestroy();
    }
}
