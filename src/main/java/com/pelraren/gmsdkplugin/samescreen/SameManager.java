/*
 * Starts TV-to-phone mirroring in three steps. sameScreen checks that a device with an IP is
 * connected, fetches that TV's live stream address over HTTP on a pool thread, then returns to the
 * main thread. There it either shows a failure toast or opens YiPingActivityNew with the address
 * and the TV IP as extras. liveAddress is the blocking step and gives null on any failure, which
 * the caller treats the same as an empty reply. The gravity on/off flag is stored in preferences
 * as a long and read back as an int.
 */
package com.pelraren.gmsdkplugin.samescreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelraren.gmsdk.bean.device.GMDevice;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdk.connect.IGMDeviceProxy;
import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.utils.LogUtil;
import com.pelraren.gmsdkplugin.utils.SpUtils;
import com.pelraren.gmsdkplugin.utils.ThreadPoolManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * 一键同屏 (电视画面到手机): 向已连接的电视要它的直播地址, 再打开 YiPingActivityNew 播放,
 * 触摸与重力感应发回这台电视. 重力感应开关记在 SP 里.
 */
public class SameManager {
    private static final String TAG = "SameManager";
    private static final String GRAVITY_SENSE_STATUS = "gravity_sense_status";

    /** 电视 HTTP 服务的端口 (电视在 /samescreen 上给出直播地址), 设置项 samescreen.httpPort */
    public static int tvHttpPort() {
        // Integer.getInteger reads the system property and falls back to 16741 when it is unset or
        // not a number.
        return Integer.getInteger("samescreen.httpPort", 16741);
    }

    public static void sameScreen(final Context context) {
        IGMDeviceProxy proxy = GMDeviceProxyFactory.createDeviceProxy();
        // getConnectedDevice is asked only when the proxy reports a connection, so "no connection"
        // and "device without an IP" both end in the failure toast.
        GMDevice device = proxy.isConnectedToDevice() ? proxy.getConnectedDevice() : null;
        if (device == null || TextUtils.isEmpty(device.getIp())) {
            LogUtil.w(TAG, "sameScreen: 没有连接设备");
            Toast.makeText(context, R.string.tong_ping_shi_bai, Toast.LENGTH_SHORT).show();
            return;
        }
        final String ip = device.getIp();
        final Handler main = new Handler(Looper.getMainLooper());
        // The request can block for up to about ten seconds (5 s connect plus 5 s read), so it
        // runs off the main thread.
        ThreadPoolManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                final String path = liveAddress(ip);
                // The toast and startActivity are posted to the main looper because this runnable
                // runs on a pool thread.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(path)) {
                            Toast.makeText(context, R.string.tong_ping_shi_bai, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(context, YiPingActivityNew.class);
                        intent.putExtra("path", path);
                        intent.putExtra("ip", ip);
                        // A non-Activity context, such as the application, has no task to start
                        // into, so FLAG_ACTIVITY_NEW_TASK is needed there.
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                });
            }
        });
    }

    /** 电视的直播地址, 拿不到时为 null */
    private static String liveAddress(String ip) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":" + tvHttpPort() + "/samescreen").openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            // Any status other than 200 gives null, which leads to the failure toast.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.w(TAG, "liveAddress: " + c.getResponseCode());
                return null;
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                // The "\\A" delimiter makes next() return the whole body as one token. An empty
                // body gives null; otherwise the result is the trimmed text.
                return s.useDelimiter("\\A").hasNext() ? s.next().trim() : null;
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "liveAddress: " + e.getMessage());
            return null;
        }
    }

    /** 0 关闭重力感应, 1 打开 */
    public static int getGravitySenseStatus(Context context) {
        // A missing value reads as 0, so gravity sensing is off until it is set.
        return (int) SpUtils.getLong(context, GRAVITY_SENSE_STATUS, 0);
    }

    public static void setGravitySenseStatus(Context context, int status) {
        SpUtils.putLong(context, GRAVITY_SENSE_STATUS, status);
    }
}
