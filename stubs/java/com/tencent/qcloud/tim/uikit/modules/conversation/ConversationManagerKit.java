// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
// The conversation list of the signed-in user, pinned ones first; the pinned list is kept per user
// in the preferences "<loginUser>top_conversion_list" under "top_list".
package com.tencent.qcloud.tim.uikit.modules.conversation;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.friendship.TIMFriend;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.modules.conversation.base.ConversationInfo;
import com.tencent.qcloud.tim.uikit.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ConversationManagerKit {
    private static final String SP_NAME = "top_conversion_list";
    private static final String TOP_LIST = "top_list";
    private static final ConversationManagerKit sInstance = new ConversationManagerKit();

    private List<ConversationInfo> mConversations = new ArrayList<>();

    public static ConversationManagerKit getInstance() {
        return sInstance;
    }

    /** Forgets the loaded list. */
    public void reset() {
        mConversations = new ArrayList<>();
    }

    /** Loads the list (pinned first, then newest first); callBack.onSuccess gets the List<ConversationInfo>. */
    public void loadConversation(IUIKitCallBack callBack) {
        List<ConversationInfo> pinned = new ArrayList<>();
        List<ConversationInfo> others = new ArrayList<>();
        for (TIMConversation conversation : TIMManager.getInstance().getConversationList()) {
            ConversationInfo info = new ConversationInfo(conversation.getPeer(), showName(conversation.getPeer()));
            info.setUnRead(conversation.getUnreadMessageNum());
            if (conversation.getLastMsg() != null) {
                info.setLastMessage(conversation.getLastMsg().getText());
            }
            info.setTop(isTopConversation(info.getId()));
            (info.isTop() ? pinned : others).add(info);
        }
        pinned.addAll(others);
        mConversations = pinned;
        // This stub calls onSuccess at once, on the calling thread, with a plain List copy, unlike
        // TUIKit, which passes its ConversationProvider to onSuccess.
        callBack.onSuccess(new ArrayList<>(pinned));
    }

    public void deleteConversation(String id, boolean isGroup) {
        TIMManager.getInstance().deleteConversation(isGroup ? TIMConversationType.Group : TIMConversationType.C2C, id);
        setConversationTop(id, false);
        for (Iterator<ConversationInfo> it = mConversations.iterator(); it.hasNext(); ) {
            if (it.next().getId().equals(id)) {
                it.remove();
            }
        }
    }

    /** Pins (top) or unpins the conversation with id. */
    public void setConversationTop(String id, boolean top) {
        LinkedList<ConversationInfo> list = SharedPreferenceUtils.getListData(preferences(), TOP_LIST, ConversationInfo.class);
        for (Iterator<ConversationInfo> it = list.iterator(); it.hasNext(); ) {
            if (it.next().getId().equals(id)) {
                it.remove();
            }
        }
        if (top) {
            ConversationInfo info = new ConversationInfo(id, showName(id));
            info.setTop(true);
            list.addFirst(info);
        }
        SharedPreferenceUtils.putListData(preferences(), TOP_LIST, list);
        for (ConversationInfo info : mConversations) {
            if (info.getId().equals(id)) {
                info.setTop(top);
            }
        }
    }

    public boolean isTopConversation(String id) {
        for (ConversationInfo info : SharedPreferenceUtils.getListData(preferences(), TOP_LIST, ConversationInfo.class)) {
            if (info.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static SharedPreferences preferences() {
        return TUIKit.getAppContext().getSharedPreferences(TIMManager.getInstance().getLoginUser() + SP_NAME, Context.MODE_PRIVATE);
    }

    /** The friend's remark, else the nickname, else the id. */
    private static String showName(String id) {
        TIMFriend friend = TIMFriendshipManager.getInstance().queryFriend(id);
        if (friend != null && !TextUtils.isEmpty(friend.getRemark())) {
            return friend.getRemark();
        }
        TIMUserProfile profile = TIMFriendshipManager.getInstance().queryUserProfile(id);
        return profile != null && !TextUtils.isEmpty(profile.getNickName()) ? profile.getNickName() : id;
    }
}
