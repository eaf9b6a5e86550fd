/*
 * Stand-in for the maker's separate common library (com.selvalio.ucommon): the step report, handed on
 * to the SDK's own ReportClient.
 */
package com.selvalio.ucommon.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selvalio.ulive.cloud.ReportClient;
import com.selvalio.ulive.cloud.ReportData;

public final class DataModelHttpApi {

    private static final DataModelHttpApi instance = new DataModelHttpApi();

    public static DataModelHttpApi getInstance() {
        return instance;
    }

    /**
     * @return the active network type (ConnectivityManager.TYPE_*), -1 when there is none
     */
    public static int network(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public void reportStep120(String url, String val, String val1, String val2, String val3, String packageName,
                              String deviceId, int platform, int network) {
        ReportData data = new ReportData();
        data.step = 120;
        data.loc = url;
        data.val = val;
        data.val1 = val1;
        data.val2 = val2;
        data.pid = packageName;
        data.cmid = deviceId;
        data.platform = platform;
        data.network = network;
        data.timestamp = String.valueOf(System.currentTimeMillis());
        ReportClient.report(data);
    }
}
