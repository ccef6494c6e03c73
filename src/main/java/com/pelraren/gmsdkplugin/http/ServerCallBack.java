package com.pelraren.gmsdkplugin.http;

/** HttpManager 请求结果, 在主线程回调 */
public interface ServerCallBack {
    /** 2xx, 响应正文 */
    void responseSuccessful(String result);

    /** 4xx */
    void responseClientFailure(String result, int code);

    /** 5xx 及其他 */
    void responseServerFailure(String result, int code);

    /** 连不上或读写失败 */
    void netWorkFailure(String msg);
}
