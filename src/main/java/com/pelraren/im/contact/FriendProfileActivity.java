/*
 * Shows a friend's profile and turns the profile layout's button events into navigation and
 * notifications. onCreate feeds the layout the "content" contact bean plus the signed-in user's
 * ids from the application, then registers one listener. That listener opens a one-to-one chat,
 * reports deletions, pinning and remark edits to JavaScript callbacks held by the application, and
 * opens the avatar preview. Both the title-bar left button and the hardware back key go through
 * goToChat, which decides between opening the chat and just closing the profile.
 */
package com.pelraren.im.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lxj.matisse.R;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.qcloud.tim.uikit.base.BaseApplication;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;
import com.tencent.qcloud.tim.uikit.modules.contact.ContactItemBean;
import com.tencent.qcloud.tim.uikit.modules.contact.FriendProfileLayout;
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit;
import com.pelraren.app.Constants;
import com.pelraren.app.IMBaseActivity;
import com.pelraren.im.chat.ChatActivity;

import io.dcloud.PandoraEntry;

public class FriendProfileActivity extends IMBaseActivity {

    private FriendProfileLayout layout;
    /**
     * Filled in onCreate from the application; goToChat compares it with the shown contact so that
     * leaving a user's own profile never opens a chat with themself.
     */
    private String selfId = null;
    /**
     * Set from the "searchFriend" extra, which defaults to false when absent; when true, leaving
     * the profile never opens a chat.
     */
    private boolean isFromSearch = false;

    private ContactItemBean info;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_friend_profile_activity);
        isFromSearch = getIntent().getBooleanExtra("searchFriend", false);
        layout = findViewById(R.id.friend_profile);
        BaseApplication application = (BaseApplication) BaseApplication.getInstance();
        selfId = application.getSelfId();
        layout.initData(getIntent().getSerializableExtra("content"), application.getExpireID(), application.getSelfId());

        layout.setOnButtonClickListener(new FriendProfileLayout.OnButtonClickListener() {
            @Override
            public void onStartConversationClick(ContactItemBean contactItemBean) {
                ChatInfo chatInfo = new ChatInfo();
                chatInfo.setType(TIMConversationType.C2C);
                chatInfo.setId(contactItemBean.getId());
                // The chat title falls back from remark to nickname to the raw id: an empty remark
                // with nickname "Ann" gives "Ann", and if both are empty the id is used.
                String chatName = contactItemBean.getId();
                if (!TextUtils.isEmpty(contactItemBean.getRemark())) {
                    chatName = contactItemBean.getRemark();
                } else if (!TextUtils.isEmpty(contactItemBean.getNickname())) {
                    chatName = contactItemBean.getNickname();
                }
                chatInfo.setChatName(chatName);
                Intent intent = new Intent(BaseApplication.getInstance(), ChatActivity.class);
                intent.putExtra(Constants.IM_CHAT_INFO, chatInfo);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseApplication.getInstance().startActivity(intent);
            }

            @Override
            public void onDeleteFriendClick(String userID) {
                // Each JavaScript callback below may be null, in which case the event is not
                // reported and the rest of the handler still runs.
                JSCallback callback = application.getDeleteFriendJSCallback();
                if (callback != null) {
                    JSONObject jsonObject = new JSONObject();
                    // The conversation id is the C2C prefix joined to the user id, so user "u1" is
                    // reported as "C2Cu1".
                    jsonObject.put("conversationID", "C2C" + userID);
                    callback.invokeAndKeepAlive(jsonObject);
                }
                Intent intent = new Intent(BaseApplication.getInstance(), PandoraEntry.class);
                startActivity(intent);
                finish();
                // overridePendingTransition has to follow finish() directly for Android to use
                // these close animations instead of the default.
                overridePendingTransition(R.anim.close_enter_anim, R.anim.close_exit_anim);
            }

            @Override
            public void onSetTop(String id, boolean top) {
                // Pinning is applied to the conversation list first; the callback then receives
                // the same top flag and user id.
                ConversationManagerKit.getInstance().setConversationTop(id, top);
                JSCallback callback = application.getTopJsCallback();
                if (callback != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("top", top);
                    jsonObject.put("userID", id);
                    callback.invokeAndKeepAlive(jsonObject);
                }
            }

            @Override
            public void onSetRemark(String id, String remark) {
                JSCallback callback = application.getRemarkJSCallback();
                if (callback != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("remark", remark);
                    jsonObject.put("userID", id);
                    callback.invokeAndKeepAlive(jsonObject);
                }
            }

            @Override
            public void onLeftClickListener(View view, ContactItemBean contactItemBean) {
                // Routing the title-bar back button through goToChat makes it behave the same as
                // the hardware back key.
                goToChat(contactItemBean);
            }

            @Override
            public void onAvatarClick(String avatarUrl) {
                // An empty or null URL is ignored, so the preview only opens when there is an
                // image to load.
                if (!TextUtils.isEmpty(avatarUrl)) {
                    Intent intent = new Intent(FriendProfileActivity.this, AvatarPreviewActivity.class);
                    intent.putExtra("avatarUrl", avatarUrl);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Opens the C2C chat only when the contact exists, its id differs from selfId, and both
     * layout.isFromContact() and isFromSearch are false; in every other case the profile just
     * closes. The chat branch starts ChatActivity without finishing this activity.
     */
    private void goToChat(ContactItemBean contactItemBean) {
        if (contactItemBean != null
                && !contactItemBean.getId().equals(selfId)
                && !layout.isFromContact()
                && !isFromSearch) {
            ChatInfo chatInfo = new ChatInfo();
            chatInfo.setType(TIMConversationType.C2C);
            chatInfo.setId(contactItemBean.getId());
            String chatName = contactItemBean.getId();
            if (!TextUtils.isEmpty(contactItemBean.getRemark())) {
                chatName = contactItemBean.getRemark();
            } else if (!TextUtils.isEmpty(contactItemBean.getNickname())) {
                chatName = contactItemBean.getNickname();
            }
            chatInfo.setChatName(chatName);
            Intent intent = new Intent(BaseApplication.getInstance(), ChatActivity.class);
            intent.putExtra(Constants.IM_CHAT_INFO, chatInfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseApplication.getInstance().startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 跳转会话界面
            goToChat(layout.getmContactInfo());
            // Returning true consumes the back key, so the default back handling never runs and
            // goToChat alone decides whether the screen closes.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
