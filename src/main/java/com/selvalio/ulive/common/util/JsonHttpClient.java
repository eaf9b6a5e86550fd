/*
 * Sends one HTTP request with an optional JSON body and returns the response text, or null when
 * the status is not 200 or the body is empty. A POST with non-empty data writes the body as JSON.
 * Any other call sends no body and is labelled form-encoded. Any exception inside is logged and
 * rethrown wrapped in an IOException, and the connection is disconnected on every path.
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

public final class JsonHttpClient {

  public static String requestJson(String url, String method, String jsonData) throws IOException {

    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // Output only for a body: with it on, the platform sends a GET as a POST.
      connection.setDoOutput(method.equals("POST") && !TextUtils.isEmpty(jsonData));
      connection.setDoInput(true);
      connection.setRequestMethod(method);
      connection.setUseCaches(false);
      // A stalled connect or read throws a SocketTimeoutException after 5000 ms, which the catch
      // below wraps.
      connection.setConnectTimeout(5000);//设置超时时间
      connection.setReadTimeout(5000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Charset", "UTF-8");
      connection.setRequestProperty("User-Agent", "ulive-android-streaming-1.4.2");
      if (method.equals("POST") && !TextUtils.isEmpty(jsonData)) {
        connection.setRequestProperty("Content-Type", "application/json");
        //往服务器端写内容 也就是发起http请求需要带的参数
        OutputStream os = connection.getOutputStream();
        // getBytes() uses the platform default charset, which on Android is UTF-8, matching the
        // Charset header.
        os.write(jsonData.getBytes());
        os.flush();
        os.close();
      } else {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      }
      Logger.debug("report", "lifecycle->http->url = " + url);//请求的URL
      Logger.debug("report", "lifecycle->http->request-> json data = " + jsonData);//请求的参数
      // Reading the status sends the request. Only 200 counts as success, so a 201 or 204 also
      // returns null.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        //读取响应
        InputStream inputStream = connection.getInputStream();
        if (inputStream != null) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
          String line;
          StringBuffer resultBuffer = new StringBuffer();
          // readLine drops line breaks, so a body of "{\n}" comes back as "{}".
          while ((line = reader.readLine()) != null) {
            resultBuffer.append(line);
          }
          // An empty 200 body returns null, the same as a failed request.
          if (resultBuffer.length() == 0) {
            inputStream.close();
            return null;
          }
          inputStream.close();
          Logger.debug("report", "lifecycle->http->response->" + resultBuffer.toString());
          return resultBuffer.toString();
        } else {
          return null;
        }
      } else {
        Logger.debug("report", "lifecycle->http->failed.");
        return null;
      }
    } catch (Exception e){
      Logger.debug("report", "lifecycle->http->failed:" + e.toString());
      // An IOException is wrapped again too, so the original is kept as the cause.
      throw new IOException(e);
    } finally {
      // closes the connection and whatever stream is still open on it
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
