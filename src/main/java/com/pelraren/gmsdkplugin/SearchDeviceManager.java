/*
 * Static helpers that run device discovery and pass connection state to the Weex page.
 * searchDevice sends a start event to its callback, then the growing list of found devices.
 * connectDevice stores its callback in a static field. Later state changes, from the heartbeat and
 * keep-alive paths in the module and from disconnectDevice, all go through
 * connectDeviceStateChange to that stored callback, until release clears it.
 */
package com.pelraren.gmsdkplugin;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.evmenex.mirror.MirrorProxy;
import com.pelraren.gmsdk.bean.device.GMDevice;
import com.pelraren.gmsdk.callback.IGMDeviceFoundListener;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdkplugin.control.Heartbeat;
import com.pelraren.gmsdkplugin.utils.CommonUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchDeviceManager {

    public static final String DEVICE_DISCONNECT_BY_USER = "-2"; //用户主动断开连接

    public static final String DEVICE_DISCONNECT = "-1"; //设备断开连接

    public static final String DEVICE_DISCONNECT_BY_HEART = "-3"; //心跳检测断开连接

    public static final String TAG = "SearchDeviceManager";

    public static final String BROWSER_STARTED = "BrowserStarted";//开始搜索 监听

    private static final String TIME_OUT = "time out";//搜索时间超时

    private static final String BROWSER_STOPPED = "BrowserStopped";//搜索停止



    public static final String DEVICE_BROWSER = "DeviceBrowser";//搜索到设备

    /**
     * Holds the callback of the most recent connectDevice; each call replaces it, and before any
     * connect it is null.
     */
    private static JSCallback sConnectDeviceJsCallback;

    public static JSCallback getConnectDeviceJsCallback(){
        return sConnectDeviceJsCallback;
    }

    public static void setConnectDeviceJsCallback(JSCallback connectDeviceJsCallback){
        sConnectDeviceJsCallback = connectDeviceJsCallback;
    }



    /**
     * 搜索设备
     *
     * @param jsCallback
     */
    public static void searchDevice(JSONObject jsonObject, final JSCallback jsCallback) {

         // A new list per search, captured by the listener, so results from earlier searches are
         // not carried over.
         final List<GMDevice> devices = new ArrayList<>();

        // A missing "timeout" reads as 0.
        final int timeOut = jsonObject.getIntValue("timeout");

        Log.w(TAG, "searchDevice: timeOut:" + timeOut );

        try {
            // The mirror proxy's search is restarted before device discovery begins.
            MirrorProxy.getInstance().reSearchDevice();

            // The start event is sent before discovery begins. If anything in this try block
            // throws, the exception is only printed and the page gets no failure callback,
            // possibly after this start event.
            CommonUtils.callBackCommon(true, BROWSER_STARTED, null, jsCallback);

            // A timeout of 0 or less, which includes a missing key, searches with no limit. It
            // never sends BROWSER_STOPPED.
            if (timeOut <= 0) {
                GMDeviceProxyFactory.createDeviceProxy().searchDevice(new IGMDeviceFoundListener() {
                    @Override
                    public void onDeviceFound(GMDevice gmDevice) {
                        // Duplicates are found with GMDevice.equals, and each new device resends
                        // the whole list. For example, finding A then B sends [A] then [A, B], and
                        // finding A again sends nothing.
                        if (!devices.contains(gmDevice)) {
                            devices.add(gmDevice);
                            CommonUtils.deviceResult(devices, DEVICE_BROWSER, jsCallback);
                        }
                        LogUtil.w(TAG, "onDeviceFound  name: " + "gmDevice " + gmDevice);
                    }
                });

            } else if (timeOut > 0) {
                GMDeviceProxyFactory.createDeviceProxy().searchDevice(new IGMDeviceFoundListener() {
                    @Override
                    public void onDeviceFound(GMDevice gmDevice) {
                        if (!devices.contains(gmDevice)) {
                            devices.add(gmDevice);
                            CommonUtils.deviceResult(devices, DEVICE_BROWSER, jsCallback);
                        }
                        LogUtil.w(TAG, "onDeviceFound  name: " + "gmDevice " + gmDevice);
                    }

                    @Override
                    public void onTimeOut() {
                        // The end of a timed search is reported as a failure with BROWSER_STOPPED.
                        CommonUtils.callBackCommon(false, BROWSER_STOPPED, null, jsCallback);
                    }
                }, timeOut * 1000, CommonUtils.isWifiApEnabled());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 连接状态回调
     */
    public static void connectDeviceStateChange( boolean state, String errorCode) {
        LogUtil.w(TAG, "connectDeviceStateChange 心跳包 connected: " + state);
        // Connected sends success with an empty code and data {state: 1}. Otherwise a failure goes
        // out with the given errorCode and no data.
        if(state){
            Map map = new HashMap();

            map.put("state", 1);

            CommonUtils.callBackCommon(true, "", map, sConnectDeviceJsCallback);
        }else{

            CommonUtils.callBackCommon(false, errorCode, null, sConnectDeviceJsCallback);
        }

    }



    /**
     * 连接设备
     * @param jsonObject
     * @param jsCallback
     */
    public static void connectDevice(JSONObject jsonObject,final JSCallback jsCallback){
        // The callback is stored before the attempt, so it gets later state events even when
        // bonding throws.
        setConnectDeviceJsCallback(jsCallback);
        try {
            // The Wi-Fi name is recorded before bonding starts.
            CommonUtils.setConnectDeviceWifiName();
            ToolManager.bondDevice(jsonObject, jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }

    }

    /**
     * 停止搜索设备
     *
     * @param jsCallback
     */
    public static void stopSearchDevice(JSCallback jsCallback) {
        try {
            GMDeviceProxyFactory.createDeviceProxy().stopSearchDevice();
            CommonUtils.callBackCommonSuccess(jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }


    }


    public static void release(){
        sConnectDeviceJsCallback = null;
    }


    public static void disconnectDevice() {
        // The heartbeat timer is stopped first. The stored connect callback then gets a failure
        // with DEVICE_DISCONNECT_BY_USER right after the proxy call, not from a later event.
        Heartbeat.getInstance().stopTimer();
        GMDeviceProxyFactory.createDeviceProxy().disconnectDevice("");
        connectDeviceStateChange(false, DEVICE_DISCONNECT_BY_USER);
    }

    /**
     * 启用或者禁用心跳包
     *
     * @param jsonObject
     */
    public static void enableHeartBit(JSONObject jsonObject ) {
        // A null request leaves the heartbeat unchanged. A missing "enable" reads as false and
        // stops the timer.
        if(jsonObject != null){
            boolean enable = jsonObject.getBooleanValue("enable");
            LogUtil.d(" 打开 心跳包 与否 enableHeartBit  enable： "+ enable);
            if(enable){
                Heartbeat.getInstance().startTimer();
            }else{
                Heartbeat.getInstance().stopTimer();
            }
        }
    }
}
