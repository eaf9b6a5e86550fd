package com.selvalio.ulive.common.util;

import android.text.TextUtils;

import com.selvalio.ulive.common.Log2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HttpURLConnection wrapper. On Android 3.0 and later, calling it on the main thread
 * throws NetworkOnMainThreadException.
 */
final public class SimpleHttp {

    /**
     * 使用HttpUrlConnection发起请求
     *
     * @param urlStr
     * @param method
     * @param jsonData
     */
    public static String request(String urlStr, String method,
                                 String jsonData) throws IOException {
        HttpURLConnection httpUrl = null;
        try {
            URL url = new URL(urlStr);
            httpUrl = (HttpURLConnection) url.openConnection();
            // Output only for a body: with it on, the platform sends a GET as a POST.
            httpUrl.setDoOutput(method.equals("POST") && !TextUtils.isEmpty(jsonData));
            httpUrl.setDoInput(true);
            httpUrl.setRequestMethod(method);
            httpUrl.setUseCaches(false);
            // Connect and read each time out after 5 seconds, and a timeout surfaces as
            // IOException.
            httpUrl.setConnectTimeout(5000);
            httpUrl.setReadTimeout(5000);
            httpUrl.setRequestProperty("Accept", "application/json");
            httpUrl.setRequestProperty("Charset", "UTF-8");
            httpUrl.setRequestProperty("User-Agent", "ulive-android-streaming-1.4.3");
            // A body is written only for POST with non-empty data. Otherwise no body is sent and
            // the form content type is set.
            if (method.equals("POST") && !TextUtils.isEmpty(jsonData)) {
                httpUrl.setRequestProperty("Content-Type",
                        "application/json");
                OutputStream dos = httpUrl.getOutputStream();
                dos.write(jsonData.getBytes());
                dos.flush();
                dos.close();
            } else {
                httpUrl.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
            }

            Log2.d("SimpleHttpUtil", "lifecycle->http->url = " + urlStr);
            Log2.d("SimpleHttpUtil", "lifecycle->http->request-> json data = "
                    + jsonData);

            // Only status 200 returns a body. Any other status returns null without reading the
            // error stream.
            if (httpUrl.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = httpUrl.getInputStream();
                if (null == is)
                    return null;

                BufferedReader br = new BufferedReader(new InputStreamReader(
                        is));
                StringBuffer temp = new StringBuffer();

                String line = null;
                // readLine drops line breaks, so a multi-line response is joined into one line.
                while ((line = br.readLine()) != null) {
                    temp.append(line);
                }

                // An empty body returns null, not the empty string.
                if (temp.length() == 0) {
                    is.close();
                    return null;
                }

                is.close();

                Log2.d("SimpleHttpUtil", "lifecycle->http->response->"
                        + temp.toString());

                return temp.toString();
            } else {
                Log2.d("SimpleHttpUtil", "lifecycle->http->failed.");
            }
        } catch (final Exception e) {
            Log2.d("SimpleHttpUtil", "lifecycle->http->failed:" + e.toString());
            throw new IOException(e);
        } finally {
            // closes the connection and whatever stream is still open on it
            if (httpUrl != null) {
                httpUrl.disconnect();
            }
        }

        return null;
    }
}
