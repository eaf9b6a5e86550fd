/*
 * Holds every audio, video, capture and publishing setting as public mutable fields that the
 * streaming pipeline fills and reads. EasyStreamer.prepare copies profile values into one
 * instance, derives the audio sizes, and passes it through the adapter and check helpers. It then
 * hands the resulting object to the video client, audio client and publisher, so all of them read
 * the same instance. Encoder-related integers start at -1 to mark them as not yet chosen, and
 * toString renders every field for the lifecycle logs.
 */
package com.selvalio.ulive.core;

public final class AVOptions {
    /**
     * Set to true only at the end of a successful EasyStreamer.prepare; the constructor starts it
     * false.
     */
    public boolean done;
    public String rtmpAddr;
    public String tcurlAddress;
    public int videoCaptureOrientation;
    /**
     * EasyStreamer.prepare sets this to 150 before the adapter step.
     */
    public int senderQueueLength;
    public boolean printDetailMsg;
    public int renderingMode;
    public int frontCameraDirectionMode;
    public int backCameraDirectionMode;
    public int filterMode;
    public boolean isFrontCameraNeedFlip;
    public int videoCaptureWidth; // 采集摄像相机的原始分辨率 width
    public int videoCaptureHeight; // 采集摄像相机的原始分辨率 height
    public int videoOutputWidth; // 用于视频编码的宽
    public int videoOutputHeight; // 用于视频编码的高
    public boolean isPortrait;
    public float cropRatio;//渲染时候的crop的比率，width*cropRatio, width
    public int videoFPS;
    public int previewColorFormat; // Preview或者Camera 采集的颜色格式
    public int previewBufferSize; // 摄像头回调过来的 视频的buffer size
    public int mediacodecAVCColorFormat; // mediacodec encoder 的视频颜色格式
    public int mediacodecAVCBitRate; // 编码video的码率
    /**
     * prepare raises any profile value below 2 to 2, so a prepared instance holds at least 2 here;
     * audioBufferQueueNum follows the same rule.
     */
    public int videoBufferQueueNum; // 视频外置队列长度 控制视频数据缓冲区多大   2
    public int audioBufferQueueNum; // 音频外置队列长度 控制音频数据缓冲区多大  2
    public int audioRecoderFormat;
    public int audioRecoderSampleRate; // 音频采集的sample rate
    public int audioRecoderChannelConfig; // mono 单声道， stereo 立体声
    /**
     * Also used as the AudioRecord position notification period; at 44100 Hz prepare stores 4410.
     */
    public int audioRecoderSliceSize; // audioRecoderSampleRate / 10
    public int audioRecoderSource;
    /**
     * prepare sets it to twice the slice size (8820 for a slice of 4410) and copies it into
     * mediacodecAACMaxInputSize; AudioClient asks for this many bytes per AudioRecord.read.
     */
    public int audioRecoderBufferSize; // 采集数据的buffer size
    public int previewMaxFps;
    public int previewMinFps;
    public int mediacodecAVCFrameRate;
    public int mediacodecAVCIFrameInterval;
    public int mediacodecAVCProfile;
    public int mediacodecAVCLevel;
    public int mediacodecAACProfile;
    public int mediacodecAACSampleRate;
    public int mediacodecAACChannelCount;
    public int mediacodecAACBitRate;
    public int mediacodecAACMaxInputSize;

    /**
     * -1 marks an unset encoder or queue value. Every field not assigned here keeps the Java
     * default, so addresses start null, sizes, orientations and modes start 0, and isPortrait
     * starts false.
     */
    public AVOptions() {
        this.done = false;
        isFrontCameraNeedFlip = false;
        printDetailMsg = false;
        filterMode = -1;
        videoOutputWidth = -1;
        videoOutputHeight = -1;
        videoFPS = -1;
        previewColorFormat = -1;
        mediacodecAVCColorFormat = -1;
        mediacodecAVCBitRate = -1;
        videoBufferQueueNum = -1;
        audioBufferQueueNum = -1;
        mediacodecAVCFrameRate = -1;
        mediacodecAVCIFrameInterval = -1;
        mediacodecAVCProfile = -1;
        mediacodecAVCLevel = -1;
        mediacodecAACProfile = -1;
        mediacodecAACSampleRate = -1;
        mediacodecAACChannelCount = -1;
        mediacodecAACBitRate = -1;
        mediacodecAACMaxInputSize = -1;
    }

    /**
     * Writes through Logger.error, so the dump appears at any log level of 16 or higher, including
     * the default 24, unlike the debug-level dumps in EasyStreamer.prepare.
     */
    public final void logState() {
        Logger.error("UEasyStreaming", toString());
    }


    @Override
    public String toString() {
        // Includes rtmpAddr and tcurlAddress in full, so every log line built from it carries the
        // publish addresses.
        return "AVOptions{" +
                "done=" + done +
                ", printDetailMsg=" + printDetailMsg +
                ", filterMode=" + filterMode +
                ", renderingMode=" + renderingMode +
                ", rtmpAddr='" + rtmpAddr + '\'' +
                ", tcurlAddress='" + tcurlAddress + '\'' +
                ", frontCameraDirectionMode=" + frontCameraDirectionMode +
                ", backCameraDirectionMode=" + backCameraDirectionMode +
                ", isFrontCameraNeedFlip=" + isFrontCameraNeedFlip +
                ", isPortrait=" + isPortrait +
                ", videoCaptureWidth=" + videoCaptureWidth +
                ", videoCaptureHeight=" + videoCaptureHeight +
                ", videoOutputWidth=" + videoOutputWidth +
                ", videoOutputHeight=" + videoOutputHeight +
                ", videoFPS=" + videoFPS +
                ", cropRatio=" + cropRatio +
                ", previewColorFormat=" + previewColorFormat +
                ", previewBufferSize=" + previewBufferSize +
                ", mediacodecAVCColorFormat=" + mediacodecAVCColorFormat +
                ", mediacdoecAVCBitRate=" + mediacodecAVCBitRate +
                ", videoBufferQueueNum=" + videoBufferQueueNum +
                ", audioBufferQueueNum=" + audioBufferQueueNum +
                ", audioRecoderFormat=" + audioRecoderFormat +
                ", audioRecoderSampleRate=" + audioRecoderSampleRate +
                ", audioRecoderChannelConfig=" + audioRecoderChannelConfig +
                ", audioRecoderSliceSize=" + audioRecoderSliceSize +
                ", audioRecoderSource=" + audioRecoderSource +
                ", audioRecoderBufferSize=" + audioRecoderBufferSize +
                ", previewMaxFps=" + previewMaxFps +
                ", previewMinFps=" + previewMinFps +
                ", mediacodecAVCFrameRate=" + mediacodecAVCFrameRate +
                ", mediacodecAVCIFrameInterval=" + mediacodecAVCIFrameInterval +
                ", mediacodecAVCProfile=" + mediacodecAVCProfile +
                ", mediacodecAVClevel=" + mediacodecAVCLevel +
                ", mediacodecAACProfile=" + mediacodecAACProfile +
                ", mediacodecAACSampleRate=" + mediacodecAACSampleRate +
                ", mediacodecAACChannelCount=" + mediacodecAACChannelCount +
                ", mediacodecAACBitRate=" + mediacodecAACBitRate +
                ", mediacodecAACMaxInputSize=" + mediacodecAACMaxInputSize +
                ", videoCaputreOrientation=" + videoCaptureOrientation +
                ", senderQueueLength=" + senderQueueLength +
                '}';
    }
}
