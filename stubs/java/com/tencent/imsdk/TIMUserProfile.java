// Stand-in for the Tencent IM SDK (served by no registry; its native libraries and sign-in server
// do not run here), client side of the in-memory service standin.im.ImService.
package com.tencent.imsdk;

import standin.im.ImService;

/** A snapshot of a user's profile. */
public class TIMUserProfile {
    private final String identifier;
    private final String nickName;
    private final String faceUrl;
    private final int gender;

    TIMUserProfile(ImService.User user) {
        identifier = user.id;
        nickName = user.nick;
        faceUrl = user.face;
        gender = user.gender;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getNickName() {
        return nickName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public int getGender() {
        return gender;
    }
}
