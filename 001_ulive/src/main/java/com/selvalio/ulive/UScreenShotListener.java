package com.selvalio.ulive;

import android.graphics.Bitmap;

public interface UScreenShotListener {
    void onScreenShotResult(Bitmap bitmap);

    /**
     * Wraps a screenshot result as a Runnable. With a null listener, run() does nothing. The
     * bitmap is handed over as received.
     */
    final class ScreenShotTask implements Runnable {
        UScreenShotListener listener;
        Bitmap bitmap;

        public ScreenShotTask(UScreenShotListener listener, Bitmap bitmap) {
            this.listener = listener;
            this.bitmap = bitmap;
        }

        @Override
        public final void run() {
            if (listener != null) {
                listener.onScreenShotResult(bitmap);
            }
        }
    }
}
