/*
 * Bundles the audio, video, camera and filter profiles and the stream URL for the streamers, built
 * through the nested Builder. Either build method runs applyDefaults. It creates any missing
 * profile with its no-argument constructor and checks the audio settings with
 * Utils.validSampleRate, replacing a rejected audio profile with a fixed fallback. The four
 * profiles are final once built; only the stream URL can change afterwards, through setStreamUrl.
 */
package com.selvalio.ulive;

import com.selvalio.ucommon.Utils;
import com.selvalio.ulive.core.Logger;

/**
 * #推流模块
 * {@link com.selvalio.ulive.internal.camera.session.EasyStreamingImpl}
 * {@link com.selvalio.ulive.internal.screen.ScreenStreamer}
 * 推流相关配置
 * @sample
 * <pre>
 * new UStreamingProfile.Builder()
 *       .setAudioProfile(audioProfile)
 *       .setVideoProfile(videoProfile)
 *       .setRtmpUrl(rtmp)
 *       .build();
 * </pre>
 */
public final class UStreamingProfile {

    public final UAudioProfile getAudioProfile() {
        return audioProfile;
    }

    public final UVideoProfile getVideoProfile() {
        return videoProfile;
    }

    public final UCameraProfile getCameraProfile() {
        return cameraProfile;
    }

    public final UFilterProfile getFilterProfile() {
        return filterProfile;
    }

    public final String getStreamUrl() {
        return streamUrl;
    }


    /**
     * The only mutable field; it lets a built profile point at a new URL without rebuilding.
     */
    public final void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    private final UAudioProfile audioProfile;

    private final UVideoProfile videoProfile;

    private final UCameraProfile cameraProfile;

    private final UFilterProfile filterProfile;

    private String streamUrl;


    /**
     * Takes the builder's references, so the profile objects are shared rather than duplicated,
     * and later changes made through the caller's profile objects show up here.
     */
    private UStreamingProfile(Builder builder) {
        this.audioProfile = builder.audioProfile;
        this.videoProfile = builder.videoProfile;
        this.cameraProfile = builder.cameraProfile;
        this.filterProfile = builder.filterProfile;
        this.streamUrl = builder.rtmpUrl;
    }


    public static class Builder {

        private UAudioProfile audioProfile;

        private UVideoProfile videoProfile;

        private UCameraProfile cameraProfile;

        private UFilterProfile filterProfile;

        private String rtmpUrl;

        /**
         * Builds with every profile defaulted, including the audio check in applyDefaults.
         */
        public static UStreamingProfile createDefault(String rtmpUrl) {
            return new Builder().build(rtmpUrl);
        }

        /**
         * 配置音频模块属性
         *
         * @param audioProfile 推流模块音频相关的配置接口
         * @return {@link UStreamingProfile.Builder} 流属性对象
         * @see UAudioProfile
         */
        public Builder setAudioProfile(UAudioProfile audioProfile) {
            this.audioProfile = audioProfile;
            return this;
        }

        /**
         * 配置视频模块属性
         *
         * @param videoProfile 推流模块视频相关的配置接口
         * @return {@link UStreamingProfile.Builder} 视频属性对象
         * @see UVideoProfile
         */
        public Builder setVideoProfile(UVideoProfile videoProfile) {
            this.videoProfile = videoProfile;
            return this;
        }

        /**
         * 配置相机相关属性
         *
         * @param cameraProfile 推流模块摄像头相关的配置接口
         * @return {@link UStreamingProfile.Builder} 视频属性对象
         * @see UCameraProfile
         */
        public Builder setCameraProfile(UCameraProfile cameraProfile) {
            this.cameraProfile = cameraProfile;
            return this;
        }

        /**
         * @return {@link UStreamingProfile.Builder} 视频属性对象
         * @see UFilterProfile
         */
        public Builder setFilterProfile(UFilterProfile filterProfile) {
            this.filterProfile = filterProfile;
            return this;
        }

        /**
         * 设置推流地址
         *
         * @param rtmpUrl the url that will push your stream over.
         * @return {@link UStreamingProfile.Builder} 视频属性对象
         */
        public Builder setRtmpUrl(String rtmpUrl) {
            this.rtmpUrl = rtmpUrl;
            return this;
        }

        /**
         * 构建一个推流需要的流属性对象
         *
         * @param rtmpUrl the url that will push your stream over.
         * @return {@link UStreamingProfile}  the profile need.
         */
        public UStreamingProfile build(String rtmpUrl) {
            // The URL argument replaces any value set earlier through setRtmpUrl.
            setRtmpUrl(rtmpUrl);
            applyDefaults();
            return new UStreamingProfile(this);
        }

        /**
         * 构建一个推流需要的流属性对象
         *
         * @return {@link UStreamingProfile}  the profile need.
         */
        public UStreamingProfile build() {
            // Uses whatever setRtmpUrl stored, which stays null if it was never called.
            applyDefaults();
            return new UStreamingProfile(this);
        }

        /**
         * Changes the builder fields themselves, so a second build from the same builder reuses
         * the same profile objects.
         */
        private void applyDefaults() {
            if (audioProfile == null) {
                audioProfile = new UAudioProfile();
            }

            // Runs on every build, including for a profile the caller supplied; only a false
            // result triggers the fallback below.
            boolean isValidate = Utils.validSampleRate(audioProfile.getSource(), audioProfile.getSamplerate(),
                    audioProfile.getChannels(), audioProfile.getFormat());

            if (!isValidate) {
                //just display tips to developers , resolve by tag lifecycle->audio->profile->
                String audioProfileString = audioProfile.toString();
                // The fallback is a fresh profile, so the caller's bitrate and bufferQueueNums are
                // replaced by the defaults 128 and 10, and the source becomes DEFAULT rather than
                // the MIC default. Every chained value here is accepted by its setter, so this
                // cannot throw.
                audioProfile = new UAudioProfile();
                audioProfile
                        .samplerate(UAudioProfile.SAMPLE_RATE_44100_HZ)
                        .channels(UAudioProfile.CHANNEL_IN_STEREO)
                        .source(UAudioProfile.AUDIO_SOURCE_DEFAULT)
                        .format(UAudioProfile.FORMAT_PCM_16BIT);

                String defaultAudioProfile = audioProfile.toString();
                Logger.error(UEasyStreaming.TAG, "lifecycle->audio->profile->Sorry " + audioProfileString + " is invalidate for this devices, reset by default config->" + defaultAudioProfile);
            }

            // Video, camera and filter profiles get no validation here, only a no-argument
            // instance when they are missing.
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
