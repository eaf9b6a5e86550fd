/*
 * Counts frames and, once more than a second has passed since the last update, turns the count
 * into an average rate; getFps reports 0 when updates have stopped.
 */
package com.selvalio.ulive.core;

/**
 * 帧率计算：数据每累积1000MS 算 时间内的平均fps
 */
public final class FrameRateCounter {
    public int count = 0;
    public float fps = 0;
    public long lastTimeMs = 0;

    public final void onFrame() {
        long curTimeMs = System.currentTimeMillis();
        if (0 == lastTimeMs) {
            lastTimeMs = curTimeMs;
        }

        if (curTimeMs - lastTimeMs > 1000) {
            // 30 frames counted over 1500 ms give 30 / 1500 * 1000 = 20 fps; the current frame is
            // then counted into the new window.
            fps = (float) count / (curTimeMs - lastTimeMs) * 1000;
            lastTimeMs = curTimeMs;
            count = 0;
        }
        count++;
    }

    //这个是主动GET的时候判定帧率是否低于 2S ，低于2S的话就 FPS==0
    public final float getFps() {
        // Also 0 before the first frame, since lastTimeMs is still 0 then.
        if (System.currentTimeMillis() - lastTimeMs > 2000) {
            return 0;
        } else {
            return fps;
        }
    }

}
