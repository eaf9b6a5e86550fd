package com.selvalio.ulive.internal;

import com.selvalio.ulive.UVideoProfile;

/**
 * The audio and video settings of one streaming session, filled from the UStreamingProfile at prepare,
 * changed by the cloud device config and by the camera and encoder setup.
 */
public final class AVOptions {
    /** the environment is prepared */
    public boolean prepared;
    /** detail log flag */
    public boolean verbose;
    /** the full RTMP URL to publish to */
    public String streamUrl;
    /** the RTMP tcUrl rtmp://host:port/app (camera streaming) */
    public String serverAddress;
    /** the RTMP tcUrl rtmp://host:port/app (screen streaming) */
    public String publishParams;

    /** requested resolution */
    public UVideoProfile.Resolution resolution;
    /** requested camera index, -1 for any */
    public int cameraIndex;
    /** preview colour format code, 1 NV21 */
    public int previewFormat;
    /** preview buffer size in bytes */
    public int previewBufferSize;
    /** filter mode, UFilterProfile.FilterMode: 0 CPU, 1 GPU */
    public int filterMode;
    /** filter state flag */
    public int filterState;
    /** front camera direction flags (UCameraProfile.DirectionMode bits) */
    public int frontCameraDirection;
    /** back camera direction flags (UCameraProfile.DirectionMode bits) */
    public int backCameraDirection;
    /** preview fps range maximum, x1000 */
    public int previewMaxFps;
    /** preview fps range minimum, x1000 */
    public int previewMinFps;
    /** preview crop ratio */
    public float cropRatio;
    /** the capture is portrait */
    public boolean isPortrait;
    /** encoder input layout: 2 NV12, 4 I420 */
    public int encoderColorFormat;
    /** video codec mode, UVideoProfile.CODEC_MODE_*: 0 soft (x264), 1 hard (MediaCodec), -1 none */
    public int codecMode;
    /** encoder frame rate */
    public int frameRate;
    /** key frame interval in seconds */
    public int iFrameInterval;
    /** AVC profile (1 Baseline) */
    public int avcProfile;
    /** AVC level (512 Level 3.1) */
    public int avcLevel;
    /** capture sample rate sent by the cloud */
    public int cloudAudioSampleRate;
    /** audio bitrate, kbps */
    public int audioBitrate;
    /** capture orientation, UVideoProfile.ORIENTATION_*: 0 landscape, 1 portrait */
    public int captureOrientation;

    /** target capture frame rate */
    public int videoFPS;
    /** video bitrate, kbps */
    public int videoBitrate;
    /** camera capture size */
    public int videoCaptureWidth;
    public int videoCaptureHeight;
    /** encoded output size */
    public int videoOutputWidth;
    public int videoOutputHeight;
    /** mirror the front camera's output */
    public boolean isFrontCameraOutputNeedFlip;
    /** video buffer queue count */
    public int videoBufferQueueNum;
    /** RTMP send queue capacity */
    public int sendQueueSize;

    /** AAC profile (2 LC) */
    public int audioAacProfile;
    /** AAC sample rate */
    public int audioCodecSampleRate;
    /** capture sample rate */
    public int audioSampleRate;
    /** channel count, 1 or 2 */
    public int audioChannels;
    /** channel mask, AudioFormat.CHANNEL_IN_MONO or CHANNEL_IN_STEREO */
    public int audioChannelConfig;
    /** PCM encoding, AudioFormat.ENCODING_* */
    public int audioFormat;
    /** MediaRecorder.AudioSource */
    public int audioSource;
    /** audio buffer queue count */
    public int audioBufferQueueNum;
    /** samples in 100 ms of audio */
    public int audioBufferSamples;
    /** bytes in 100 ms of audio */
    public int audioBufferBytes;
    /** largest input of the audio encoder, bytes */
    public int audioEncodeBufferSize;
    /** UFilterProfile.RenderingMode */
    public int renderingMode;
    /** the cloud device config has been applied */
    public boolean cloudConfigApplied;

    @Override
    public String toString() {
        return "AVOptions{filterMode=" + filterMode + ", codecMode=" + codecMode + ", resolution=" + resolution + ", cameraIndex=" + cameraIndex
                + ", capture=" + videoCaptureWidth + "x" + videoCaptureHeight
                + ", output=" + videoOutputWidth + "x" + videoOutputHeight + ", isPortrait=" + isPortrait
                + ", videoFPS=" + videoFPS + ", frameRate=" + frameRate + ", bitrate=" + videoBitrate
                + ", iFrameInterval=" + iFrameInterval + ", profile=" + avcProfile + ", level=" + avcLevel + ", colorFormat=" + encoderColorFormat
                + ", previewFormat=" + previewFormat + ", previewBufferSize=" + previewBufferSize + ", fpsRange=" + previewMinFps + "-" + previewMaxFps
                + ", cropRatio=" + cropRatio + ", front=" + frontCameraDirection + ", back=" + backCameraDirection + ", orientation=" + captureOrientation
                + ", frontFlip=" + isFrontCameraOutputNeedFlip + ", audioBitrate=" + audioBitrate
                + ", audioSampleRate=" + audioSampleRate + ", audioCodecSampleRate=" + audioCodecSampleRate
                + ", audioChannels=" + audioChannels + ", audioChannelConfig=" + audioChannelConfig
                + ", audioFormat=" + audioFormat + ", audioSource=" + audioSource + ", aacProfile=" + audioAacProfile
                + ", sendQueueSize=" + sendQueueSize + ", streamUrl=" + streamUrl + "}";
    }
}
