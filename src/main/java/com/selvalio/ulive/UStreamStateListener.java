package com.selvalio.ulive;

/**
 * Flow status callback, the state will change, callback can notify developers for future interaction
 * not all state call back on the primary thread, please check the state on the work threads
 */
public interface UStreamStateListener {

	/**
	 * Constants are shared singletons. details() changes the text for every holder and returns the
	 * same constant for chaining.
	 */
	enum State {
		/**
		 * The preparing, first needs to get the streaming address of signature
		 * <ul>
		 * <li>error: NETWORK DISCONNECTED</li>
		 * <li>error: INVALID_STREAMING_URL</li>
		 * <li>error: SIGNATRUE_FAILED</li>
		 * </ul>
		 * <p/>
		 */
		PREPARING,

		/**
		 * The prepared, after the audio and video are initialized, you can start streaming
		 * <ul>
		 * <li>error: VIDEO_PREPARED_FAILED</li>
		 * <li>error: AUDIO_PREPARED_FAILED</li>
		 * </ul>
		 * <p/>
		 */
		PREPARED,

		/**
		 * The connecting to CDN streaming server, attention: not is streaming to it
		 * <p/>
		 */
		CONNECTING,

		/**
		 * The streaming, connecting is ok ,and begin to transfer to CDN streaming server
		 * <p/>
		 */
		CONNECTED,


		/**
		 * The begin to streaming
		 * <ul>
		 * <li>error: IOERROR</li>
		 * </ul>
		 * <p/>
		 */
		START,
		/**
		 * The streaming stoped
		 * <ul>
		 * <li>error: UNKNOWN</li>
		 * </ul>
		 * <p/>
		 */
		STOP,
		/**
		 * network low speed
		 */
		NETWORK_BLOCK;


		private String detailText;

		/**
		 * Store enumeration detailed the log message
		 *
		 * @return an enumerated
		 */
		public final State details(String detailText) {
			this.detailText = detailText;
			return this;
		}

		/**
		 * Converting an integer into an enum
		 *
		 * @return The enumeration
		 */
		public static State int2Enum(int value) {
			// Inverse of enum2Int() by ordinal, so inserting or reordering constants changes the
			// integer mapping. Values outside 0..6 throw ArrayIndexOutOfBoundsException.
			return State.values()[value];
		}

		/**
		 * Enum converted to an integer
		 *
		 * @return the integer value
		 */
		public final int enum2Int() {
			// Ordinals run from PREPARING = 0 to NETWORK_BLOCK = 6.
			return this.ordinal();
		}

		/**
		 * @return Reason details
		 */
		@Override
		public final String toString() {
			// Returns only the detail text, which is null until details() has been called.
			return detailText;
		}

	}

	/**
	 * Error code enumeration
	 */
	enum Error {
		/**
		 * The streaming address is invalid, the prefix is not the correct streaming address:
		 * <ul>
		 * <li>rtmp</li>
		 * <li></li>
		 * </ul>
		 * <p/>
		 */
		INVALID_STREAMING_URL,
		/**
		 * It failed to get streaming CDN streaming server address, waiting for re-connected again? or exit app?
		 * <p/>
		 */
		SIGNATRUE_FAILED,

		/**
		 * Audio preparation failed, waiting for re-connected again? or exit app?
		 * <p/>
		 */
		AUDIO_PREPARE_FAILED,

		/**
		 * Video preparation failed, the same as above
		 * <p/>
		 */
		VIDEO_PREPARE_FAILED,

		/**
		 * IO error, the socket exception, waiting for re-connected again? or exit app?
		 * <p/>
		 */
		IOERROR,

		/**
		 * Error: Unknown
		 * <p/>
		 */
		UNKNOWN;

		private String detailText;

		/**
		 * Store enumeration detailed the log message
		 *
		 * @return an enumerated
		 */
		public final Error details(String detailText) {
			this.detailText = detailText;
			return this;
		}

		/**
		 * Converting an integer into an enum
		 *
		 * @return The enum
		 */
		public static Error int2Enum(int value) {
			// Ordinals run from INVALID_STREAMING_URL = 0 to UNKNOWN = 5, so IOERROR is 4. Values
			// outside that range throw ArrayIndexOutOfBoundsException.
			return Error.values()[value];
		}

		/**
		 * Enum converted to an integer
		 *
		 * @return the integer value
		 */
		public final int enum2Int() {
			return this.ordinal();
		}

		/**
		 * @return Reason details
		 */
		@Override
		public final String toString() {
			// Returns only the detail text, which is null until details() has been called.
			return detailText;
		}
	}

	/**
	 * the streaming state, the match error enum{@link State}
	 *
	 * @param state
	 */
	void onStateChanged(final State state, final Object extra);

	/**
	 * the callback error error enum{@link Error}
	 * <p/>
	 * Audio and video related (AUDIO_PREPARE_FAILED VIDEO_PREPARE_FAILED), may try to restart, or re-open the software
	 * <p/>
	 * Socket related (IOERROR) you can consider whether to re-try.
	 * <p/>
	 * Unknown (UNKNOWN) log collection
	 *
	 * @param error
	 */
	void onStreamError(final Error error, final Object extra);
}
