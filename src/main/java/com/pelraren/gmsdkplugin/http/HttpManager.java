/*
 * Shared networking helper: one Gson, parameter encryption through EasyAES, and an unencrypted
 * form POST. postFromServerNoEncrypt runs the request on ThreadPoolManager's pool and posts the
 * result to the main thread. A 2xx response is a success and a 4xx a client failure; any other
 * code, such as 304 or 500, is a server failure. An IOException becomes a network failure.
 */
package com.pelraren.gmsdkplugin.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.pelraren.gmsdkplugin.utils.LogUtil;
import com.pelraren.gmsdkplugin.utils.ThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求与 JSON: 共用的 Gson, 参数加密, 不加密的 POST (结果在主线程回调).
 */
public class HttpManager {

    private static final String TAG = "HttpManager";
    private static final HttpManager INSTANCE = new HttpManager();

    private final Gson mGson = new Gson();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static HttpManager getInstance() {
        return INSTANCE;
    }

    public Gson getGson() {
        return mGson;
    }

    /** EasyAES 加密后再做 URL 编码 */
    public String encodeAndUrlEncode(String param) throws Exception {
        return URLEncoder.encode(EasyAES.getInstance().encrypt(param), "UTF-8");
    }

    /**
     * POST baseUrl + url, params 为表单 (可为 null), 不加密.
     */
    public void postFromServerNoEncrypt(final String baseUrl, final String url, final Map<String, ?> params,
                                        final ServerCallBack callBack, final String tag) {
        ThreadPoolManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // A null baseUrl is treated as empty, so url must then be a full address.
                    conn = (HttpURLConnection) new URL((baseUrl == null ? "" : baseUrl) + url).openConnection();
                    conn.setRequestMethod("POST");
                    // Allows 10 s to connect and 20 s to read. A timeout surfaces as an
                    // IOException and so reaches netWorkFailure.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(20000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(form(params).getBytes(Charsets.UTF_8));
                    out.close();
                    final int code = conn.getResponseCode();
                    // Codes below 400 read the normal stream. Codes of 400 and up read the error
                    // stream, which can be null and then gives an empty body.
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    final String body = read(in);
                    LogUtil.d(TAG, tag + " " + url + " -> " + code);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (code >= 200 && code < 300) {
                                callBack.responseSuccessful(body);
                            } else if (code >= 400 && code < 500) {
                                callBack.responseClientFailure(body, code);
                            } else {
                                callBack.responseServerFailure(body, code);
                            }
                        }
                    });
                } catch (final IOException e) {
                    LogUtil.w(TAG, tag + " " + url + ": " + e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf turns a null message into the text "null" instead of
                            // passing null on.
                            callBack.netWorkFailure(String.valueOf(e.getMessage()));
                        }
                    });
                } finally {
                    // disconnect in finally releases the connection whether the call succeeded or
                    // threw.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Builds key=value pairs joined by &, each side URL-encoded as UTF-8 and each value passed
     * through String.valueOf. For example, {a: 1, b: "x y"} gives "a=1&b=x+y" in the map's
     * iteration order. Null or empty params give an empty body.
     */
    private static String form(Map<String, ?> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads to the end of the stream, then decodes all bytes as UTF-8.
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
