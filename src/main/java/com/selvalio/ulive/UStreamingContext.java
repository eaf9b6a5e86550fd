package com.selvalio.ulive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selvalio.ucommon.xlog.LoggerManager;
import com.selvalio.ulive.core.CacheConfig;
import com.selvalio.ulive.core.Logger;
import com.selvalio.ulive.common.Utils;
import com.selvalio.ulive.internal.utils.c.MobileConfigManager;

import java.io.File;

/**
 * Streaming context, call the first streaming in {@link android.app.Application}
 * <p/>
 * Example:<br>
 * UStreamingContext.init(this, "YOUR_SECRET_KEY");
 */
public class UStreamingContext {

	public static final String TAG = "UStreamingContext";

	/**
	 * The context for streaming, using to the store mobile device info
	 */
	public static Context APP_CONTEXT;

	/**
	 * The secret key of the user
	 */
	public static String SECRET_KEY;

	/**
	 * Initialize the streaming context, call to the first, and then execute
	 * the asyncTask that syncs the mobile configuration, with a default
	 * expiration time of 24h.
	 *
	 * @param appContext The app context
	 * @param secretKey  The secret key for user
	 */
	public static void init(Context appContext, String secretKey) {
		// Must run before syncMobileConfig(), which reads appContext both for the network check
		// and inside the task.
		UStreamingContext.APP_CONTEXT = appContext;
		UStreamingContext.SECRET_KEY = secretKey;
		LoggerManager.open(UStreamingContext.APP_CONTEXT, "", "");

		CacheConfig.cacheRootDir = appContext.getCacheDir().getAbsolutePath();
		// The SDK cache lives under the app cache dir, e.g. <cacheRootDir>/UCloud/ULive/Cache.
		CacheConfig.sdkCacheDir = CacheConfig.cacheRootDir + "/UCloud"
				+ "/ULive" + "/Cache";

		File sdCacheDir = new File(CacheConfig.sdkCacheDir);
		if (!sdCacheDir.exists()) {
			sdCacheDir.mkdirs();
		}

		// Failures here are only logged, so init always goes on to the config sync.
		try {
			File errorFile = new File(Utils.getSdCardPath() + "/ucloud");
			File errorCreateFile = new File(Utils.getSdCardPath() + "/UCloud");
			if (errorFile.exists()) {
				errorFile.delete();
			}

			if (errorCreateFile.exists()) {
				errorCreateFile.delete();
			}
		} catch (Exception e) {
			Logger.debug("Constants", e.toString());
		}

		Logger.setLevel(24);
		Logger.debug("Constants",
				"lifecycle->Constants->SDK_CACHE_DIR = " + CacheConfig.sdkCacheDir);


		// sync the mobile configration
		long expiration = 24 * 60 * 60;
		// Expiration is in seconds: 24 * 60 * 60 = 86400. The task multiplies it by 1000 for
		// milliseconds.
		syncMobileConfig(expiration);
	}

	/**
	 * sync the mobile configration
	 *
	 * @param expiration  by second, set the sync worker expired or not, default is 24 * 60 * 60 second
	 * @param forceUpdate if update the old content parameters
	 */
	public static void syncMobileConfig(long expiration, boolean forceUpdate) {
		boolean connected = Utils
				.isNetworkConnected(UStreamingContext.APP_CONTEXT);
		// Without a network nothing is scheduled. A cached config stays in place even if expired.
		if (connected) {
			SyncConfigTask task = new SyncConfigTask();
			Object[] params = new Object[]{expiration, forceUpdate};
			// AsyncTask.execute must be called on the main thread.
			task.execute(params);
		} else {
			Logger.error(TAG,
					"lifecycle->cloud adapter: network is disconnected.");
		}
	}

	/**
	 * sync the mobile configration
	 *
	 * @param expiration, by second, set the sync worker expired or not, default is 24 * 60 * 60 second
	 */
	public static void syncMobileConfig(long expiration) {
		syncMobileConfig(expiration, false);
	}

	/**
	 * Container class, asynchronous configuration synchronization
	 */
	private static final class SyncConfigTask extends AsyncTask<Object, Void, Void> {

		/**
		 * @param params Expiration, expiration time
		 * @return always null
		 */
		protected final Void doInBackground(Object... params) {
			try {
				MobileConfigManager manager = MobileConfigManager.getInstance();

				// params[0] is the boxed Long from syncMobileConfig, so 86400 s becomes 86,400,000
				// ms. A different boxed type would throw ClassCastException, which the catch below
				// only logs.
				long localExpiration = (long) params[0] * 1000;
				boolean forceUpdate = (boolean) params[1];

				SharedPreferences preferences = UStreamingContext.APP_CONTEXT
						.getSharedPreferences("ucloud_device_adapter", Context.MODE_PRIVATE);
				// A missing "time" reads as 0, so the first run counts as expired unless the
				// expiration reaches past the current time.
				boolean expired = System.currentTimeMillis() >= preferences.getLong("time", 0L) + localExpiration;
				// drop the cached config when it is expired or an update is forced
				if (forceUpdate || expired) {
					// Clearing removes "content", "time" and "expires" together, so the
					// empty-content check below triggers a fresh fetch.
					preferences.edit().clear().commit();
				}
				String cachedContent = preferences.getString("content", "");
				if (TextUtils.isEmpty(cachedContent)) {
					String content = manager.requestMobileConfig();
					if (!TextUtils.isEmpty(content)) {
						// Stores the fetch time so the next expiry check counts from now. An empty
						// fetch stores nothing, so the next call fetches again.
						preferences.edit().putString("content", content).putLong("time", System.currentTimeMillis())
								.putLong("expires", localExpiration).commit();
						Logger.debug(UEasyStreaming.TAG,
								"lifecycle->sync cloud adapter form server successed." + content);
					} else {
						Logger.debug(UEasyStreaming.TAG, "lifecycle->cloud adapter: sync cloud adapter failed");
					}
				} else {
					Logger.debug(UEasyStreaming.TAG,
							"lifecycle->cloud adapter: sync cloud adapter from cache successed:" + cachedContent);
				}
			} catch (Exception e) {
				// Any failure, including a cast or fetch error, is only logged; the task always
				// returns null.
				Logger.debug(TAG,
						"lifecycle->cloud adapter failed.");
			}
			return null;
		}
	}
}
