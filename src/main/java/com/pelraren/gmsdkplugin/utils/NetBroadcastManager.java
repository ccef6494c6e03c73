/*
 * Keeps one lazily created instance that registers a single receiver for connectivity changes,
 * hotspot state changes and screen on/off. Connectivity changes go on to NetChangeManager in two
 * stages, hotspot changes update the static IS_PHONE_WIFI_AP_OPEN flag, and screen events stop or
 * start the keep-alive in DeviceKeepAliveManager. initBroadCastReceiver and release should be
 * given the same Context, since a receiver is unregistered from the Context it was registered on.
 * getNetWorkState checks the active network on demand.
 */
package com.pelraren.gmsdkplugin.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.pelraren.gmsdkplugin.control.DeviceKeepAliveManager;


/**
 * des 网络广播管理，使我们及时感知当前网络状态
 */
public class NetBroadcastManager {
    private static final String TAG = "NetBroadcastManager";
    private static NetBroadcastManager sNetBroadcastManager;
    /**
     * 监听网络变化广播
     */
    private static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * 监听热点变化广播
     */
    private static final String ANDROID_NET_WIFI_WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /**
     * 灭屏幕广播
     */
    private static final String INTENT_ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
    private static final String INTENT_ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
    /**
     * 保存连接电视时的wifi名称
     */
    public static String CONNECT_TV_WIFI_NAME = "";

    /**
     * Set while registered; release clears it, so a later initBroadCastReceiver registers again.
     */
    private NetBroadcastReceiver netChangeReceiver;
    /**
     * Updated only from hotspot broadcasts, so it stays false until the first one arrives after
     * registration.
     */
    public static boolean IS_PHONE_WIFI_AP_OPEN = false;

    /**
     * Lazily creates the one shared instance under a class lock. The constructor is private, so
     * this is the only way to get it.
     */
    public static NetBroadcastManager getInstance() {
        if (sNetBroadcastManager == null) {
            synchronized (NetBroadcastManager.class) {
                if (sNetBroadcastManager == null) {
                    sNetBroadcastManager = new NetBroadcastManager();


                }
            }
        }
        return sNetBroadcastManager;
    }

    private NetBroadcastManager() {
    }


    /**
     * 初始化广播
     */
    public void initBroadCastReceiver(Context context) {
        // Does nothing for a null context or while a receiver is already held, so repeated calls
        // do not register a second receiver.
        if (context != null && netChangeReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ANDROID_NET_CONN_CONNECTIVITY_CHANGE);
            intentFilter.addAction(ANDROID_NET_WIFI_WIFI_AP_STATE_CHANGED);
            intentFilter.addAction(INTENT_ACTION_SCREEN_OFF);
            intentFilter.addAction(INTENT_ACTION_SCREEN_ON);
            netChangeReceiver = new NetBroadcastReceiver();
            context.registerReceiver(netChangeReceiver, intentFilter);
        }
    }

    /**
     * 释放广播
     */
    public void release(Context context) {
        try {
            LogUtil.w("镜像 释放广播");
            if (netChangeReceiver != null && context != null) {
                context.unregisterReceiver(netChangeReceiver);
                LogUtil.w("镜像 释放广播成功");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.w("镜像 释放广播失败： error: " + e.getMessage());
        } finally {
            // Cleared in finally, so this also happens when unregisterReceiver throws.
            netChangeReceiver = null;
        }
    }


    /**
     * 监听网络变化广播
     */
    public class NetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (ANDROID_NET_CONN_CONNECTIVITY_CHANGE.equals(action)) {
                Log.e(TAG, "onReceive: CONNECT_TV_WIFI_NAME=="+CONNECT_TV_WIFI_NAME);
                String wifiName = CommonUtils.getWifiName();
                // Example: saved name A and current name B gives netChange and then netAllChange
                // to every listener. A current name of A, or an empty saved name, gives only
                // netAllChange.
                if(!TextUtils.isEmpty(CONNECT_TV_WIFI_NAME) &&!CONNECT_TV_WIFI_NAME.equals(wifiName)){
                    //第一次通知
                    NetChangeManager.getInstance().notifyNetChange("");
                }

                LogUtil.w("网络变化","Constants.CONNECT_TV_WIFI_NAME:   "+CONNECT_TV_WIFI_NAME+"     当前wifi名称： "+wifiName);
                //第二次通知
                NetChangeManager.getInstance().notifyAllNetChange("");

            } else if (ANDROID_NET_WIFI_WIFI_AP_STATE_CHANGED.equals(action)) {
                // A missing extra reads as 0, so the flag ends false. Only the value 13 sets it
                // true.
                int state = intent.getIntExtra("wifi_state", 0);

                if (13 == state) {
                    IS_PHONE_WIFI_AP_OPEN = true;
                } else {
                    IS_PHONE_WIFI_AP_OPEN = false;
                }
                LogUtil.w("手机热点是否开启", "state:  " + state + "    " + IS_PHONE_WIFI_AP_OPEN);

            } else if (INTENT_ACTION_SCREEN_OFF.equals(action)) {
                //当灭屏时暂停心跳
                DeviceKeepAliveManager.getInstance().stopKeepAliveDeviceConnect();

            } else if (INTENT_ACTION_SCREEN_ON.equals(action)) {
                //当亮屏时开始心跳
                DeviceKeepAliveManager.getInstance().startKeepAliveDeviceConnect();

            }
        }
    }

    /**
     * True only when an active network exists and reports connected. No active network, or any
     * exception on the way, yields false.
     */
    public boolean getNetWorkState() {
        boolean flag = false;

        try {
            Context con = CommonUtils.getApplicationContext();
            ConnectivityManager cwjManager = (ConnectivityManager) con
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cwjManager.getActiveNetworkInfo();

            if (info != null && info.isConnected()) {
                flag = true;
            }

        } catch (Exception e) {

        }
        return flag;
    }


}
