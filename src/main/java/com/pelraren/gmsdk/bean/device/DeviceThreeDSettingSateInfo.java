package com.pelraren.gmsdk.bean.device;

/**
 * 3D / 图像模式设置结果: status 1 成功, msg 为电视端返回的说明
 */
public class DeviceThreeDSettingSateInfo {
    public int status;
    public String msg;
}
