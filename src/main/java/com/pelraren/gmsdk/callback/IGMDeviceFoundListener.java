/*
 * GMDeviceProxy calls it on the main looper, at most once per ip within one search.
 */
package com.pelraren.gmsdk.callback;

import com.pelraren.gmsdk.bean.device.GMDevice;

/**
 * 搜索设备回调: 每找到一台设备回调一次; 带超时的搜索结束时回调 onTimeOut
 */
public interface IGMDeviceFoundListener {
    void onDeviceFound(GMDevice device);

    default void onTimeOut() {
    }
}
