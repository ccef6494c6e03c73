/*
 * A blocking JSON POST helper. It writes the body as UTF-8, reads the whole reply into memory and
 * passes it to the callback on the calling thread, so it needs a background thread on Android.
 */
package com.pelraren.controlfordemo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
    // POST json 到 url, 回复内容交给 callback
    public static void httpPost(String url, String jsondata, Callback callback) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read each give up after 5 seconds with an exception to the caller. An error
        // status also throws, since getInputStream throws for 4xx and 5xx replies and the callback
        // is then never reached.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(jsondata.getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        } finally {
            conn.disconnect();
        }
        if (callback != null) {
            callback.handle(body.toString("UTF-8"));
        }
    }
}
