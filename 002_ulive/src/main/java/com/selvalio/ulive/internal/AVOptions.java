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
    public UVideoProfile.Resolution e;
    /** requested camera index, -1 for any */
    public int f;
    /** preview colour format code, 1 NV21 */
    public int g;
    /** preview buffer size in bytes */
    public int h;
    /** filter mode, UFilterProfile.FilterMode: 0 CPU, 1 GPU */
    public int filterMode;
    /** filter state flag */
    public int filterState;
    /** front camera direction flags (UCameraProfile.DirectionMode bits) */
    public int k;
    /** back camera direction flags (UCameraProfile.DirectionMode bits) */
    public int l;
    /** preview fps range maximum, x1000 */
    public int m;
    /** preview fps range minimum, x1000 */
    public int n;
    /** preview crop ratio */
    public float o;
    /** the capture is portrait */
    public boolean isPortrait;
    /** encoder input layout: 2 NV12, 4 I420 */
    public int q;
    /** video codec mode, UVideoProfile.CODEC_MODE_*: 0 soft (x264), 1 hard (MediaCodec), -1 none */
    public int r;
    /** encoder frame rate */
    public int s;
    /** key frame interval in seconds */
    public int t;
    /** AVC profile (1 Baseline) */
    public int u;
    /** AVC level (512 Level 3.1) */
    public int v;
    /** capture sample rate sent by the cloud */
    public int x;
    /** audio bitrate, kbps */
    public int E;
    /** capture orientation, UVideoProfile.ORIENTATION_*: 0 landscape, 1 portrait */
    public int G;

    /** target capture frame rate */
    public int videoFPS;
    /** video bitrate, kbps */
    public int mediacdoecAVCBitRate;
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
        return "AVOptions{filterMode=" + filterMode + ", codecMode=" + r + ", resolution=" + e + ", cameraIndex=" + f
                + ", capture=" + videoCaptureWidth + "x" + videoCaptureHeight
                + ", output=" + videoOutputWidth + "x" + videoOutputHeight + ", isPortrait=" + isPortrait
                + ", videoFPS=" + videoFPS + ", frameRate=" + s + ", bitrate=" + mediacdoecAVCBitRate
                + ", iFrameInterval=" + t + ", profile=" + u + ", level=" + v + ", colorFormat=" + q
                + ", previewFormat=" + g + ", previewBufferSize=" + h + ", fpsRange=" + n + "-" + m
                + ", cropRatio=" + o + ", front=" + k + ", back=" + l + ", orientation=" + G
                + ", frontFlip=" + isFrontCameraOutputNeedFlip + ", audioBitrate=" + E
                + ", audioSampleRate=" + audioSampleRate + ", audioCodecSampleRate=" + audioCodecSampleRate
                + ", audioChannels=" + audioChannels + ", audioChannelConfig=" + audioChannelConfig
                + ", audioFormat=" + audioFormat + ", audioSource=" + audioSource + ", aacProfile=" + audioAacProfile
                + ", sendQueueSize=" + sendQueueSize + ", streamUrl=" + streamUrl + "}";
    }
}
