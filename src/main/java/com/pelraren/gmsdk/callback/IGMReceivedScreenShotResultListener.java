/*
 * Called on the main looper; url is null when the request fails or the reply has no "url".
 */
package com.pelraren.gmsdk.callback;

/**
 * 截屏回调: 电视端截图的下载地址
 */
public interface IGMReceivedScreenShotResultListener {
    void onReceivedScreenShotResult(String url);
}
