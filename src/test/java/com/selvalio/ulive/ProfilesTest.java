package com.selvalio.ulive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    @Test
    public void audioProfileRefusesUnsupportedValuesAndKeepsTheOldOnes() {
        UAudioProfile profile = new UAudioProfile().samplerate(48000).channels(1);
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
        assertEquals(Arrays.asList(8000, 11025, 16000, 22050, 32000, 44100, 48000),
                UAudioProfile.getSupportSampleRates(UAudioProfile.AUDIO_SOURCE_MIC,
                        UAudioProfile.CHANNEL_IN_STEREO, UAudioProfile.FORMAT_PCM_16BIT));
    }

    private static void refused(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
