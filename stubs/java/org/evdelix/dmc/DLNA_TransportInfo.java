// Stand-in for the UPnP control point SDK's GetTransportInfo result.
package org.evdelix.dmc;

public class DLNA_TransportInfo {
    public String cur_transport_state;
    public String cur_transport_status;
    public String cur_speed;

    public DLNA_TransportInfo(String state, String status, String speed) {
        this.cur_transport_state = state;
        this.cur_transport_status = status;
        this.cur_speed = speed;
    }
}
