/*
 * Holds both sides of the access-key exchange. The constructor and toJson build the request body,
 * and parseResponse fills retCode, message, optimalIpList and isSuccessed from the reply, then
 * returns the same object. computeSignature produces the signature value as an MD5 of key, secret
 * and timestamp.
 */
package com.selvalio.ulive.cloud;

import com.selvalio.ulive.core.Logger;
import com.selvalio.ulive.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SecretkeyDataModel implements Serializable {
    public String domain;
    public String action;
    /**
     * Never null; it stays empty when the constructor gets a null or empty list.
     */
    public List<String> originIpList = new ArrayList<>();
    public String version;
    public String timestamp;
    public String signature;
    /**
     * Filled by parseResponse; entries are appended, so parsing twice accumulates them.
     */
    public List<String> optimalIpList = new ArrayList<>();
    public int retCode;
    public String message;
    public boolean isSuccessed = false;

    public SecretkeyDataModel(String domain, String action, List<String> originIpPrefixList, String version, String timestamp, String signature) {
        this.domain = domain;
        this.action = action;
        if (originIpPrefixList != null && originIpPrefixList.size() > 0) {
            // The given elements are copied into this model's own list, so later changes to the
            // caller's list do not reach it.
            this.originIpList.clear();
            originIpList.addAll(originIpPrefixList);
        }
        this.version = version;
        this.timestamp = timestamp;
        this.signature = signature;
    }

    public final String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("domain", domain);
            object.put("action", action);
            object.put("timestamp", timestamp);
            object.put("signature", signature);
            object.put("version", version);

            JSONArray array = new JSONArray();
            // Each origin IP is wrapped as an object with a single "ip" key under "origin-iplist".
            for (String ip : originIpList) {
                JSONObject host = new JSONObject();
                host.put("ip", ip);
                array.put(host);
            }

            object.put("origin-iplist", array);
        } catch (JSONException e) {
            // On failure the trace is printed, and whatever was built so far is still returned.
            e.printStackTrace();
        }
        return object.toString();
    }

    public final SecretkeyDataModel parseResponse(String body) {
        try {
            Logger.info("SecretkeyDataModel", this.toJson());
            JSONObject obj = new JSONObject(body);
            int retCode = obj.optInt("retcode");
            String message = obj.optString("message");
            this.retCode = retCode;
            this.message = message;

            // Only retcode 0 reads the optimal IP list and sets isSuccessed; a JSON error also
            // leaves it false.
            if (retCode == 0) {
                JSONArray opArr = obj.optJSONArray("optimal-iplist");

                if (opArr != null) {
                    int len = opArr.length();
                    for (int i = 0; i < len; i++) {
                        // Each array element is cast to an object, and an element without "ip"
                        // adds an empty string.
                        JSONObject jsonObj = (JSONObject) opArr.get(i);
                        String ip = jsonObj.optString("ip");
                        optimalIpList.add(ip);
                    }
                }

                this.isSuccessed = true;
            } else {
                this.isSuccessed = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.isSuccessed = false;
        }
        return this;
    }

    @Override
    public final String toString() {
        return "SecretkeyDataModel{"
                + "action='" + action + '\''
                + ", domain='" + domain + '\''
                + ", originIpList=" + originIpList
                + ", version='" + version + '\''
                + ", timestamp='" + timestamp + '\''
                + ", signature='" + signature + '\''
                + ", optimalIpList=" + optimalIpList
                + ", retCode=" + retCode
                + ", message='" + message + '\''
                + ", isSuccessed=" + isSuccessed
                + '}';
    }

    /**
     * signature 生成规则
     **/
    public synchronized static String computeSignature(String apiKey, String apiSecret, String timestamp) {
        // The order is key, then secret, then timestamp: key "k", secret "s" and timestamp "123"
        // hash the string "ks123".
        String origin = apiKey + apiSecret + timestamp;
        return Utils.md5(origin);
    }
}
