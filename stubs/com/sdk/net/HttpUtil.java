/*
 * A status other than 200 reaches onRequestError as "HTTP" plus the code, and any exception as its
 * text; connecting and reading each time out after five seconds, and getInstance ignores its
 * context and builds one shared client under a lock.
 */
package com.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the SDK's HTTP client: a GET with the params in the query, on a worker thread,
 * answered on the main looper.
 */
public class HttpUtil {

    private static HttpUtil instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized HttpUtil getInstance(Context context) {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    public void get(String url, Map<String, String> params, HttpRequestCallBack callBack) {
        new Thread(() -> {
            try {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    query.append(query.length() == 0 ? "?" : "&")
                            .append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    mainHandler.post(() -> callBack.onRequestError("HTTP " + code));
                    return;
                }
                String body;
                try (InputStream in = conn.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                mainHandler.post(() -> callBack.onRequestSuccess(body));
            } catch (Exception e) {
                mainHandler.post(() -> callBack.onRequestError(e.toString()));
            }
        }).start();
    }
}
