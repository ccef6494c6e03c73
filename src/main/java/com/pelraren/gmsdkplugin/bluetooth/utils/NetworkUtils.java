/*
 * Reads the phone's Wi-Fi and hotspot state through system services. Every method catches all
 * exceptions and answers false, or an empty string for the name, rather than throwing.
 * isWifiConnected and getWifiName use the shared AllUtils.mContext, while isWifiApEnabled takes a
 * context from the caller.
 */
package com.pelraren.gmsdkplugin.bluetooth.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;

import java.lang.reflect.Method;

/**
 * 手机的 Wi-Fi 与热点状态.
 */
public class NetworkUtils {

    /** 手机连着 Wi-Fi */
    public static boolean isWifiConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) AllUtils.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Uses the deprecated per-type NetworkInfo query and asks only about the Wi-Fi network
            // type.
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return info != null && info.isConnected();
        } catch (Exception e) {
            LogUtil.w("NetworkUtils", "isWifiConnected: " + e.getMessage());
            return false;
        }
    }

    /** 手机热点开着 (系统的隐藏方法, 取不到时为 false) */
    public static boolean isWifiApEnabled(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // isWifiApEnabled is looked up by reflection on WifiManager's runtime class. If it is
            // missing or the call is refused, the catch makes the answer false.
            Method method = manager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(manager);
        } catch (Exception e) {
            return false;
        }
    }

    /** 当前 Wi-Fi 名, 与 CommonUtils.getWifiName 一样带引号; 没有连接信息时为 null */
    public static String getWifiName() {
        try {
            WifiManager wm = (WifiManager) AllUtils.mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            return info == null ? null : info.getSSID();
        } catch (Exception e) {
            return "";
        }
    }
}
