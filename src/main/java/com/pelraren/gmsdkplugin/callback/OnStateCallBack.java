package com.pelraren.gmsdkplugin.callback;

/** 操作结果回调: true 成功, false 失败 */
public interface OnStateCallBack {
    void state(boolean success);
}
