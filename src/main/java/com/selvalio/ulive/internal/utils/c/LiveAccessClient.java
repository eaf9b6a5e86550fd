/*
 * Lazily created singleton guarded by double-checked locking, plus a static call that sends one
 * secret-key request. requestSecretKey wraps its arguments in a SecretKeyDataModel, posts the
 * model's JSON with Utils.postJson, logs both sides and lets the same model parse the reply. An
 * IOException from the post reaches the caller unhandled.
 */
package com.selvalio.ulive.internal.utils.c;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.xlog.L;

import java.io.IOException;
import java.util.List;

public class LiveAccessClient {

    private static String accessUrl = "http://access.live.example/GetLiveAccess";
    private static LiveAccessClient instance;

    public static LiveAccessClient getInstance() {
        if (instance == null) {
            synchronized (LiveAccessClient.class) {
                if (instance == null) {
                    instance = new LiveAccessClient();
                }
            }
        }

        return instance;
    }

    public static SecretKeyDataModel requestSecretKey(String streamDomain,
                                                      String action, List<String> originIpList,
                                                      String version, String timeStamp, String signature) throws IOException {
        SecretKeyDataModel secretKeyDataModel = new SecretKeyDataModel(streamDomain, action, originIpList, version, timeStamp, signature);
        L.d("UEasyStreaming", "secret key request cgi request ->" + secretKeyDataModel.toJson());
        String resultJson = Utils.postJson(accessUrl, secretKeyDataModel.toJson());
        L.d("UEasyStreaming", "secret key request cgi return -> " + resultJson);
        // The request model parses the reply into itself, so the returned object holds both the
        // sent fields and the retcode, message and optimal IP list.
        return secretKeyDataModel.parseResponse(resultJson);
    }
}
