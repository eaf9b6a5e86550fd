/*
 * Holds one secret-key request and its reply in a single object. toJson serializes the domain,
 * action, timestamp, signature, version and the origin IPs as an array of {"ip": ...} objects.
 * parseResponse fills the result fields of the same instance and returns it for chaining.
 * generateSignature produces the MD5 of the private key, public key and timestamp joined in that
 * order.
 */
package com.selvalio.ulive.internal.utils.c;

import android.text.TextUtils;

import com.selvalio.ucommon.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SecretKeyDataModel implements Serializable {

    public String action;
    public String domain;
    public List<String> originIpList = new ArrayList<>();
    public String version;
    public String timestamp;
    public String signature;
    public List<String> optimalIpList = new ArrayList<>();
    public int retCode;
    public String message;
    public boolean isSuccessed = false;

    public SecretKeyDataModel(String domain, String action, List<String> originIpList, String version, String timestamp, String signature) {
        this.domain = domain;
        this.action = action;
        // A null or empty input list leaves originIpList as the empty list created at declaration.
        if (originIpList != null && originIpList.size() > 0) {
            this.originIpList.clear();
            this.originIpList.addAll(originIpList);
        }

        this.version = version;
        this.timestamp = timestamp;
        this.signature = signature;
    }

    public final String toJson() {
        JSONObject requestObj = new JSONObject();

        try {
            requestObj.put("domain", this.domain);
            requestObj.put("action", this.action);
            requestObj.put("timestamp", this.timestamp);
            requestObj.put("signature", this.signature);
            requestObj.put("version", this.version);
            JSONArray ipsArray = new JSONArray();

            for (String ip : this.originIpList) {
                JSONObject ipObj = new JSONObject();
                ipObj.put("ip", ip);
                ipsArray.put(ipObj);
            }

            requestObj.put("origin-iplist", ipsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestObj.toString();
    }

    public final SecretKeyDataModel parseResponse(String body) {
        try {
            // An empty body gets retCode -3 and a message without any JSON parsing.
            if (TextUtils.isEmpty(body)) {
                this.isSuccessed = false;
                this.message = "cgi request failed, return string is empty";
                this.retCode = -3;
                return this;
            }

            JSONObject responseObj = new JSONObject(body);
            // optInt yields 0 when retcode is absent, so such a body takes the success path.
            int retCodeValue = responseObj.optInt("retcode");
            String msgValue = responseObj.optString("message");
            this.retCode = retCodeValue;
            this.message = msgValue;
            if (retCodeValue == 0) {
                JSONArray iplistObj = responseObj.optJSONArray("optimal-iplist");
                if (iplistObj != null) {
                    int len = iplistObj.length();

                    for (int i = 0; i < len; ++i) {
                        JSONObject ipObj = (JSONObject) iplistObj.get(i);
                        String ip = ipObj.optString("ip");
                        // Addresses are appended to optimalIpList and never cleared here, so a
                        // second parse adds to the first.
                        this.optimalIpList.add(ip);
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
    public String toString() {
        return "SecretkeyDataModel{action='" + this.action + ", domain='" + this.domain + ", originIpList=" + this.originIpList + ", version='" + this.version + ", timestamp='" + this.timestamp + ", signature='" + this.signature + ", optimalIpList=" + this.optimalIpList + ", retCode=" + this.retCode + ", message='" + this.message + ", isSuccessed=" + this.isSuccessed + '}';
    }

    /**
     * The inputs are concatenated without separators before hashing, so the order of the three
     * arguments changes the result.
     */
    public static synchronized String generateSignature(String privateKey, String publicKey, String timestamp) {
        String orgin = privateKey + publicKey + timestamp;
        return Utils.md5(orgin);
    }
}
