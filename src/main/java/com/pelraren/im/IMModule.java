/*
 * Bridges the TIM IM SDK and TUIKit to Weex JavaScript through @JSMethod calls. It covers login
 * and logout, profile updates, opening the chat, friend and search screens, deleting
 * conversations, registering JS event callbacks, and reading the pinned and full conversation
 * lists. Results go back through JSCallback, mostly as JSON built by result or
 * convertConversationData. Conversation IDs cross the bridge as "C2C" plus the peer id. Methods
 * that receive one remove that text before calling the SDK, and methods that return one add it.
 */
package com.pelraren.im;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.friendship.TIMFriend;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.BaseApplication;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit;
import com.tencent.qcloud.tim.uikit.modules.conversation.base.ConversationInfo;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfoUtil;
import com.tencent.qcloud.tim.uikit.utils.SharedPreferenceUtils;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;
import com.pelraren.app.Constants;
import com.pelraren.cameralibrary.util.LogUtil;
import com.pelraren.im.chat.ChatActivity;
import com.pelraren.im.contact.SearchFriendActivity;
import com.pelraren.im.login.UserInfo;
import com.pelraren.im.main.IMMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class IMModule extends WXModule {
    String TAG = "IMModule";

    @JSMethod(uiThread = true)
    public void login(JSONObject options, JSCallback callback) {
        LogUtil.d(TAG, options.toJSONString());
        BaseApplication baseApplication = (BaseApplication) BaseApplication.getInstance();
        // The "expectId" option is stored through setExpireID and "uid" as the self id before
        // login starts, so both are set even if login fails.
        baseApplication.setExpireID(options.getString("expectId"));
        baseApplication.setSelfId(options.getString("uid"));
        // Logs in with the "uid" and "userSig" options; the callback answers JS with result(),
        // false with the SDK's code and message on error.
        TUIKit.login(options.getString("uid"), options.getString("userSig"), new IUIKitCallBack() {
            @Override
            public void onError(String module, int errCode, String errMsg) {
                LogUtil.i(TAG, "imLogin errorCode = " + errCode + ", errorInfo = " + errMsg);
                callback.invoke(result(false, errCode, errMsg));
            }

            @Override
            public void onSuccess(Object data) {
                LogUtil.i(TAG, "Login Success");
                // Auto-login is switched on only after a successful login.
                UserInfo.getInstance().setAutoLogin(true);
                // JS is answered before the conversation list loads; that load's outcome is not
                // reported.
                callback.invoke(result(true, 0, null));
                // 登录成功后加载会话列表
                ConversationManagerKit.getInstance().loadConversation(new IUIKitCallBack() {
                    @Override
                    public void onError(String module, int errCode, String errMsg) {

                    }

                    @Override
                    public void onSuccess(Object data) {

                    }
                });


            }
        });
    }

    /**
     * What login and logout answer JS, and updateProfile on an error: {"success":true} or
     * {"success":false,"code","desc"}.
     */
    private static JSONObject result(boolean success, int code, String desc) {
        JSONObject data = new JSONObject();
        data.put("success", success);
        // code and desc are only added on failure, so a success answer is just {"success":true}.
        if (!success) {
            data.put("code", code);
            data.put("desc", desc);
        }
        return data;
    }

    @JSMethod(uiThread = true)
    public void showChatList() {
        Intent intent = new Intent(mWXSDKInstance.getContext(), IMMainActivity.class);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    @JSMethod(uiThread = true)
    public void showFriendList() {
        // Opens the same activity as showChatList.
        Intent intent = new Intent(mWXSDKInstance.getContext(), IMMainActivity.class);
        mWXSDKInstance.getContext().startActivity(intent);

    }

    @JSMethod(uiThread = true)
    public void showChat(JSONObject options) {
        // Always opens a one-to-one chat, whatever the conversation was.
        ChatInfo chatInfo = new ChatInfo();
        chatInfo.setType(TIMConversationType.C2C);
        // IDs handed to JS are "C2C" + peer id; the chat needs the peer id.
        chatInfo.setId(options.getString("conversationId").replace("C2C", ""));
        chatInfo.setChatName(options.getString("name"));
        Intent intent = new Intent(mWXSDKInstance.getContext(), ChatActivity.class);
        intent.putExtra(Constants.IM_CHAT_INFO, chatInfo);
        mWXSDKInstance.getContext().startActivity(intent);

    }

    @JSMethod(uiThread = true)
    public void showSearchFriend() {
        Intent intent = new Intent(mWXSDKInstance.getContext(), SearchFriendActivity.class);
        mWXSDKInstance.getContext().startActivity(intent);
    }


    @JSMethod(uiThread = true)
    public void deleteConversation(String conversationId, JSCallback successCallback) {
        // A null or empty id skips the delete, but JS is still told success; the callback always
        // receives {"success":true}.
        if (!TextUtils.isEmpty(conversationId)) {
            // replace removes every "C2C" in the string, not only the leading one: "C2Cabc"
            // becomes "abc".
            String id = conversationId.replace("C2C", "");
            ConversationManagerKit.getInstance().deleteConversation(id, false);
        }
        JSONObject data = new JSONObject();
        data.put("success", true);
        successCallback.invoke(data);

    }


    @JSMethod(uiThread = true)
    public void onChange(String type, JSCallback callback) {
        BaseApplication baseApplication = (BaseApplication) BaseApplication.getInstance();
        // Stores the callback on the application object under the given kind; any other type
        // string is ignored.
        switch (type) {
            case "top":
                baseApplication.setTopJsCallback(callback);
                break;
            case "remark":
                baseApplication.setRemarkJSCallback(callback);
                break;
            case "deleteFriend":
                baseApplication.setDeleteFriendJSCallback(callback);
                break;
        }

    }


    @JSMethod(uiThread = true)
    public void on(String event, JSCallback callback) {
        // Only KICKED_OUT and CONVERSATION_LIST_UPDATED keep the callback; MESSAGE_RECEIVED, ERROR
        // and unknown events drop it.
        switch (event) {
            case "TIM.EVENT.MESSAGE_RECEIVED":
                break;
            case "TIM.EVENT.ERROR":
                break;
            case "TIM.EVENT.KICKED_OUT":
                imStateManager.setOfflineJsCallBack(callback);
                break;
            case "TIM.EVENT.CONVERSATION_LIST_UPDATED":
                imStateManager.setUpdateJsCallback(callback);
                break;
        }
    }


    /**
     * Created with the module instance, so it exists before on() runs even though it is declared
     * after it.
     */
    private IMStateManager imStateManager = new IMStateManager();


    @JSMethod(uiThread = true)
    public void updateProfile(JSONObject options, JSCallback jsCallback) {
        // A missing "avatar" or "name" key gives null, and a missing "gender" key gives -1.
        String faceUrl = options.containsKey("avatar") ? options.getString("avatar") : null;
        String nickName = options.containsKey("name") ? options.getString("name") : null;
        int gender = options.containsKey("gender") ? options.getInteger("gender") : -1;
        HashMap<String, Object> profileMap = new HashMap<>();
        if (!TextUtils.isEmpty(faceUrl)) {
            profileMap.put("Tag_Profile_IM_Image", faceUrl);
        }
        if (!TextUtils.isEmpty(nickName)) {
            profileMap.put("Tag_Profile_IM_Nick", nickName);
        }
        // Only 1 and 2 are sent, so -1 or any other value leaves the stored gender as it is.
        if (gender == 1 || gender == 2) {
            profileMap.put("Tag_Profile_IM_Gender", gender);
        }
        // 更新资料
        TIMFriendshipManager.getInstance().modifySelfProfile(profileMap, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                LogUtil.e(TAG, "modifySelfProfile err code = " + code + ", desc = " + desc);
                ToastUtil.toastShortMessage("Error code = " + code + ", desc = " + desc);
                jsCallback.invoke(result(false, code, desc));
            }

            @Override
            public void onSuccess() {
                LogUtil.i(TAG, "modifySelfProfile success");
                // On success JS receives the plain string "success", not the result() JSON used on
                // error.
                jsCallback.invoke("success");
            }
        });
    }


    private LinkedList<ConversationInfo> mTopLinkedList = new LinkedList<>();
    private ArrayList<String> topArrayList = new ArrayList<>();
    private static final String SP_NAME = "top_conversion_list";
    private static final String TOP_LIST = "top_list";

    /**
     * Runs off the UI thread and returns its value directly instead of through a callback.
     */
    @JSMethod(uiThread = false)
    public Object[] topConversationList() {
        // The preferences file is named after the logged-in user plus SP_NAME, so user "u1" reads
        // "u1top_conversion_list"; each account has its own pinned list.
        mTopLinkedList = SharedPreferenceUtils.getListData(TUIKit.getAppContext().getSharedPreferences(TIMManager.getInstance().getLoginUser() + SP_NAME, Context.MODE_PRIVATE), TOP_LIST, ConversationInfo.class);
        // topArrayList is a field reused across calls, so it is cleared before being refilled.
        topArrayList.clear();
        for (
                ConversationInfo conversationInfo : mTopLinkedList) {
            LogUtil.d(TAG, conversationInfo.toString());
            topArrayList.add("C2C" + conversationInfo.getId());
        }
        // Returns the pinned ids in stored order, each prefixed with "C2C" to match the ids from
        // getConversationList.
        return topArrayList.toArray();
    }


    @JSMethod(uiThread = true)
    public void logout(JSCallback jsCallback) {
        LogUtil.d(TAG, "logout");
        // The local token and auto-login flag are cleared before the SDK call, so they stay
        // cleared even if logout fails.
        UserInfo.getInstance().setToken("");
        UserInfo.getInstance().setAutoLogin(false);
        TIMManager.getInstance().logout(new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                LogUtil.e(TAG, "logout err code = " + code + ", desc = " + desc);
                jsCallback.invoke(result(false, code, desc));
            }

            @Override
            public void onSuccess() {
                jsCallback.invoke(result(true, 0, null));
            }
        });

    }


    /**
     * 会话列表
     */
    private ArrayList<JSONObject> conversationList = new ArrayList<>();

    @JSMethod(uiThread = true)
    public void getConversationList(JSCallback jsCallback) {
        List<TIMConversation> conversationInfoList = TIMManager.getInstance().getConversationList();
        // The list is a reused field; clearing it keeps earlier calls' entries out of the answer.
        conversationList.clear();
        for (TIMConversation conversationInfo : conversationInfoList) {
            JSONObject conversationData = convertConversationData(conversationInfo);
            conversationList.add(conversationData);

        }
        JSONObject param = new JSONObject();
        param.put("conversationList", conversationList);
        JSONObject data = new JSONObject();
        // JS receives {"data":{"conversationList":[...]}}.
        data.put("data", param);
        jsCallback.invoke(data);
    }

    private JSONObject convertConversationData(TIMConversation conversationInfo) {
        JSONObject conversation = new JSONObject();
        JSONObject lastMessage = new JSONObject();
        JSONObject payload = new JSONObject();
        JSONObject userProfile = new JSONObject();
        // The id is "C2C" plus the peer even for group conversations; only the "type" field tells
        // the two apart.
        conversation.put("conversationID", String.format("C2C%1$s", conversationInfo.getPeer()));
        conversation.put("unreadCount", conversationInfo.getUnreadMessageNum());
        conversation.put("type", conversationInfo.getType() == TIMConversationType.C2C ? "C2C" : "GROUP");
        if (conversationInfo.getLastMsg() != null) {
            lastMessage.put("lastTime", conversationInfo.getLastMsg().timestamp());
            lastMessage.put("lastSequence", conversationInfo.getLastMsg().getSeq());
            lastMessage.put("fromAccount", conversationInfo.getLastMsg().getSender());
            // The second argument is true for group conversations; when the conversion yields
            // several entries, the last one is reported.
            List<MessageInfo> msgs = MessageInfoUtil.TIMMessage2MessageInfo(conversationInfo.getLastMsg(), conversationInfo.getType() == TIMConversationType.Group);
            if (msgs != null && msgs.size() > 0) {
                lastMessage.put("messageForShow", generatorPayLoad(msgs.get(msgs.size() - 1)));
                lastMessage.put("type", generatorMessageType(msgs.get(msgs.size() - 1)));
                payload.put("text", generatorPayLoad(msgs.get(msgs.size() - 1)));
                lastMessage.put("payload", payload);
            }
            // lastMessage is only added when a last message exists, so an empty conversation has
            // no lastMessage key.
            lastMessage.put("isRevoked", conversationInfo.getLastMsg().status() == TIMMessageStatus.HasRevoked);
            conversation.put("lastMessage", lastMessage);

        }
        userProfile.put("userID", conversationInfo.getPeer());
        String showName = "";
        TIMUserProfile timUserProfile = TIMFriendshipManager.getInstance().queryUserProfile(conversationInfo.getPeer());
        if (timUserProfile != null) {
            showName = timUserProfile.getNickName();
            userProfile.put("avatar", timUserProfile.getFaceUrl());
        }
        TIMFriend timFriend = TIMFriendshipManager.getInstance().queryFriend(conversationInfo.getPeer());
        // A non-empty friend remark wins over the profile nickname: nickname "Ann" with remark
        // "Boss" gives nick "Boss"; with no profile and no remark, nick is empty.
        if (timFriend == null || TextUtils.isEmpty(timFriend.getRemark())) {
            userProfile.put("nick", showName);
        } else {
            showName = timFriend.getRemark();
            userProfile.put("nick", showName);
        }
        conversation.put("userProfile", userProfile);
        LogUtil.d(TAG, conversation.toJSONString());
        return conversation;
    }

    private String generatorPayLoad(MessageInfo messageInfo) {
        // The message's extra object as text, or an empty string when there is none.
        if (messageInfo == null || messageInfo.getExtra() == null) {
            return "";
        }
        return messageInfo.getExtra().toString();
    }

    private String generatorMessageType(MessageInfo messageInfo) {

        if (messageInfo == null) {
            return "";
        }
        int type = messageInfo.getMsgType();
        // 消息类型: 0 文本, 32 图片, 48 语音, 64 视频, 80 文件, 275 撤回
        switch (type) {
            case 32:
                return "V2TIMImageElem";
            case 64:
                return "V2TIMVideoElem";
            // Values are compared against the constants of MessageInfo, named or literal.
            case MessageInfo.MSG_TYPE_TEXT:
                return "V2TIMTextElem";
            case 48:
                return "V2TIMSoundElem";
            case 80:
                return "V2TIMFileElem";
            // A revoked message returns a sentence for display rather than an element type name,
            // worded by whether the user sent it.
            case MessageInfo.MSG_STATUS_REVOKE:
                return messageInfo.isSelf() ? "你撤回了一条消息" : "对方撤回了一条消息";
        }
        // Any other type gives an empty string.
        return "";
    }

}
