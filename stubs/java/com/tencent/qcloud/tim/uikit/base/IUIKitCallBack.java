// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
package com.tencent.qcloud.tim.uikit.base;

public interface IUIKitCallBack {
    void onSuccess(Object data);

    void onError(String module, int errCode, String errMsg);
}
