/*
 * Checks the audio, video, camera and filter profiles under Robolectric. UAudioProfile setters
 * throw IllegalArgumentException for unsupported values and keep the earlier ones, and sample-rate
 * support is probed through AudioRecord. UStreamingProfile.Builder keeps the profiles it is given
 * and fills the rest with defaults. One test swaps in a shadow AudioRecord that rejects 48 kHz, to
 * show the builder replacing an audio profile the device refuses.
 */
package com.selvalio.ulive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.media.AudioRecord;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    @Test
    public void audioProfileRefusesUnsupportedValuesAndKeepsTheOldOnes() {
        UAudioProfile profile = new UAudioProfile().samplerate(48000).channels(1);
        // Each call below must throw; the asserts after them show that a refused setter leaves the
        // old value, and that format and source keep defaults never set here.
        refused(() -> profile.samplerate(12345));
        refused(() -> profile.channels(3));
        refused(() -> profile.format(3));
        refused(() -> profile.source(7));
        assertEquals(48000, profile.getSamplerate());
        assertEquals(1, profile.getChannels());
        assertEquals(UAudioProfile.FORMAT_PCM_16BIT, profile.getFormat());
        assertEquals(UAudioProfile.AUDIO_SOURCE_MIC, profile.getSource());
    }

    @Test
    public void supportedSampleRatesAreProbedOnTheDevice() {
        // With Robolectric's stock AudioRecord all seven listed rates report a usable buffer, so
        // all come back, in this order.
        assertEquals(Arrays.asList(8000, 11025, 16000, 22050, 32000, 44100, 48000),
                UAudioProfile.getSupportSampleRates(UAudioProfile.AUDIO_SOURCE_MIC,
                        UAudioProfile.CHANNEL_IN_STEREO, UAudioProfile.FORMAT_PCM_16BIT));
    }

    @Test
    public void theBuilderFillsInDefaultsAndKeepsWhatWasSet() {
        UAudioProfile audio = new UAudioProfile().samplerate(48000).channels(1);
        UStreamingProfile profile = new UStreamingProfile.Builder().setAudioProfile(audio)
                .build("rtmp://localhost/live/s");
        // assertSame shows the builder keeps the very instance it was given; video, camera and
        // filter profiles were never set and come from defaults.
        assertSame(audio, profile.getAudioProfile());
        assertEquals("rtmp://localhost/live/s", profile.getStreamUrl());
        assertEquals(UVideoProfile.Resolution.RATIO_AUTO, profile.getVideoProfile().getResolution());
        assertEquals(UVideoProfile.CODEC_MODE_HARD, profile.getVideoProfile().getCodecMode());
        assertEquals(UCameraProfile.CAMERA_FACING_FRONT, profile.getCameraProfile().getCameraIndex());
        assertEquals(UFilterProfile.FilterMode.GPU, profile.getFilterProfile().getFilterMode());
    }

    /** A device whose recorder takes no 48 kHz. */
    @Implements(AudioRecord.class)
    public static class No48kRecorder {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // -2 is AudioRecord.ERROR_BAD_VALUE, so a probe at 48000 fails; any other rate gets a
            // positive size, e.g. 44100 gives 22050.
            return sampleRate == 48000 ? -2 : sampleRate / 2;
        }
    }

    @Test
    @Config(shadows = No48kRecorder.class)
    public void audioSettingsTheDeviceRejectsFallBackToTheDefaultProfile() {
        UStreamingProfile profile = new UStreamingProfile.Builder()
                .setAudioProfile(new UAudioProfile().samplerate(48000).channels(1).source(UAudioProfile.AUDIO_SOURCE_MIC))
                .build("rtmp://localhost/live/s");
        UAudioProfile audio = profile.getAudioProfile();
        // The shadow refuses 48 kHz, so the whole audio profile is replaced: 44100 Hz, stereo,
        // default source, while the video profile is still built.
        assertEquals(44100, audio.getSamplerate());
        assertEquals(UAudioProfile.CHANNEL_IN_STEREO, audio.getChannels());
        assertEquals(UAudioProfile.AUDIO_SOURCE_DEFAULT, audio.getSource());
        assertNotNull(profile.getVideoProfile());
    }

    /**
     * A call that returns normally fails with "accepted"; other exception types propagate and fail
     * the test as errors.
     */
    private static void refused(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
