/*
 * Performs one blocking HTTP request with HttpURLConnection and returns the response body as a
 * string. A JSON body is written only for POST with non-empty data; any other call sends no body
 * and a form content type. It returns null for a non-200 status or an empty body. Any exception
 * inside is rethrown as an IOException, and the connection is disconnected on every path.
 */
package com.selvalio.ulive.common.util;

import android.text.TextUtils;

import com.selvalio.ulive.core.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        // Declared outside the try so the finally block can disconnect it.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            // Output only for a body: with it on, the platform sends a GET as a POST.
            connection.setDoOutput(method.equals("POST") && !TextUtils.isEmpty(jsonData));
            connection.setDoInput(true);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            // Connect and read each time out after 5000 ms, and the timeout exception surfaces as
            // an IOException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("User-Agent", "ulive-android-streaming-1.4.3");
            if (method.equals("POST") && !TextUtils.isEmpty(jsonData)) {
                connection.setRequestProperty("Content-Type",
                        "application/json");
                OutputStream dos = connection.getOutputStream();
                // getBytes() with no argument uses the platform default charset, which need not
                // match the UTF-8 named in the Charset header.
                dos.write(jsonData.getBytes());
                dos.flush();
                dos.close();
            } else {
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
            }

            Logger.debug("SimpleHttpUtil", "lifecycle->http->url = " + urlStr);
            Logger.debug("SimpleHttpUtil", "lifecycle->http->request-> json data = "
                    + jsonData);

            // For requests without a body, this call is what sends the request and waits for the
            // status.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                if (null == is)
                    return null;

                BufferedReader br = new BufferedReader(new InputStreamReader(
                        is));
                StringBuffer response = new StringBuffer();

                String line = null;
                // readLine strips line terminators, so a multi-line body comes back joined with no
                // separators.
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }

                // An empty body gives null, the same result as a non-200 status, so callers cannot
                // tell the two apart.
                if (response.length() == 0) {
                    is.close();
                    return null;
                }

                is.close();

                Logger.debug("SimpleHttpUtil", "lifecycle->http->response->"
                        + response.toString());

                return response.toString();
            } else {
                Logger.debug("SimpleHttpUtil", "lifecycle->http->failed.");
            }
        } catch (final Exception e) {
            // Because this catches Exception, an IOException is wrapped again, and a null method
            // (failing at equals) also becomes an IOException with the original as its cause.
            Logger.debug("SimpleHttpUtil", "lifecycle->http->failed:" + e.toString());
            throw new IOException(e);
        } finally {
            // closes the connection and whatever stream is still open on it
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }
}
