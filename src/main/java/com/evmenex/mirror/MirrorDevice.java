package com.evmenex.mirror;

/**
 * A mirror receiver found by a search (SearchMirrorDeviceListener.findDevice).
 */
public class MirrorDevice {
}
