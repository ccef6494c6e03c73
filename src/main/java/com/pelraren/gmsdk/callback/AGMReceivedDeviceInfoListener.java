package com.pelraren.gmsdk.callback;

import com.pelraren.gmsdk.bean.device.DeviceInfo;

/**
 * 设备信息回调; 获取失败时 deviceInfo 为 null
 */
public abstract class AGMReceivedDeviceInfoListener {
    public abstract void onReceivedDeviceInfo(DeviceInfo deviceInfo);
}
