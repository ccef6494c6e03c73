// Stand-in for the UPnP control point SDK's MediaInfo result; only the type is used.
package org.evdelix.dmc;

public class DLNA_MediaInfo {
}
