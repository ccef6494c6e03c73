/*
 * A reply packet with an action code and device status fields, most of which share their names and
 * types with DeviceInfo. The fields are public and are read and written directly.
 */
package com.pelraren.gmsdk.bean.reply;

public class ReceiveDeviceInfoPacket extends Packet {
    public int action;
    public String packageApp;
    public String deviceApp;
    /**
     * Boxed, so it can be null; unboxing a null into a primitive long throws NullPointerException.
     */
    public Long runtime;
    public String pid;
    public String deviceName;
    public String deviceMode;
    public String mst;
    public String tips;
    public boolean wifiAp;
    public String productName;
    public String deviceUpdateInfo;
    public String bluetoothMacAddress;
    public String bluetoothName;
    public boolean isMusicMode;
    public int maxVolume;
    public int currentVolume;
    public String temperature;
    public String tvVersion;
    public String deviceModel;
    public String systemVersion;
    public String gmuiVersion;
    public String androidVersion;
    public String memoryInfo;
    public String storageSpace;
    public String wifiMac;
    public String wiredMac;
    /**
     * Boxed like runtime, so the same null rule applies.
     */
    public Long deviceRom;
    public String uiVersion;
    public Integer pictureMode;
    public Integer current3DFormat;
    public String leboNfcUid;
}
