/*
 * Callback for a screenshot bitmap; ScreenShotTask packs a listener and a bitmap into a Runnable,
 * so the call runs later on whatever executes it.
 */
package com.selvalio.ulive;

import android.graphics.Bitmap;

/**
 * 全局桌面截图回调监听器
 */
public interface UScreenShotListener {

    void onScreenShotResult(Bitmap bitmap);

    final class ScreenShotTask implements Runnable {
        private UScreenShotListener listener;
        private Bitmap bitmap;

        public ScreenShotTask(UScreenShotListener listener, Bitmap bitmap) {
            this.listener = listener;
            this.bitmap = bitmap;
        }

        @Override
        public final void run() {
            // A null listener makes run() do nothing; the bitmap is passed on even if it is null.
            if (listener != null) {
                listener.onScreenShotResult(bitmap);
            }
        }
    }

}
