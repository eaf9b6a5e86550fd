package com.selvalio.ulive;

/**
 * #推流模块
 * 视频相关配置
 */
public class UVideoProfile {

    /**
     * Matches the default codecMode below, which is CODEC_MODE_HARD.
     */
    public static final int CODEC_MODE_SOFT = 0;
    public static final int CODEC_MODE_HARD = 1;

    public static final int ORIENTATION_LANDSCAPE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;

    /**
     * 视频码率
     */
    public static final int VIDEO_BITRATE_LOW = 200;
    public static final int VIDEO_BITRATE_NORMAL = 400;
    public static final int VIDEO_BITRATE_MEDIUM = 600;
    public static final int VIDEO_BITRATE_HIGH = 800;

    /**
     * 采集尺寸和输出尺寸
     */
    public static enum Resolution {
        /**
         * All zeros: this entry carries no fixed capture or output size.
         */
        RATIO_AUTO(0, 0, 0, 0),//自适应
        RATIO_4x3(640, 480, 640, 480),//1.33
        /**
         * The 368 output height is a multiple of 16; 640/368 ≈ 1.74, so the output is not exact
         * 16:9.
         */
        RATIO_16x9(1280, 720, 640, 368),//1.77
        /**
         * The output is a quarter of the capture size on each side (1280/4 = 320, 720/4 = 180).
         */
        RATIO_16x9_LOW(1280, 720, 320, 180),//1.77
        /**
         * Output equals capture size, so no scaling is implied.
         */
        RATIO_16x9_HIGH(1280, 720, 1280, 720);//1.77 长宽比对齐

        public int captureWidth;
        public int captureHeight;
        public int outputWidth;
        public int outputHeight;

        private Resolution(int cWidth, int cHeight, int oWidth, int oHeight) {
            this.captureWidth = cWidth;
            this.captureHeight = cHeight;
            this.outputWidth = oWidth;
            this.outputHeight = oHeight;
        }

        /**
         * 值转换
         *
         * @param enumVal 枚举值
         * @return 转换后的枚举实例
         */
        public static Resolution valueOf(int enumVal) {
            // Maps by declaration order (0 = RATIO_AUTO … 4 = RATIO_16x9_HIGH), so reordering the
            // constants changes what stored ints mean. It throws IndexOutOfBoundsException, not
            // IllegalArgumentException.
            if (enumVal < 0 || enumVal >= Resolution.values().length) {
                throw new IndexOutOfBoundsException("Invalid ordinal");
            }
            return Resolution.values()[enumVal];
        }

        @Override
        public final String toString() {
            // Fields are concatenated with no separators between them.
            return "captureWidth=" + captureWidth +
                    "captureHeight=" + captureHeight +
                    "outputWidth=" + outputWidth +
                    "outputHeight=" + outputHeight;
        }
    }

    /**
     * 默认使用自适应模式
     */
    private Resolution resolution = Resolution.RATIO_AUTO;

    /**
     * 默认帧率20
     */
    private int fps = 20;

    /**
     * 默认码率{@link UVideoProfile#VIDEO_BITRATE_NORMAL}
     */
    private int bitrate = UVideoProfile.VIDEO_BITRATE_NORMAL;

    /**
     * 关键帧间隔，默认值2
     */
    private int iFrameInterval = 2;

    /**
     * 分辨率规则：
     * 如果当前设备处于横向采集的状态下, 比如横屏, 分辨率的设置也应该横向设置.
     */
    private int captureOrientation = ORIENTATION_PORTRAIT;

    /**
     * encoder mode the default is {@link UVideoProfile#CODEC_MODE_HARD}.
     */
    private int codecMode = UVideoProfile.CODEC_MODE_HARD;

    /**
     * set the codec mode.
     *
     * @param codecMode only software or only hardware.
     */
    public UVideoProfile codecMode(int codecMode) {
        // Not validated; any int is stored.
        this.codecMode = codecMode;
        return this;
    }

    /**
     * @param fps 视频帧率
     */
    public UVideoProfile fps(int fps) {
        // Not validated; zero or negative fps is stored as given.
        this.fps = fps;
        return this;
    }

    /**
     * @return the current using mode.
     */
    public int getCodecMode() {
        return codecMode;
    }

    /**
     * @return fps
     */
    public int getFps() {
        return fps;
    }

    /**
     * @param bitrate 码率的配置 , 默认值{@link UVideoProfile#VIDEO_BITRATE_NORMAL}
     */
    public UVideoProfile bitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    /**
     * @return bitrate
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * 分辨率的设置需自行验证
     *
     * @param resolution 视频宽度和高度默认值{@link Resolution#RATIO_AUTO}
     * @see Resolution
     */
    public UVideoProfile resolution(Resolution resolution) {
        // Null is stored as given.
        this.resolution = resolution;
        return this;
    }

    /**
     * @return resolutions
     * @see Resolution
     */
    public Resolution getResolution() {
        return resolution;
    }

    /**
     * @param orientation 视频数据采集的方向（默认竖向）
     * @see UVideoProfile#ORIENTATION_LANDSCAPE
     * @see UVideoProfile#ORIENTATION_PORTRAIT
     */
    public UVideoProfile captureOrientation(int orientation) {
        // Not validated; any int is stored, including values other than the two orientation
        // constants.
        this.captureOrientation = orientation;
        return this;
    }

    /**
     * @return 视频数据采集的方向
     */
    public int getCaptureOrientation() {
        return captureOrientation;
    }

    /**
     * @param iFrameInterval the interval of frame that distinguished with I-frame and P-frame.
     * @see #getIFrameInterval()
     */
    public UVideoProfile iframeInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
        return this;
    }

    /**
     * @return the interval of frame that distinguished with I-frame and P-frame.
     */
    public int getIFrameInterval() {
        return iFrameInterval;
    }

    @Override
    public String toString() {
        return "VideoProfile{" +
                "resolution=" + resolution +
                ", codecMode=" + codecMode +
                ", fps=" + fps +
                ", bitrate=" + bitrate +
                ", captureOrientation=" + captureOrientation +
                '}';
    }
}
