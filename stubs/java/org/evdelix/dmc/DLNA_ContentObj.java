// Stand-in for the UPnP control point SDK's ContentDirectory entry (item or container of a media
// server), filled from a Browse result by UpnpController.ListDir.
package org.evdelix.dmc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DLNA_ContentObj implements Parcelable {
    public String objid;
    public String name;
    /** UPnP class, e.g. "object.container.storageFolder" or "object.item.videoItem". */
    public String container;
    public List<String> srcuri = new ArrayList<String>();

    public DLNA_ContentObj(String objid, String name, String container) {
        this.objid = objid;
        this.name = name;
        this.container = container;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(objid);
        p.writeString(name);
        p.writeString(container);
        p.writeStringList(srcuri);
    }

    public static final Parcelable.Creator<DLNA_ContentObj> CREATOR = new Parcelable.Creator<DLNA_ContentObj>() {
        public DLNA_ContentObj createFromParcel(Parcel p) {
            DLNA_ContentObj o = new DLNA_ContentObj(p.readString(), p.readString(), p.readString());
            p.readStringList(o.srcuri);
            return o;
        }

        public DLNA_ContentObj[] newArray(int n) {
            return new DLNA_ContentObj[n];
        }
    };
}
