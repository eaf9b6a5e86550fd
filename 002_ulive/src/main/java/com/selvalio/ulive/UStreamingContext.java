package com.selvalio.ulive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.xlog.L;
import com.selvalio.ucommon.xlog.LoggerManager;
import com.selvalio.ulive.internal.utils.c.MobileConfigManager;

/**
 * #推流模块
 * 提供初始化SDK入口
 * @sample
 * <pre>
 *  UStreamingContext.init(appContext, secretKey)
 * </pre>
 */
public final class UStreamingContext {

    /**
     * Set by init(). syncMobileConfig and its background task read it, so init must run first.
     */
    public static Context APP_CONTEXT;

    public static String SECRET_KEY;

    private UStreamingContext() {
    }

    /**
     * 初始化SDK入口
     *
     * @param appContext app全局唯一的Application级别上下文
     * @param secretkey SDK密钥
     */
    public static void init(Context appContext, String secretkey) {
        UStreamingContext.APP_CONTEXT = appContext;
        UStreamingContext.SECRET_KEY = secretkey;
        LoggerManager.open(UStreamingContext.APP_CONTEXT, "", "");
        // 60 * 60 * 24 = 86400 seconds, so the cached config expires after one day. The long cast
        // keeps the multiplication in long.
        syncMobileConfig((long) 60 * 60 * 24);
    }

    @SuppressLint("StaticFieldLeak")
    public static void syncMobileConfig(final long cacheExpires, boolean forceSync) {

        // When offline, no task is started, and the cached config stays as it is.
        if (!Utils.isNetworkConnected(UStreamingContext.APP_CONTEXT)) {
            L.w("UStreamingContext", "fetch mobile config from cloud failed & network disconnected");
            return;
        }

        // Arguments arrive boxed as Long then Boolean, in the order doInBackground casts them.
        new SyncConfigTask().execute(cacheExpires, forceSync);
    }

    public static void syncMobileConfig(long cacheExpires) {
        syncMobileConfig(cacheExpires, false);
    }

    private final static class SyncConfigTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                MobileConfigManager mConfiger = MobileConfigManager.getInstance();
                // Converts seconds to milliseconds, so 86400 becomes 86400000.
                long cacheExpires = (Long) objects[0] * 1000;
                boolean forceSync = (Boolean) objects[1];

                SharedPreferences preferences = UStreamingContext.APP_CONTEXT.getSharedPreferences("ucloud_device_adapter", Context.MODE_PRIVATE);
                // The time is 0 when nothing was ever cached, so the first run always counts as
                // expired.
                long timestamp = preferences.getLong("time", 0);

                boolean isExpires = (System.currentTimeMillis() >= (timestamp + cacheExpires));

                // force the cached data out of the date.
                if (forceSync || isExpires) {
                    // Clearing removes "content", so the empty-content branch below fetches from
                    // the network.
                    preferences.edit().clear().commit();
                }

                // fetch the data from the cache.
                String content = preferences.getString("content", "");

                // A cache is used only when non-empty. Only a non-empty network reply is stored,
                // stamped with the current time.
                if (TextUtils.isEmpty(content)) {

                    content = mConfiger.requestMobileConfig();

                    if (!TextUtils.isEmpty(content)) {
                        preferences.edit()
                                .putString("content", content)
                                .putLong("time", System.currentTimeMillis())
                                .putLong("expires", cacheExpires)
                                .commit();


                        L.d(MobileConfigManager.logTag,
                                "fetch mobile config form server succeed.");
                    } else {
                        L.d(UEasyStreaming.TAG, "fetch mobile config form server failed.");
                    }
                } else {
                    L.d(UEasyStreaming.TAG, "fetch mobile config form local cache succeed.");
                }
            } catch (Exception e) {
                // Any failure, including a missing context, ends here; it is only logged and
                // nothing is cached.
                L.d("UStreamingContext", "fetch mobile config from cloud failed.");
            }

            return null;
        }
    }
}
