package com.pelraren.uttils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.pelraren.cameralibrary.util.LogUtil;

import java.lang.reflect.Method;

public class WifiUtil {
    private static final String TAG = "WifiUtil";

    /**
     * Whether the phone's hotspot is on; WifiManager.isWifiApEnabled is hidden, so it is called by
     * name. False when it cannot be read.
     */
    public static boolean isApEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            LogUtil.e(TAG, "isWifiApEnabled: " + e);
            return false;
        }
    }
}
