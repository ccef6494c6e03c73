// Stand-in for the UPnP control point SDK's ConnectionInfo result; only the type is used.
package org.evdelix.dmc;

public class DLNA_ConnectionInfo {
}
