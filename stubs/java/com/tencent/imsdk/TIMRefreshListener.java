// Stand-in for the Tencent IM SDK (served by no registry; its native libraries and sign-in server
// do not run here), client side of the in-memory service standin.im.ImService.
package com.tencent.imsdk;

import java.util.List;

/** Told when the signed-in user's conversations changed (a message came or went out). */
public interface TIMRefreshListener {
    void onRefreshConversation(List<TIMConversation> conversations);
}
