// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
package com.tencent.qcloud.tim.uikit.modules.contact;

import android.text.TextUtils;

import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.friendship.TIMFriend;

import java.io.Serializable;

/** A contact row: a user, with the remark the signed-in user gave it if it is a friend. */
public class ContactItemBean implements Serializable {
    private String id;
    private String remark;
    private String nickname;
    private String avatarUrl;
    private boolean isFriend;
    private boolean isBlackList;

    public ContactItemBean(String id) {
        this.id = id;
    }

    public ContactItemBean fromFriend(TIMFriend friend) {
        setRemark(friend.getRemark());
        return fromProfile(friend.getTimUserProfile());
    }

    public ContactItemBean fromProfile(TIMUserProfile profile) {
        if (profile != null) {
            setNickname(profile.getNickName());
            setAvatarUrl(profile.getFaceUrl());
        }
        return this;
    }

    /** What a list shows for it: remark, else nickname, else id. */
    public String getShowName() {
        return !TextUtils.isEmpty(remark) ? remark : !TextUtils.isEmpty(nickname) ? nickname : id;
    }

    public String getId() {
        return id;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
    }

    public boolean isBlackList() {
        return isBlackList;
    }

    public void setBlackList(boolean blackList) {
        isBlackList = blackList;
    }
}
