/*
 * Watches the network during a streaming session and reports to a caller-supplied Handler: the
 * device-wide traffic rate every 2 seconds, the seconds since publishing began every second, and
 * connect or disconnect changes from connectivity broadcasts. The timers run on a private Looper
 * thread that startWatch creates and waits for, so startWatch must come before the start calls;
 * otherwise their first message is dropped because handler is still null. Reports go to the
 * callback as what 0, arg1 the UNetworkListener state, arg2 0 and obj the value. release ends the
 * thread through MSG_EXIT and unregisters the receiver that the constructor registers.
 */
package com.selvalio.ulive.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selvalio.ulive.UNetworkListener;
import com.selvalio.ulive.core.Logger;

import java.lang.ref.WeakReference;

public final class NetworkSpeedWatchDog implements NetworkWatchable, Runnable {
    /**
     * Always 0; it serves both as the zero delay of the first timer message and as arg2 of every
     * callback message.
     */
    private final int reserved = 0;
    private Handler callbackHandler;
    private WatchDogHandler handler;
    private Context context;
    private ConnectivityReceiver receiver;
    private IntentFilter intentFilter;
    private boolean speedReportEnabled;
    private boolean publishTimeEnabled;
    /**
     * 0 means the publish clock has not started; the first MSG_PUBLISH sets it.
     */
    private long publishStartTimeMs = 0;
    private long lastTxBytes = 0;
    private long lastRxBytes = 0;

    private final Object lock = new Object();
    /**
     * The worker sets ready once handler exists; lock guards this handoff between startWatch and
     * run.
     */
    private boolean ready;
    private boolean running;

    public NetworkSpeedWatchDog(Context context, Handler handler) {
        this.context = context;
        this.callbackHandler = handler;
        this.receiver = new ConnectivityReceiver();
        this.intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public final void startSpeedReport() {
        // The counters are snapshotted first so the first sample covers only traffic from this
        // point on.
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastTxBytes = TrafficStats.getTotalTxBytes();
        speedReportEnabled = true;
        sendSpeedMessage(reserved);
    }

    @Override
    public final void stopSpeedReport() {
        speedReportEnabled = false;
        if (handler != null) {
            handler.removeMessages(WatchDogHandler.MSG_SPEED);
        }
    }

    @Override
    public final void startPublishTimer() {
        publishTimeEnabled = true;
        publishStartTimeMs = 0;
        sendPublishMessage(reserved);
    }

    @Override
    public final void stopPublishTimer() {
        publishTimeEnabled = false;
        if (handler != null) {
            handler.removeMessages(WatchDogHandler.MSG_PUBLISH);
        }
    }

    @Override
    public final void startWatch() {
        synchronized (lock) {
            // A second call while the thread is running only logs, so only one Looper thread
            // exists at a time.
            if (running) {
                Logger.warn("ContentValues", "NetworkSpeedWatchDog thread running when startWatch requested");
                return;
            }
            running = true;
            Thread worker = new Thread(this, "NetworkSpeedWatchDog");
            worker.start();
            // Blocks until run has created the handler, so start calls made right afterwards find
            // it non-null. An interrupt is ignored, and waiting continues.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ignore) {
                }
            }
        }

    }

    @Override
    public final void stopReporting() {
        stopSpeedReport();
        stopPublishTimer();
    }

    @Override
    public final void release() {
        // Pending timer messages are dropped before MSG_EXIT is queued, so the exit is the next
        // thing the thread handles.
        if (handler != null && running) {
            running = false;
            // Remove ongoing message
            handler.removeMessages(WatchDogHandler.MSG_SPEED);
            handler.removeMessages(WatchDogHandler.MSG_NETOWRK);
            handler.removeMessages(WatchDogHandler.MSG_PUBLISH);
            handler.removeMessages(WatchDogHandler.MSG_EXIT);
            handler.obtainMessage(WatchDogHandler.MSG_EXIT).sendToTarget();
        }
        if (receiver != null && context != null) {
            context.unregisterReceiver(receiver);
            // Nulled so that a second release does not unregister the same receiver again, which
            // the platform rejects with an exception.
            this.receiver = null;
        }
    }

    @Override
    public final void run() {
        Looper.prepare();
        synchronized (lock) {
            handler = new WatchDogHandler(this);
            ready = true;
            lock.notify();
        }
        // Blocks until MSG_EXIT quits the loop; afterwards handler is cleared so later sends are
        // skipped.
        Looper.loop();
        synchronized (lock) {
            ready = false;
            Logger.debug("UEasyStreaming", "lifecycle->network->watchdog->ready ? " + ready);
            handler = null;
        }
    }

    private void sendSpeedMessage(int delay) {
        Message msg = Message.obtain();
        msg.what = WatchDogHandler.MSG_SPEED;
        if (handler != null) {
            // Removing any pending message of the same kind keeps at most one timer chain per
            // kind, so repeated start calls do not double the report rate.
            handler.removeMessages(msg.what);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    private void sendPublishMessage(int delay) {
        Message msg = Message.obtain();
        msg.what = WatchDogHandler.MSG_PUBLISH;
        if (handler != null) {
            handler.removeMessages(msg.what);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    public final class WatchDogHandler extends Handler {
        public final static int MSG_SPEED = 0x01;
        public final static int MSG_NETOWRK = 0x04;
        public final static int MSG_PUBLISH = 0x02;
        public final static int MSG_EXIT = 0x03;
        private WeakReference<NetworkSpeedWatchDog> dogRef;

        public WatchDogHandler(NetworkSpeedWatchDog ref) {
            this.dogRef = new WeakReference<>(ref);
        }

        @Override
        public final void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            NetworkSpeedWatchDog dog = dogRef.get();
            if (dog == null) {
                Logger.warn("UEasyStreaming", "NetworkSpeedWatchDogHandler.handleMessage: dog is null");
                return;
            }
            switch (what) {
                case MSG_SPEED:
                    if (speedReportEnabled) {
                        long txBytes = TrafficStats.getTotalTxBytes() - lastTxBytes;
                        long rxBytes = TrafficStats.getTotalRxBytes() - lastRxBytes;
                        lastTxBytes = TrafficStats.getTotalTxBytes();
                        lastRxBytes = TrafficStats.getTotalRxBytes();
                        // Sent plus received bytes over the 2-second interval, halved into a
                        // per-second rate: 300000 sent and 100000 received give 200000. A negative
                        // result is reported as 0.
                        int speed = (int) ((txBytes + rxBytes) / 2);
                        if (callbackHandler != null) {
                            callbackHandler.obtainMessage(0, UNetworkListener.State.NETWORK_SPEED.enum2Int(), reserved, speed > 0 ? speed : 0).sendToTarget();
                        }
                        sendSpeedMessage(2 * 1000);
                    }
                    break;
                case MSG_PUBLISH:
                    if (publishTimeEnabled) {
                        if (publishStartTimeMs == 0) {
                            publishStartTimeMs = System.currentTimeMillis();
                        }
                        // Whole seconds elapsed, so 2500 ms gives 2.
                        long time = System.currentTimeMillis() - publishStartTimeMs;
                        time = time / 1000;
                        if (callbackHandler != null) {
                            callbackHandler.obtainMessage(0,
                                    UNetworkListener.State.PUBLISH_STREAMING_TIME.enum2Int(), reserved, time).sendToTarget();
                        }
                        // The next tick is queued only while the flag is set, so clearing it ends
                        // the chain.
                        sendPublishMessage(1000);
                    }
                    break;
                case MSG_EXIT:
                    // quitSafely, available from API 18, still delivers messages already due; quit
                    // drops everything pending.
                    if (Build.VERSION.SDK_INT >= 18) {
                        Looper.myLooper().quitSafely();
                    } else {
                        Looper.myLooper().quit();
                    }
                    break;
                default:
                    // Codes without a case, MSG_NETOWRK among them, reach here and throw on the
                    // watchdog thread.
                    throw new RuntimeException("Unexpected msg what=" + what);
            }
        }
    }

    private final class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * lastState starts at 0, which matches neither state, so the first broadcast falls into
         * the final branch: it sends DISCONNECT if offline and nothing if online.
         */
        private int lastState;
        private int networkState = 0;
        private int connectedState = 1;
        private int disconnectedState = -1;

        private ConnectivityReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    networkState = connectedState;
                } else {
                    networkState = disconnectedState;
                }

                if (networkState == connectedState && lastState == disconnectedState) {
                    lastState = networkState;
                    // On a change from offline to online, obj carries the platform's type constant
                    // for Wi-Fi, Ethernet and mobile, and 0 for any other type.
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        //wifi
                        callbackHandler.obtainMessage(0, UNetworkListener.State.RECONNECT.enum2Int(), reserved, activeNetInfo.getType()).sendToTarget();
                    } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        //ethernet
                        callbackHandler.obtainMessage(0, UNetworkListener.State.RECONNECT.enum2Int(), reserved, activeNetInfo.getType()).sendToTarget();
                    } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        //mobile
                        callbackHandler.obtainMessage(0, UNetworkListener.State.RECONNECT.enum2Int(), reserved, activeNetInfo.getType()).sendToTarget();
                    } else {
                        callbackHandler.obtainMessage(0, UNetworkListener.State.RECONNECT.enum2Int(), reserved, 0).sendToTarget();
                    }
                } else if (networkState == disconnectedState && lastState == connectedState) {
                    lastState = networkState;
                    // A change from online to offline reports DISCONNECT with obj -1.
                    callbackHandler.obtainMessage(0, UNetworkListener.State.DISCONNECT.enum2Int(), reserved, -1).sendToTarget();
                } else {
                    lastState = networkState;
                    // Repeated offline broadcasts each report DISCONNECT again; repeated online
                    // ones report nothing.
                    if (lastState == disconnectedState) {
                        callbackHandler.obtainMessage(0, UNetworkListener.State.DISCONNECT.enum2Int(), reserved, -1).sendToTarget();
                    }
                }
            }
        }
    }
}
