package com.pelraren.gmsdk.callback;

import com.pelraren.gmsdk.bean.device.GMDevice;

/**
 * 连接设备回调; 连接失败时 device 为 null
 */
public interface IGMDeviceConnectedListener {
    void onDeviceConnected(GMDevice device);
}
