// Stand-in for the Lebo cast SDK's mirroring (the vendor SDK is served by no registry): it finds no
// Lebo receivers and cannot mirror, so MirrorProxy.chooseMirrorService takes the LaYu (DLNA) path.
package com.evmenex.mirror;

import android.app.Activity;
import android.content.Context;

public class LeBoMirrorProxy {
    private static LeBoMirrorProxy sInstance;

    public static synchronized LeBoMirrorProxy getInstance() {
        if (sInstance == null) {
            sInstance = new LeBoMirrorProxy();
        }
        return sInstance;
    }

    public void initMirror(Context context) {
    }

    /** No Lebo receivers exist, so a search finds none. */
    public void startSearchLeBoMirrorDevice(Activity activity) {
    }

    public void reSearchDevice() {
    }

    /** The Lebo path is not available: false, so the caller falls back to the DLNA mirror. */
    public boolean startLeboMirror(String name) {
        return false;
    }

    /** Nothing mirrors through Lebo, so stopping, releasing and settings have nothing to act on. */
    public void stopMirror() {
    }

    public void release() {
    }

    public void setMirrorQuality(int quality) {
    }

    public void setTvOffMirrorListener(MirrorProxy.TvOffMirrorListener listener) {
    }

    /** Nothing waits for a Lebo permission. */
    public static boolean checkNotGrandMirrorPermission(Object object) {
        return false;
    }

    /** An NFC tag names no Lebo receiver here: the listener finds no device. */
    public void startNfcMirror(String intent, MirrorProxy.SearchMirrorDeviceListener listener) {
    }
}
