// Stand-in for the UPnP control point SDK's GetPositionInfo result (times in seconds).
package org.evdelix.dmc;

public class DLNA_PositionInfo {
    public int track;
    public long track_duration;
    public String track_metadata;
    public String track_uri;
    public long rel_time;
    public long abs_time;
    public int rel_count;
    public int abs_count;

    public DLNA_PositionInfo(int track, long trackDuration, String trackMetaData, String trackURI, long relTime, long absTime, int relCount, int absCount) {
        this.track = track;
        this.track_duration = trackDuration;
        this.track_metadata = trackMetaData;
        this.track_uri = trackURI;
        this.rel_time = relTime;
        this.abs_time = absTime;
        this.rel_count = relCount;
        this.abs_count = absCount;
    }
}
