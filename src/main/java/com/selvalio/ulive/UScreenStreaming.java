package com.selvalio.ulive;

import com.selvalio.ulive.filter.UAudioCPUFilter;
import com.selvalio.ulive.internal.IMediaStreamer;
import com.selvalio.ulive.internal.screen.ScreenStreamer;

public interface UScreenStreaming extends IMediaStreamer {

    /**
     * 静态工厂方法，用于获取一个{@link UScreenStreaming}对象
     */
    public static class Factory {
        /**
         * Each call returns a new ScreenStreamer.
         */
        public static UScreenStreaming newInstance() {
            return new ScreenStreamer();
        }

        private Factory() {
        }
    }

    /**
     * Log tag for screen streaming.
     */
    final static String TAG = "UScreenStreaming";
    /**
     * 设置音频CPU数据回调
     *
     * @param filter CPU滤镜 {@link UAudioCPUFilter}
     * @see UAudioCPUFilter
     */
    public void setAudioCPUFilter(UAudioCPUFilter filter);

    /**
     * 获取音频CPU滤镜
     *
     * @see UAudioCPUFilter
     * @return arg the filter need be hold.
     */
    public UAudioCPUFilter acquireAudioCPUFilter();

    /**
     * 释放音频CPU滤镜
     *
     * @see UAudioCPUFilter
     */
    public void releaseAudioCPUFilter();
}
