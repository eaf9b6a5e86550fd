package com.selvalio.ulive;

/**
 * Network state callback: the publish speed, the streaming time and the connectivity changes.
 */
public interface UNetworkListener {

    enum State {
        /**
         * extra: Integer, the bytes per second sent to the streaming server
         */
        NETWORK_SPEED,

        /**
         * extra: Long, the seconds since the streaming started
         */
        PUBLISH_STREAMING_TIME,

        /**
         * extra: Integer -1, the network is lost
         */
        DISCONNECT,

        /**
         * extra: Integer, the type of the network that came back (ConnectivityManager.TYPE_*)
         */
        RECONNECT;

        public static State int2Enum(int value) {
            return State.values()[value];
        }

        public final int enum2Int() {
            return this.ordinal();
        }
    }

    void onNetworkStateChanged(State state, Object extra);
}
