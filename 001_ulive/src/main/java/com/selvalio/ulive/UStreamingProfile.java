package com.selvalio.ulive;

import com.selvalio.ulive.common.Utils;
import com.selvalio.ulive.core.Logger;

/**
 * Built only through Builder. Only the stream URL can change after construction.
 */
public class UStreamingProfile {

    /**
     * the Profile that you can set some param of flow, it must be part of before
     * perpare
     * <p/>
     * Example:
     * <pre class="prettyprint">
     *   new UStreamingProfile.Builder().setVideoProfile(new UVideoProfile()).build(rtmpUrl)
     * </pre>
     */
    private final UAudioProfile audioProfile;
    private final UVideoProfile videoProfile;
    private final UCameraProfile cameraProfile;
    private final UFilterProfile filterProfile;
    /**
     * Not final, because setStreamUrl() may replace it after build.
     */
    private String streamUrl;

    public UAudioProfile getAudioProfile() {
        return audioProfile;
    }


    public UVideoProfile getVideoProfile() {
        return videoProfile;
    }


    public UCameraProfile getCameraProfile() {
        return cameraProfile;
    }


    public UFilterProfile getFilterProfile() {
        return filterProfile;
    }


    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String rtmpUrl) {
        this.streamUrl = rtmpUrl;
    }

    /**
     * Copies the builder's references, so later changes to those profile objects affect this
     * profile too.
     */
    private UStreamingProfile(Builder builder) {
        audioProfile = builder.audioProfile;
        videoProfile = builder.videoProfile;
        cameraProfile = builder.cameraProfile;
        filterProfile = builder.filterProfile;
        streamUrl = builder.streamUrl;
    }

    public static class Builder {
        private UAudioProfile audioProfile;
        private UVideoProfile videoProfile;
        private UCameraProfile cameraProfile;
        private UFilterProfile filterProfile;
        private String streamUrl;

        /**
         * default streaming configs
         *
         * @param rtmpUrl self gen url
         * @return default build StreamingProfile
         */
        public static UStreamingProfile createDefault(String rtmpUrl) {
            // Every sub-profile falls back to its default, including the device check on the audio
            // profile.
            Builder builder = new Builder();
            return builder.build(rtmpUrl);
        }

        public Builder setAudioProfile(UAudioProfile audioProfile) {
            this.audioProfile = audioProfile;
            return this;
        }

        public Builder setVideoProfile(UVideoProfile videoProfile) {
            this.videoProfile = videoProfile;
            return this;
        }

        public Builder setCameraProfile(UCameraProfile cameraProfile) {
            this.cameraProfile = cameraProfile;
            return this;
        }

        public Builder setFilterProfile(UFilterProfile filterProfile) {
            this.filterProfile = filterProfile;
            return this;
        }


        public Builder setRtmpUrl(String streamUrl) {
            this.streamUrl = streamUrl;
            return this;
        }

        public UStreamingProfile build(String rtmpUrl) {
            // The URL argument overrides any value set earlier with setRtmpUrl().
            setRtmpUrl(rtmpUrl);
            fillDefaults();

            return new UStreamingProfile(this);
        }

        public UStreamingProfile build() {
            // Keeps whatever URL was set earlier, which may be null.
            fillDefaults();
            return new UStreamingProfile(this);
        }

        /**
         * Replaces null profiles with defaults. The audio null check must come before validation,
         * which reads the audio profile.
         */
        private void fillDefaults() {
            if (audioProfile == null) {
                audioProfile = new UAudioProfile();
            }

            // The format (2 for 16-bit PCM) is passed as the encoding argument.
            boolean isValidate = Utils.validSampleRate(audioProfile.getSource(), audioProfile.getSamplerate(),
                    audioProfile.getChannels(), audioProfile.getFormat());

            if (!isValidate) {
                //just display tips to developers , resolve by tag lifecycle->audio->profile->
                String audioProfileString = audioProfile.toString();
                // A fresh object replaces the caller's profile instead of being mutated. Bitrate
                // and queue count return to their defaults, and the source becomes
                // AUDIO_SOURCE_DEFAULT (0), not the mic. The fallback itself is not checked again.
                audioProfile = new UAudioProfile();
                audioProfile
                        .samplerate(UAudioProfile.SAMPLE_RATE_44100_HZ)
                        .channels(UAudioProfile.CHANNEL_IN_STEREO)
                        .source(UAudioProfile.AUDIO_SOURCE_DEFAULT)
                        .format(UAudioProfile.FORMAT_PCM_16BIT);

                String defaultAudioProfile = audioProfile.toString();
                // Logs both the rejected and the replacement profile so the change can be traced.
                Logger.error(UEasyStreaming.TAG, "lifecycle->audio->profile->Sorry " + audioProfileString + " is invalidate for this devices, reset by default config->" + defaultAudioProfile);
            }


            if (videoProfile == null) {
                videoProfile = new UVideoProfile();
            }
            if (cameraProfile == null) {
                cameraProfile = new UCameraProfile();
            }
            if (filterProfile == null) {
                filterProfile = new UFilterProfile();
            }
        }
    }
}
