/*
 * Installs one TIMUserConfig when the class is first loaded. Its listeners forward SDK events to
 * two static JS callbacks. The setters only replace those static fields, so the most recent call
 * wins for every instance, and an event that arrives while a field is null is dropped. On a
 * refresh, the conversation list is rebuilt through IMModule.getConversationList and whatever that
 * produces is relayed.
 */
package com.pelraren.im;

import com.alibaba.fastjson.JSONObject;
import com.pelraren.cameralibrary.util.LogUtil;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMRefreshListener;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserStatusListener;

import java.util.List;

/**
 * Hands the IM SDK's state changes to JS: being pushed offline by a sign-in elsewhere
 * (TIM.EVENT.KICKED_OUT) and a changed conversation list (TIM.EVENT.CONVERSATION_LIST_UPDATED,
 * with the list in getConversationList's shape). The SDK keeps one set of listeners, so the JS
 * callbacks are shared by every IMModule.
 */
public class IMStateManager {
    private static final String TAG = "IMStateManager";
    private static JSCallback sOfflineJsCallBack;
    private static JSCallback sUpdateJsCallback;

    static {
        // The static block runs once, on first class load, so the user config is installed before
        // any setter can store a callback.
        TIMManager.getInstance().setUserConfig(new TIMUserConfig()
                .setUserStatusListener(new TIMUserStatusListener() {
                    @Override
                    public void onForceOffline() {
                        LogUtil.i(TAG, "onForceOffline");
                        // The field is copied to a local so a setter running at the same time
                        // cannot null it between the check and the call.
                        JSCallback callback = sOfflineJsCallBack;
                        if (callback != null) {
                            JSONObject data = new JSONObject();
                            data.put("name", "TIM.EVENT.KICKED_OUT");
                            // invokeAndKeepAlive leaves the JS callback usable for later
                            // kick-outs.
                            callback.invokeAndKeepAlive(data);
                        }
                    }
                })
                .setRefreshListener(new TIMRefreshListener() {
                    @Override
                    public void onRefreshConversation(List<TIMConversation> conversations) {
                        final JSCallback callback = sUpdateJsCallback;
                        if (callback != null) {
                            // The list is rebuilt through getConversationList rather than from the
                            // conversations argument. Both invoke and invokeAndKeepAlive map to
                            // invokeAndKeepAlive, so the JS callback stays registered for later
                            // updates.
                            new IMModule().getConversationList(new JSCallback() {
                                @Override
                                public void invoke(Object data) {
                                    callback.invokeAndKeepAlive(data);
                                }

                                @Override
                                public void invokeAndKeepAlive(Object data) {
                                    callback.invokeAndKeepAlive(data);
                                }
                            });
                        }
                    }
                }));
    }

    public void setOfflineJsCallBack(JSCallback callback) {
        sOfflineJsCallBack = callback;
    }

    public void setUpdateJsCallback(JSCallback callback) {
        sUpdateJsCallback = callback;
    }
}
