/*
 * Sends one event report as an HTTP GET whose query string carries the ReportData fields. The
 * response is ignored, and only whether the request went through is returned.
 */
package com.selvalio.ulive.cloud;

import android.text.TextUtils;

import com.selvalio.ulive.core.Logger;
import com.selvalio.ulive.common.Utils;

import java.io.IOException;

public class ReportClient {

    private static ReportClient instance = null;
    private static String REPORT_URL = "http://report.streaming.example:8080/report";

    /**
     * Lazily creates one shared instance under the class lock.
     */
    public static ReportClient getInstance() {
        if (instance == null) {
            synchronized (ReportClient.class) {
                if (instance == null) {
                    instance = new ReportClient();
                }
            }
        }
        return instance;
    }

    public static boolean report(ReportData reportData) {
        StringBuilder reportUrl = new StringBuilder();
        reportUrl.append(REPORT_URL);
        reportUrl.append("?");

        try {
            StringBuilder arg = new StringBuilder();
            // Text fields are added only when non-empty, while step, platform, protocol, network,
            // bi and bt are always sent. Values are appended as they are, with no encoding step
            // here; for vid "a1" and step 3 the query starts "?vid=a1&step=3&".
            if (!TextUtils.isEmpty(reportData.vid)) {
                arg.append("vid=" + reportData.vid + "&");
            }
            if (!TextUtils.isEmpty(reportData.host)) {
                arg.append("host=" + reportData.host + "&");
            }
            arg.append("step=" + reportData.step + "&");
            if (!TextUtils.isEmpty(reportData.loc)) {
                arg.append("loc=" + reportData.loc + "&");
            }
            if (!TextUtils.isEmpty(reportData.pid)) {
                arg.append("pid=" + reportData.pid + "&");
            }
            if (!TextUtils.isEmpty(reportData.version)) {
                arg.append("version=" + reportData.version + "&");
            }
            if (!TextUtils.isEmpty(reportData.env)) {
                arg.append("env=" + reportData.env + "&");
            }
            if (!TextUtils.isEmpty(reportData.cmid)) {
                arg.append("cmid=" + reportData.cmid + "&");
            }
            arg.append("platform=" + reportData.platform + "&");
            if (!TextUtils.isEmpty(reportData.timestamp)) {
                arg.append("timestamp=" + reportData.timestamp + "&");
            }
            arg.append("protocol=" + reportData.protocol + "&");
            arg.append("network=" + reportData.network + "&");
            if (!TextUtils.isEmpty(reportData.val)) {
                arg.append("val=" + reportData.val + "&");
            }
            arg.append("bi=" + reportData.bi + "&");
            arg.append("bt=" + reportData.bt + "&");

            if (!TextUtils.isEmpty(reportData.val1)) {
                arg.append("val1=" + reportData.val1 + "&");
            }

            if (!TextUtils.isEmpty(reportData.val2)) {
                arg.append("val2=" + reportData.val2 + "&");
            }

            // Each pair ends with "&", so the URL always ends with a trailing "&".
            reportUrl.append(arg.toString());

            Utils.get(reportUrl.toString());
            // true only means Utils.get returned without an IOException.
            return true;
        } catch (IOException e) {
            Logger.debug("UEasyStreaming", "post report failed");
            return false;
        }
    }
}
