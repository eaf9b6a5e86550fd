/*
 * Requests an access key by posting a SecretkeyDataModel built from the arguments and parsing the
 * reply into that same object.
 */
package com.selvalio.ulive.cloud;

import com.selvalio.ulive.core.Logger;
import com.selvalio.ulive.common.Utils;

import java.io.IOException;
import java.util.List;

public class LiveAccessManager {
    private static LiveAccessManager instance = null;

    /**
     * Lazily creates one shared instance under the class lock.
     */
    public static LiveAccessManager getInstance() {
        if (instance == null) {
            synchronized (LiveAccessManager.class) {
                if (instance == null) {
                    instance = new LiveAccessManager();
                }
            }
        }
        return instance;
    }

    private static String ACCESS_URL = "http://access.streaming.example/GetLiveAccess";

    /**
     * Video secret key sign request
     **/
    public static SecretkeyDataModel requestAccessKey(String apiKey,
                                                      String tokenPublic,
                                                      List<String> oriIpList,
                                                      String version,
                                                      String timestamp,
                                                      String signature) throws IOException {
        // Argument order matters: apiKey is sent as the domain field and tokenPublic as the action
        // field of the request JSON.
        SecretkeyDataModel request = new SecretkeyDataModel(apiKey, tokenPublic, oriIpList, version, timestamp, signature);
        // An IOException from the post propagates to the caller, and no model is returned then.
        String body = Utils.postJson(ACCESS_URL, request.toJson());
        Logger.debug("UEasyStreaming", "lifecycle->key->" + body);

        return request.parseResponse(body);
    }
}
