/*
 * Exposes native helpers to Weex JavaScript pages. It stores connected-device data in app
 * preferences and reads or sets a mirroring flag on the application object. It also triggers
 * haptic feedback and reports the Wi-Fi SSID and hotspot state. It uploads images to OSS,
 * answering JavaScript once per batch. Request callbacks and network results are both handed to
 * the shared application object: registerReuqest stores the callback there and recvData passes
 * each result to its onResponse.
 */
package com.pelraren.module;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.HapticFeedbackConstants;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.qcloud.tim.uikit.base.BaseApplication;
import com.pelraren.app.AppPreference;
import com.pelraren.app.OssManager;
import com.pelraren.cameralibrary.util.LogUtil;
import com.pelraren.uttils.WifiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CommonModule extends WXModule {

    String TAG = "CommonModule";

    @JSMethod(uiThread = true)
    public void saveNFCData(JSONObject data) {
        LogUtil.d(TAG, "缓存当前连接设备NFC相关数据" + data.toJSONString());
        // The whole JSON object is kept as one serialized string.
        AppPreference.getInstance().setDeviceInfo(data.toJSONString());
    }

    @JSMethod(uiThread = true)
    public void clearNFCData() {
        LogUtil.d(TAG, "清除当前连接设备NFC相关数据");
        // Clearing stores an empty string rather than removing the entry.
        AppPreference.getInstance().setDeviceInfo("");
    }

    /**
     * Runs off the UI thread so the boolean goes straight back to JavaScript; it is whatever
     * setMirrorState last stored on the application object.
     */
    @JSMethod(uiThread = false)
    public boolean getNFCMirrorState() {
        LogUtil.d(TAG, "获取乐播投屏状态");
        return ((BaseApplication) BaseApplication.getInstance()).isMirror();
    }

    @JSMethod(uiThread = true)
    public void setMirrorState(boolean isMirror) {
        LogUtil.d(TAG, "设置乐播投屏状态");
        ((BaseApplication) BaseApplication.getInstance()).setMirror(isMirror);
    }

    @JSMethod(uiThread = true)
    public void nativeLog(String TAG, String msg) {
        Log.e(TAG, msg);
    }

    @JSMethod(uiThread = false)
    public void startFeedBack(JSONObject data) {
        LogUtil.d(TAG, "调用震动反馈" + data.getString(""));
        // FLAG_IGNORE_GLOBAL_SETTING makes the vibration fire even when haptic feedback is turned
        // off in system settings.
        mWXSDKInstance.getContainerView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    @JSMethod(uiThread = false)
    public JSONObject getWifiName() {
        LogUtil.d(TAG, "获取当前手机连接wifi名称" + getConnectWifiSsid());
        JSONObject result = new JSONObject();
        // Android wraps known SSIDs in double quotes, so "\"Home\"" becomes Home. The placeholder
        // returned when no SSID is available contains "unknown" and is turned into an empty
        // string.
        String wifiName = getConnectWifiSsid().replaceAll("\"", "");
        if (wifiName != null && wifiName.contains("unknown")) {
            wifiName = "";
        }
        result.put("wifiName", wifiName);
        return result;
    }

    @JSMethod(uiThread = true)
    public void registerReuqest(JSCallback callback) {
        LogUtil.d(TAG, "注册请求回调");
        ((BaseApplication) BaseApplication.getInstance()).setRequestCallback(callback);
    }

    @JSMethod(uiThread = true)
    public void recvData(JSONObject result) {
        LogUtil.d(TAG, "收到网络返回" + result.toJSONString());
        ((BaseApplication) BaseApplication.getInstance()).onResponse(result);
    }

    @JSMethod(uiThread = false)
    public JSONObject getConnectedDevice() {
        LogUtil.d(TAG, "获取当前连接的热点的设备");
        JSONObject ret = new JSONObject();
        HashMap<String, Object> map = new HashMap<>();
        // Only the boolean from WifiUtil.isApEnabled is returned, nested as result.data, not a
        // list of devices.
        map.put("data", WifiUtil.isApEnabled(mWXSDKInstance.getContext()));
        ret.put("result", map);
        return ret;
    }

    @JSMethod(uiThread = true)
    public void uploadOSS(final String[] images, final JSCallback jsCallback) {
        LogUtil.d(TAG, "收到上传图片：" + Arrays.toString(images));
        // With an empty array nothing is uploaded and jsCallback is never invoked.
        if (images.length > 0) {
            // Each call keeps its own URL list and counter, so a second upload that starts before
            // the first is done leaves the first one's alone.
            final ArrayList<String> uploadedImages = new ArrayList<>();
            final JSONObject data = new JSONObject();
            final int[] successCount = {0};
            for (String imgPath : images) {
                imgPath = imgPath.replace("file://", "");
                uploadedImages.add(OssManager.getInstance().getImageUrl(imgPath));
                OSSCompletedCallback callback = new
                        OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                            @Override
                            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                // OSS reports results off the main thread; posting every increment
                                // to the main looper keeps the counter updates from racing. With
                                // three images, only the third success invokes jsCallback, sending
                                // all three URLs.
                                Handler handler = new Handler(mWXSDKInstance.getContext().getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        successCount[0]++;
                                        if (successCount[0] >= images.length) {
                                            data.put("images", uploadedImages.toArray());
                                            jsCallback.invoke(data);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                                // The error is put on the same data object the success path fills.
                                data.put("error", "上传图片失败，请检查网络重试");
                                jsCallback.invoke(data);
                            }
                        };
                OssManager.getInstance().uploadFile(imgPath, callback);
            }
        }
    }

    public String getConnectWifiSsid() {
        // Uses the application context to look up WifiManager.
        WifiManager wifiManager = (WifiManager) mWXSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.d(TAG, wifiInfo.toString());
        Log.d(TAG, wifiInfo.getSSID());
        return wifiInfo.getSSID();
    }
}
