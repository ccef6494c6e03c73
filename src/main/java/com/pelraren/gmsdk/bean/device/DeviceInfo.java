/*
 * Holds one snapshot of a device's status: the app in use, names, mode, Bluetooth and network
 * addresses, volume, temperature, software versions, memory and storage text, and picture and 3D
 * settings. Every field is public and mutable and is assigned directly by callers, with no
 * validation. The only behaviour is toString, which joins all fields into one readable line.
 */
package com.pelraren.gmsdk.bean.device;

/**
 * Fields start at Java defaults until assigned: primitives are 0 or false, and objects are null. A
 * maxVolume of 0 therefore cannot be told apart from a value that was never set. The boxed
 * deviceRom, pictureMode and current3DFormat can stay null.
 */
public class DeviceInfo {
    /**
     * 当前打开时间
     */
    public long useTime;
    /**
     * 四位数Pid,例如”PP2W”
     */
    public String pid;
    /**
     * 正在使用的app的应用名
     */
    public String activityAppName;
    /**
     * 正在使用的app的应用包名
     */
    public String activityAppPackageName;
    /**
     * 设备名
     */
    public String deviceName;
    /**
     * 当前模式
     */
    public String deviceMode;
    /**
     * 是否完成mst校准
     */
    public String mst;
    /**
     * 恢复出厂设置状态
     */
    public String tips;
    /**
     * 热点状态
     */
    public boolean wifiAp;
    /**
     * 当前产品的内部名字
     */
    public String productName;
    /**
     * 设备升级信息
     */
    public String deviceUpdateInfo;
    /**
     * 蓝牙MAC地址
     */
    public String bluetoothMacAddress;
    /**
     * 蓝牙名称
     */
    public String bluetoothName;
    /**
     * 是否是M个声道模式
     */
    public boolean isMusicMode;
    /**
     * 最大音量
     */
    public int maxVolume;
    /**
     * 当前音量
     */
    public int currentVolume;
    /**
     * 温度
     */
    public String temperature;
    /**
     * tv版本名称
     */
    public String tvVersion;
    /**
     * 设备型号
     */
    public String deviceModel;
    /**
     * 系统版本
     */
    public String systemVersion;
    /**
     * gmui版本号
     */
    public String gmuiVersion;
    /**
     * Android版本号
     */
    public String androidVersion;
    /**
     * 内存信息
     */
    public String memoryInfo;
    /**
     * 存储空间信息
     */
    public String storageSpace;
    /**
     * 当前wifi的mac
     */
    public String wifiMac;
    /**
     * 当前有线的mac
     */
    public String wiredMac;
    /**
     * 投影的rom
     */
    public Long deviceRom;
    /**
     * ui的版本
     */
    public String uiVersion;
    /**
     * 画质
     */
    public Integer pictureMode;
    /**
     * 3D格式
     */
    public Integer current3DFormat;
    /**
     * lebo碰碰传的 nfc id
     */
    public String leboNfcUid;

    /**
     * Prints fields in its own order, not the order they are declared; for example, pid comes
     * after wiredMac. String values are wrapped in single quotes, while numbers and booleans are
     * printed bare. A null string prints as 'null' inside the quotes, so deviceName null gives
     * deviceName='null'.
     */
    @Override
    public String toString() {
        // Quotes inside values are not escaped, so this text is for reading only and cannot be
        // parsed back into fields.
        return "DeviceInfo{" +
                "useTime=" + useTime +
                ", activityAppName='" + activityAppName + '\'' +
                ", activityAppPackageName='" + activityAppPackageName + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceMode='" + deviceMode + '\'' +
                ", mst='" + mst + '\'' +
                ", tips='" + tips + '\'' +
                ", wifiAp=" + wifiAp +
                ", productName='" + productName + '\'' +
                ", deviceUpdateInfo='" + deviceUpdateInfo + '\'' +
                ", bluetoothMacAddress='" + bluetoothMacAddress + '\'' +
                ", bluetoothName='" + bluetoothName + '\'' +
                ", isMusicMode=" + isMusicMode +
                ", maxVolume=" + maxVolume +
                ", currentVolume=" + currentVolume +
                ", temperature='" + temperature + '\'' +
                ", tvVersion='" + tvVersion + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", systemVersion='" + systemVersion + '\'' +
                ", gmuiVersion='" + gmuiVersion + '\'' +
                ", androidVersion='" + androidVersion + '\'' +
                ", memoryInfo='" + memoryInfo + '\'' +
                ", storageSpace='" + storageSpace + '\'' +
                ", wifiMac='" + wifiMac + '\'' +
                ", wiredMac='" + wiredMac + '\'' +
                ", pid='" + pid + '\'' +
                ", deviceRom=" + deviceRom +
                ", uiVersion='" + uiVersion + '\'' +
                ", pictureMode=" + pictureMode +
                ", current3DFormat=" + current3DFormat +
                ", leboNfcUid='" + leboNfcUid + '\'' +
                '}';
    }
}
