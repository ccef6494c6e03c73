// Stand-in for the Tencent IM SDK (served by no registry; its native libraries and sign-in server
// do not run here), client side of the in-memory service standin.im.ImService.
package com.tencent.imsdk;

/** Told when another sign-in of the same user pushed this one offline. */
public interface TIMUserStatusListener {
    void onForceOffline();
}
