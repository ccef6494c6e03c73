// Stand-in for the UPnP control point SDK's device record (the original is backed by a native
// stack): one UPnP device found by SSDP, as UpnpController lists it.
package org.evdelix.dmc;

import android.os.Parcel;
import android.os.Parcelable;

public class DLNA_DeviceData implements Parcelable {
    public String devicename;
    /** Bare UUID of the device (UDN without "uuid:"). */
    public String URN;
    public String serialNumber;
    public String[] iconurl;
    public int iconurlSize;
    public String localip;
    public int type;
    public int maxVolume = 100;
    public int minVolume = 0;
    public int stepVolume = 1;

    public DLNA_DeviceData(String devicename, String URN, String serialNumber, String[] iconurl, String localip, int type) {
        this.devicename = devicename;
        this.URN = URN;
        this.serialNumber = serialNumber;
        this.iconurl = iconurl;
        this.iconurlSize = iconurl == null ? 0 : iconurl.length;
        this.localip = localip;
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(devicename);
        p.writeString(URN);
        p.writeString(serialNumber);
        p.writeStringArray(iconurl);
        p.writeString(localip);
        p.writeInt(type);
        p.writeInt(maxVolume);
        p.writeInt(minVolume);
        p.writeInt(stepVolume);
    }

    public static final Parcelable.Creator<DLNA_DeviceData> CREATOR = new Parcelable.Creator<DLNA_DeviceData>() {
        public DLNA_DeviceData createFromParcel(Parcel p) {
            DLNA_DeviceData d = new DLNA_DeviceData(p.readString(), p.readString(), p.readString(), p.createStringArray(), p.readString(), p.readInt());
            d.maxVolume = p.readInt();
            d.minVolume = p.readInt();
            d.stepVolume = p.readInt();
            return d;
        }

        public DLNA_DeviceData[] newArray(int n) {
            return new DLNA_DeviceData[n];
        }
    };
}
