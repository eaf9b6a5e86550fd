package com.selvalio.ulive;

/**
 * the video profile that you can set special configs
 * <p/>
 * <p/>
 * Example:
<pre class="prettyprint">
UVideoProfile videoProfile = new UVideoProfile().resolution(UVideoProfile.Resolution.RATIO_16x9);
videoProfile.captureOrientation(UVideoProfile.ORIENTATION_PORTRAIT)
        .fps(20)
        .bitrate(400)// kbps
</pre>
 */
public class UVideoProfile {

    /**
     * Matches the default codecMode below, which is CODEC_MODE_HARD.
     */
    public static final int CODEC_MODE_SOFT = 0;
    public static final int CODEC_MODE_HARD = 1;

    /**
     * the capture and output resolutions
     */
    public enum Resolution {

        /**
         * <code>RATIO_AUTO</code>Automatically set the capture resolution
         *<br>all sizes are 0
         */
        RATIO_AUTO(0, 0, 0, 0),

        /**
         * <code>RATIO_4x3</code>640 * 480 resolutions
         */
        RATIO_4x3(640, 480, 640, 480),

        /**
         * The 368 output height is a multiple of 16; 640/368 ≈ 1.74, so the output is not exact
         * 16:9.
         */
        RATIO_16x9(1280, 720, 640, 368),//1.77

        /**
         * <code>RATIO_16x9_LOW</code>low resolution
         * 180x320 resolutions, capture resolution is 1280 x 720,
         * the just scale to 180 x 320 to transfer
         */
        RATIO_16x9_LOW(1280, 720, 320, 180),

        /**
         * <code>RATIO_16x9_HIGH</code> supper resolution
         * 1280 x 720 resolutions, capture resolution is 1280 x 720,
         * the just scale to 1280x 720 to transfer
         */
        RATIO_16x9_HIGH(1280, 720, 1280, 720);

        /**
         * The camera capture width and height
         */
        public int captureWidth;
        /**
         * These fields are public and not final, so a write changes the shared constant for every
         * profile that uses it.
         */
        public int captureHeight;

        /**
         * The real output width and height, that means camera raw capture screen
         * scale to what size
         */
        public int outputWidth;
        /**
         * RATIO_AUTO has all four values at 0, which marks the automatic choice rather than a
         * size.
         */
        public int outputHeight;

        /**
         * Arguments are capture width, capture height, output width and output height. For
         * example, RATIO_16x9 captures 1280x720 and outputs 640x360, half of each side.
         */
        private Resolution(final int captureWidth, final int captureHeight, final int outputWidth, final int outputHeight) {
            this.captureWidth = captureWidth;
            this.captureHeight = captureHeight;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
        }

        /**
         * Delivered as an ordinal
         *
         * @param ordinal
         * @return the status of the resolutions
         * @throws IndexOutOfBoundsException
         */
        public static Resolution valueOf(int ordinal) {
            // Overloads Enum.valueOf(String). Ordinals run from RATIO_AUTO = 0 to RATIO_16x9_HIGH
            // = 4, so -1 or 5 throws IndexOutOfBoundsException, and reordering constants changes
            // the mapping.
            if (ordinal >= 0 && ordinal < Resolution.values().length) {
                return Resolution.values()[ordinal];
            }
            throw new IndexOutOfBoundsException("Invalid ordinal");
        }

        /**
         * The description of each capture resolution
         *
         * @return Resolution details
         */
        @Override
        public final String toString() {
            // Spans several lines, and UVideoProfile.toString() embeds it as is.
            return "captureWidth=" + captureWidth + "\n" + "captureHeight=" + captureHeight + "\n"
                    + "outputWidth=" + outputWidth + "\n" + "outputHeight=" + outputHeight;
        }
    }

    /**
     * The capture orientation, only Portrait or Landscape
     */
    public static final int ORIENTATION_LANDSCAPE = 0;
    /**
     * captureOrientation() stores any int; only 0 (landscape) and 1 (portrait) are defined.
     */
    public static final int ORIENTATION_PORTRAIT = 1;

    /**
     * The video bitrate
     */
    public static final int VIDEO_BITRATE_LOW = 200;
    /**
     * Presets only. bitrate() accepts any int, and the default is 400.
     */
    public static final int VIDEO_BITRATE_NORMAL = 400;
    public static final int VIDEO_BITRATE_MEDIUM = 600;
    public static final int VIDEO_BITRATE_HIGH = 800;


    /**
     * Defaults to RATIO_AUTO, whose sizes are all 0.
     */
    private Resolution resolution = Resolution.RATIO_AUTO;

    private int fps = 20;

    private int bitrate = VIDEO_BITRATE_NORMAL;

    private int captureOrientation = ORIENTATION_PORTRAIT;

    /**
     * Default I-frame interval is 2. It is not part of toString().
     */
    private int iframeInterval = 2;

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
     * @return the current using mode.
     */
    public int getCodecMode() {
        return codecMode;
    }

    /**
     * @param fps fps(frame per second),default is 20
     */
    public UVideoProfile fps(int fps) {
        // Stored without a range check; default is 20.
        this.fps = fps;
        return this;
    }

    public int getFps() {
        return fps;
    }

    public UVideoProfile bitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * the video size of camera, see {@link Resolution}
     * <p/>
     * default is {@link Resolution#RATIO_AUTO}
     *
     * @param resolution the video resolution
     */
    public UVideoProfile resolution(Resolution resolution) {
        this.resolution = resolution;
        return this;
    }

    public Resolution getResolution() {
        return resolution;
    }

    /**
     * setting the capture orientation, support portrait and landscape,<br/>
     * the default is portrait screen<br/>
     *
     * @param captureOrientation both support
     *                           <ul>
     *                           <li>{@link #ORIENTATION_PORTRAIT}</li>
     *                           <li>{@link #ORIENTATION_LANDSCAPE}</li>
     *                           </ul>
     */
    public UVideoProfile captureOrientation(int captureOrientation) {
        this.captureOrientation = captureOrientation;
        return this;
    }

    public int getCaptureOrientation() {
        return captureOrientation;
    }

    public UVideoProfile iframeInterval(int iframeInterval) {
        this.iframeInterval = iframeInterval;
        return this;
    }

    public int getIFrameInterval() {
        return iframeInterval;
    }

    @Override
    public String toString() {
        // Leaves out iframeInterval.
        return "VideoProfile{" +
                "resolution=" + resolution +
                ", fps=" + fps +
                ", bitrate=" + bitrate +
                ", captureOrientation=" + captureOrientation +
                ", codecMode=" + codecMode +
                '}';
    }
}
