/*
 * The value is null when no device link exists at request time.
 */
package com.pelraren.gmsdk.callback;

import com.pelraren.gmsdk.bean.device.DeviceThreeDSettingSateInfo;

/**
 * 3D 模式 / 图像模式设置结果回调
 */
public interface OnThreeDSettingSateListener {
    void setThreeDSettingState(DeviceThreeDSettingSateInfo info);
}
