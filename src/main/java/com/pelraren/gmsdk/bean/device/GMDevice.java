/*
 * An immutable description of a TV built from a discovery reply, with the sender's address as ip.
 * Equality and hashing use ip alone. Two instances that differ only in name or versionCode count
 * as one device and collapse in sets and map keys. Two null ips are equal as well.
 */
package com.pelraren.gmsdk.bean.device;

import java.util.Objects;

/**
 * 局域网中发现的电视/投影设备; 以 ip 区分
 */
public class GMDevice {
    private String ip;
    private String name;
    private String pid;
    private String productName;
    private String mac;
    private String bluetoothMacAddress;
    private String leboNfcUid;
    private int versionCode;

    public GMDevice(String ip, String name, String pid, String productName, String mac,
                    String bluetoothMacAddress, String leboNfcUid, int versionCode) {
        this.ip = ip;
        this.name = name;
        this.pid = pid;
        this.productName = productName;
        this.mac = mac;
        this.bluetoothMacAddress = bluetoothMacAddress;
        this.leboNfcUid = leboNfcUid;
        this.versionCode = versionCode;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public String getPid() {
        return pid;
    }

    public String getProductName() {
        return productName;
    }

    public String getMac() {
        return mac;
    }

    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    public String getLeboNfcUid() {
        return leboNfcUid;
    }

    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GMDevice && Objects.equals(ip, ((GMDevice) o).ip);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ip);
    }

    @Override
    public String toString() {
        // Only ip, name and productName are printed; pid, mac and the other identifiers stay out
        // of logs.
        return "GMDevice{ip=" + ip + ", name=" + name + ", productName=" + productName + '}';
    }
}
