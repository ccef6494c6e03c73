// Stand-in for the Tencent IM SDK (served by no registry; its native libraries and sign-in server
// do not run here), client side of the in-memory service standin.im.ImService.
package com.tencent.imsdk.friendship;

import com.tencent.imsdk.TIMUserProfile;

/** A friend of the signed-in user: the remark given to it and its profile. */
public class TIMFriend {
    private final String identifier;
    private final String remark;
    private final TIMUserProfile profile;

    public TIMFriend(String identifier, String remark, TIMUserProfile profile) {
        this.identifier = identifier;
        this.remark = remark;
        this.profile = profile;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getRemark() {
        return remark;
    }

    public TIMUserProfile getTimUserProfile() {
        return profile;
    }
}
