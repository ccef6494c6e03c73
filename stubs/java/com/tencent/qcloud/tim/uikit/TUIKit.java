// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
package com.tencent.qcloud.tim.uikit;

import android.content.Context;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit;

public class TUIKit {
    private static Context sAppContext;

    /** Called once by the Application: starts the IM SDK with no one signed in. */
    public static void init(Context context) {
        sAppContext = context.getApplicationContext();
        TIMManager.getInstance().init(sAppContext);
        ConversationManagerKit.getInstance().reset();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    /** Signs userId in with its userSig; the callback comes on the main looper. */
    public static void login(String userId, String userSig, final IUIKitCallBack callback) {
        TIMManager.getInstance().login(userId, userSig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                callback.onError("TUIKit", code, desc);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess(null);
            }
        });
    }
}
