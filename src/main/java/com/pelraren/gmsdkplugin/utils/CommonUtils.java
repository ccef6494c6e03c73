/*
 * Static helpers for the plugin's JavaScript bridge and for Android plumbing. The callBack methods
 * wrap results in fixed map shapes and send them with invokeAndKeepAlive, so the same JSCallback
 * can be called again later. Both deviceResult forms turn GMDevice objects into maps before
 * handing them to those callbacks. Other helpers start an activity with string extras, read Wi-Fi
 * state and the phone's IPv4 address, and show toasts posted to the main thread. The application
 * context always comes from ApplicationUtils, so these helpers need ApplicationUtils.init to have
 * run.
 */
package com.pelraren.gmsdkplugin.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.taobao.weex.bridge.JSCallback;
import com.pelraren.gmsdk.bean.device.GMDevice;
import com.pelraren.gmsdkplugin.RemoteControlWXModule;
import com.pelraren.gmsdkplugin.SearchDeviceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonUtils {

    /**
     * Shape: {"error":{code,message} only on failure, "result":{"data":dataMap}}. Example: (false,
     * "x", null, cb) gives {error:{code:"x",message:"x"}, result:{data:null}}.
     */
    public static void callBackCommon(boolean success, String error, Map dataMap, JSCallback jsCallback) {
        Map<String, Object> call = new HashMap();
        Map<String, Object> result = new HashMap();
        if (success == false) {
            call.put("error", CommonUtils.createErrorCallBack(error));
        }
        result.put("data", dataMap);
        call.put("result", result);
        LogUtil.w("SearchDeviceManager", "gmsdk callBackCommon:  " + call);
        // With a null callback the map is still built and logged, but nothing is sent.
        if (jsCallback != null) {
            jsCallback.invokeAndKeepAlive(call);
        }
    }


    public static void callBackCommonWithMsg(boolean success, String error, String msg, Map dataMap, JSCallback jsCallback) {
        Map<String, Object> call = new HashMap();
        Map<String, Object> result = new HashMap();
        if (success == false) {
            call.put("error", CommonUtils.createErrorCallBack(error));
        }
        // The msg entry is added whether or not the call succeeded, in the same code/message form
        // as an error.
        call.put("msg", CommonUtils.createErrorCallBack(msg));
        result.put("data", dataMap);
        call.put("result", result);
        LogUtil.w("SearchDeviceManager", "gmsdk callBackCommon:  " + call);
        if (jsCallback != null) {
            jsCallback.invokeAndKeepAlive(call);
        }
    }


    /**
     * Sends only an error entry with the DEVICE_DISCONNECT code and no result key.
     */
    public static void callBackCommonDeviceDisconnect(JSCallback jsCallback) {
        Map<String, Object> call = new HashMap();
        Map<String, Object> data = new HashMap();
        data.put("code", SearchDeviceManager.DEVICE_DISCONNECT);
        data.put("message", "设备已断开连接");
        call.put("error", data);
        LogUtil.w("SearchDeviceManager", "gmsdk callBackCommon:  " + call);
        if (jsCallback != null) {
            jsCallback.invokeAndKeepAlive(call);
        }
    }

    /**
     * Passes the string through as is, with no map wrapping.
     */
    public static void callBackAesEncodeOrDecrypt(String msg, JSCallback jsCallback) {
        LogUtil.w("SearchDeviceManager", "gmsdk callBackCommon:  " + msg);
        if (jsCallback != null) {
            jsCallback.invokeAndKeepAlive(msg);
        }
    }

    /**
     * The one string fills both code and message.
     */
    private static Map<String, Object> createErrorCallBack(String error) {
        Map<String, Object> errorMap = new HashMap();
        errorMap.put("code", error);
        errorMap.put("message", error);
        return errorMap;
    }


    /**
     * Same as callBackCommon, but the payload sits under result.list instead of result.data.
     */
    public static void callBackCommonArray(boolean success, String error, List list, JSCallback jsCallback) {
        Map<String, Object> call = new HashMap();
        if (!success) {
            LogUtil.w("gmsdk callback " + call);
            call.put("error", CommonUtils.createErrorCallBack(error));
        }
        Map<String, Object> listMap = new HashMap();
        listMap.put("list", list);
        call.put("result", listMap);

        if (jsCallback != null) {
            jsCallback.invokeAndKeepAlive(call);
        }
        LogUtil.w("gmsdk callback " + call);
    }

    public static void callBackCommonFail(JSCallback jsCallback) {
        // An empty error string gives an error entry whose code and message are both "".
        callBackCommon(false, "", null, jsCallback);
    }

    public static void callBackCommonSuccess(JSCallback jsCallback) {
        callBackCommon(true, "", null, jsCallback);

    }

    public static void deviceResult(List<GMDevice> searchDevice, String error, JSCallback jsCallback) {
        List<Map> callBackList = new ArrayList();
        // Null entries are logged but left out of the list, so [d1, null, d2] sends two maps.
        for (int i = 0; i < searchDevice.size(); i++) {
            GMDevice device = searchDevice.get(i);
            Map map = new HashMap<>();
            if (device != null) {
                map.put("ip", device.getIp());
                map.put("id", device.getPid());
                map.put("bluetoothMacAddress", device.getBluetoothMacAddress());
                map.put("name", device.getName());
                map.put("leboNfcUid", device.getLeboNfcUid());
                map.put("deviceMode", device.getProductName());
                callBackList.add(map);
            }
            LogUtil.w("SearchDeviceManager", "onDeviceFound  " + (device != null ? device.getName() : null) + " jscallback: " + jsCallback);
        }
        // success is always true, so the error argument never reaches the sent map.
        callBackCommonArray(true, error, callBackList, jsCallback);
    }

    /**
     * Sends fewer fields than the list form (ip, name, deviceMode), and an empty data map when the
     * device is null.
     */
    public static void deviceResult(GMDevice gmDevice, String error, JSCallback jsCallback) {
        Map map = new HashMap<>();
        if (gmDevice != null) {
            map.put("ip", gmDevice.getIp());
            map.put("name", gmDevice.getName());
            map.put("deviceMode", gmDevice.getProductName());
        }
        LogUtil.w("SearchDeviceManager", "onDeviceFound  " + (gmDevice != null ? gmDevice.getName() : null) + " jscallback: " + jsCallback);
        callBackCommon(true, error, map, jsCallback);
    }

    public static void startActivityWithParams(Context context, Class<?> className, String[] keys, String[] values) {
        // A null context does nothing, and any exception while starting is only printed.
        if (context != null) {
            try {
                Intent intent = new Intent(context, className);

                // Returns without starting anything when no activity resolves for the intent.
                if (checkStartActivityIsExist(context, intent)) {
                    return;
                }

                // Extras are added only when both arrays are non-empty and the same length;
                // otherwise the activity still starts, just without extras.
                if (keys != null && keys.length > 0 && values != null && values.length > 0 && keys.length == values.length) {
                    for (int i = 0; i < keys.length; i++) {
                        String key = keys[i];
                        String value = values[i];
                        intent.putExtra(key, value);
                    }
                }

                context.startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // 返回 true 表示没有能处理该 Intent 的 Activity
    private static boolean checkStartActivityIsExist(Context context, Intent intent) {
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return true;
        }
        return false;
    }


    /**
     * Calls isWifiApEnabled by reflection; on any failure it returns the last value stored in
     * NetBroadcastManager.IS_PHONE_WIFI_AP_OPEN.
     */
    public static Boolean isWifiApEnabled() {
        try {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(manager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return NetBroadcastManager.IS_PHONE_WIFI_AP_OPEN;
    }


    /**
     * Returns null when there is no connection info and "" when an exception is thrown.
     */
    public static String getWifiName() {
        String ssid = null;
        try {
            WifiManager wm = (WifiManager) CommonUtils.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo winfo = wm.getConnectionInfo();
            if (winfo != null) {
                ssid = winfo.getSSID();
            }
        } catch (Exception e) {
            return "";
        }
        return ssid;
    }


    public static Context getApplicationContext() {
        // getApp throws NullPointerException before ApplicationUtils.init, so every helper here
        // depends on init having run.
        return ApplicationUtils.getApp().getApplicationContext();
    }

    public static Application getApplication() {
        return ApplicationUtils.getApp();
    }

    public static void showToast(String text) {
        try {
            // Null or empty text is ignored; the NullPointerException thrown before init is caught
            // below.
            if (getApplicationContext() != null && !TextUtils.isEmpty(text)) {
                toast(text, Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToastLong(String text) {
        try {
            if (getApplicationContext() != null && !TextUtils.isEmpty(text)) {
                toast(text, Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void toast(final String text, final int duration) {
        // Posting to the main looper lets callers show a toast from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, duration).show();
            }
        });
    }

    public static String getPhoneIp() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Turns Wi-Fi on as a side effect when it is off.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        int i = wifiManager.getConnectionInfo().getIpAddress();
        return intToIp(i);
    }

    private static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    public static void setConnectDeviceWifiName() {
        // Saves the current SSID, or null or "" as getWifiName returns, into a static field.
        NetBroadcastManager.CONNECT_TV_WIFI_NAME = getWifiName();
    }


    /**
     * 获取主线程Handler。
     */
    public static Handler getMainHandler() {
        return RemoteControlWXModule.getMainHandler();
    }


    public static void release() {
        RemoteControlWXModule.release();
    }
}
