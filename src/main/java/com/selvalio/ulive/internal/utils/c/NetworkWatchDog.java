/*
 * Watches network state and periodically reports streaming statistics to a listener Handler. The
 * constructor registers a connectivity receiver at once. startWatch starts a looper thread and
 * blocks until that thread's WatchDogHandler exists. Only after that do startSpeedWatch and
 * startPublishWatch have any effect, because scheduling does nothing while the handler is null.
 * Speed ticks re-post themselves every 3000 ms and publish ticks every 1000 ms, each sending
 * what=0 with a state code in arg1 and a value in obj. release quits the looper through message 3
 * and unregisters the receiver.
 */
package com.selvalio.ulive.internal.utils.c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UNetworkListener;
import com.selvalio.ulive.internal.IMediaStreamer;

import java.lang.ref.WeakReference;

public final class NetworkWatchDog implements StreamStatusMonitor, Runnable {

    private Context context;
    private WatchDogHandler watchDogHandler;
    private Handler listenerHandler;
    private ConnectivityReceiver receiver;
    private IntentFilter intentFilter;
    private IMediaStreamer streamer;
    /**
     * These flags are checked on every tick, so clearing them stops re-posting even if a message
     * is already queued.
     */
    private boolean speedWatching;
    private boolean publishWatching;
    private long startTime;
    private long publishStartTime;
    private long lastSpeedTime;
    /**
     * Guards looperReady and watchDogHandler between the caller of startWatch and the looper
     * thread, and carries the wait/notify handshake.
     */
    private final Object lock;
    private boolean looperReady;
    /**
     * Set by startWatch and cleared by release, so a second startWatch is refused until release
     * has run.
     */
    private boolean watchRunning;

    public NetworkWatchDog(Context context, Handler listenerHandler, IMediaStreamer streamer) {
        this.lock = new Object();
        this.startTime = 0L;
        this.publishStartTime = 0L;
        this.lastSpeedTime = 0L;

        this.context = context;
        this.listenerHandler = listenerHandler;
        this.receiver = new ConnectivityReceiver();
        this.intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(this.receiver, this.intentFilter);
        this.streamer = streamer;
    }

    @Override
    public final void startSpeedWatch() {
        this.startTime = 0L;
        this.lastSpeedTime = 0L;
        this.speedWatching = true;
        // Delay 0 sends the first speed report immediately; it is dropped when startWatch has not
        // yet created the handler.
        this.scheduleSpeedMessage(0);
    }

    @Override
    public final void stopSpeedWatch() {
        this.speedWatching = false;
        if (this.watchDogHandler != null) {
            this.watchDogHandler.removeMessages(1);
        }

    }

    @Override
    public final void startPublishWatch() {
        this.publishWatching = true;
        this.publishStartTime = 0L;
        this.schedulePublishMessage(0);
    }

    @Override
    public final void stopPublishWatch() {
        this.publishWatching = false;
        if (this.watchDogHandler != null) {
            this.watchDogHandler.removeMessages(2);
        }

    }

    @Override
    public final void startWatch() {
        synchronized (this.lock) {
            if (this.watchRunning) {
                L.w("NetworkWatchDogImpl", "network speed thread running when startWatch requested.");
            } else {
                this.watchRunning = true;
                (new Thread(this, "NetworkWatchDogImpl")).start();

                while (!this.looperReady) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }

            }
        }
    }

    @Override
    public final void stopAll() {
        this.stopSpeedWatch();
        this.stopPublishWatch();
    }

    @Override
    public final void release() {
        // Pending ticks are removed before message 3 is sent, so the looper quits without further
        // reports. The receiver is unregistered whether or not the thread was running, and nulling
        // it keeps a second release from unregistering twice.
        if (this.watchDogHandler != null && this.watchRunning) {
            this.watchRunning = false;
            this.watchDogHandler.removeMessages(1);
            this.watchDogHandler.removeMessages(4);
            this.watchDogHandler.removeMessages(2);
            this.watchDogHandler.removeMessages(3);
            Message message = this.watchDogHandler.obtainMessage(3);
            message.sendToTarget();
        }

        if (this.receiver != null && this.context != null) {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }

    }

    @Override
    public final void run() {
        // The Looper must be prepared on this thread before the Handler is built, since the
        // Handler binds to the current thread's Looper.
        Looper.prepare();
        synchronized (this.lock) {
            this.watchDogHandler = new WatchDogHandler(this);
            this.looperReady = true;
            this.lock.notify();
        }

        // Blocks until message 3 quits the looper; afterwards the handler is cleared so later
        // scheduling calls do nothing.
        Looper.loop();
        synchronized (this.lock) {
            this.looperReady = false;
            L.d("NetworkWatchDogImpl", "network speed watch dog prepared = " + this.looperReady);
            this.watchDogHandler = null;
        }

    }

    private void scheduleSpeedMessage(int delay) {
        Message message = Message.obtain();
        message.what = 1;
        if (this.watchDogHandler != null) {
            this.watchDogHandler.removeMessages(message.what);
            this.watchDogHandler.sendMessageDelayed(message, delay);
        }

    }

    private void schedulePublishMessage(int delay) {
        Message message = Message.obtain();
        message.what = 2;
        if (this.watchDogHandler != null) {
            this.watchDogHandler.removeMessages(message.what);
            this.watchDogHandler.sendMessageDelayed(message, delay);
        }

    }

    private final class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * States are compared against connectedState (1) and disconnectedState (-1). lastState
         * starts at 0, so the first broadcast always takes the final branch. That branch reports
         * DISCONNECT if the first state is disconnected and reports nothing if it is connected.
         */
        private int state;
        private int connectedState;
        private int disconnectedState;
        private int lastState;

        private ConnectivityReceiver() {
            this.state = 0;
            this.connectedState = 1;
            this.disconnectedState = -1;
        }

        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeInfo = cm.getActiveNetworkInfo();
                if (activeInfo != null && activeInfo.isAvailable()) {
                    this.state = this.connectedState;
                } else {
                    this.state = this.disconnectedState;
                }

                // activeInfo is non-null here because the connected state requires it. RECONNECT
                // carries the network type constant in obj, or 0 for other types.
                if (this.state == this.connectedState && this.lastState == this.disconnectedState) {
                    this.lastState = this.state;
                    if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        NetworkWatchDog.this.listenerHandler.obtainMessage(0, UNetworkListener.State.RECONNECT.enum2Int(), 0, ConnectivityManager.TYPE_WIFI).sendToTarget();
                        return;
                    }

                    if (activeInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        NetworkWatchDog.this.listenerHandler.obtainMessage(0, UNetworkListener.State.RECONNECT.enum2Int(), 0, ConnectivityManager.TYPE_ETHERNET).sendToTarget();
                        return;
                    }

                    if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        NetworkWatchDog.this.listenerHandler.obtainMessage(0, UNetworkListener.State.RECONNECT.enum2Int(), 0, ConnectivityManager.TYPE_MOBILE).sendToTarget();
                        return;
                    }

                    NetworkWatchDog.this.listenerHandler.obtainMessage(0, UNetworkListener.State.RECONNECT.enum2Int(), 0, 0).sendToTarget();
                } else if (this.state == this.disconnectedState && this.lastState == this.connectedState) {
                    this.lastState = this.state;
                    NetworkWatchDog.this.listenerHandler.obtainMessage(0, UNetworkListener.State.DISCONNECT.enum2Int(), 0, -1).sendToTarget();
                } else {
                    this.lastState = this.state;
                    if (this.state == this.disconnectedState) {
                        NetworkWatchDog.this.listenerHandler.obtainMessage(0, UNetworkListener.State.DISCONNECT.enum2Int(), 0, -1).sendToTarget();
                    }
                }
            }

        }
    }

    public final class WatchDogHandler extends Handler {

        /**
         * The handler checks this weak reference before acting; if the watchdog has been
         * collected, the message is logged and dropped.
         */
        private WeakReference<NetworkWatchDog> watchDog;

        public WatchDogHandler(NetworkWatchDog networkSpeedWatchDogImpl) {
            this.watchDog = new WeakReference<>(networkSpeedWatchDogImpl);
        }

        public final void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            NetworkWatchDog dog = this.watchDog.get();
            if (dog == null) {
                L.w("NetworkWatchDogImpl", "NetworkSpeedWatchDogHandler handleMessage failed & dog is null");
            } else {
                switch (what) {
                    case 1:
                        if (NetworkWatchDog.this.speedWatching) {
                            int speed = 0;
                            if (NetworkWatchDog.this.streamer != null) {
                                speed = NetworkWatchDog.this.streamer.getAVSpeed();
                            }

                            if (NetworkWatchDog.this.listenerHandler != null) {
                                // A speed of 0 or below is reported as 0.
                                NetworkWatchDog.this.listenerHandler.obtainMessage(0, UNetworkListener.State.NETWORK_SPEED.enum2Int(), 0, speed > 0 ? speed : 0).sendToTarget();
                            }

                            scheduleSpeedMessage(3000);
                        }
                        break;
                    case 2:
                        if (NetworkWatchDog.this.publishWatching) {
                            // The publish clock starts at the first tick rather than at
                            // startPublishWatch, which resets it to 0.
                            if (NetworkWatchDog.this.publishStartTime == 0L) {
                                NetworkWatchDog.this.publishStartTime = System.currentTimeMillis();
                            }

                            // Whole seconds by integer division: 65,400 ms elapsed reports 65.
                            long streamingTime = (System.currentTimeMillis() - NetworkWatchDog.this.publishStartTime) / 1000L;
                            if (NetworkWatchDog.this.listenerHandler != null) {
                                NetworkWatchDog.this.listenerHandler.obtainMessage(0, UNetworkListener.State.PUBLISH_STREAMING_TIME.enum2Int(), 0, streamingTime).sendToTarget();
                            }

                            schedulePublishMessage(1000);
                        }
                        break;
                    case 3:
                        // quitSafely, available from API 18, still runs messages already due; quit
                        // discards everything pending.
                        if (Build.VERSION.SDK_INT >= 18) {
                            Looper.myLooper().quitSafely();
                        } else {
                            Looper.myLooper().quit();
                        }
                        break;
                    default:
                        // Any message code without a case here throws on the watchdog thread.
                        throw new RuntimeException("Unexpected msg what=" + what);
                }
            }

        }
    }
}
