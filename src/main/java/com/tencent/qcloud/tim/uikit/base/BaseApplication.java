package com.tencent.qcloud.tim.uikit.base;

import android.app.Application;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.pelraren.app.AppPreference;
import com.pelraren.cameralibrary.util.LogUtil;
import com.pelraren.component.blur.BlurImageView;
import com.pelraren.im.IMModule;
import com.pelraren.gmsdkplugin.RemoteControlWXModule;
import com.pelraren.gmsdkplugin.control.HttpServer;
import com.pelraren.gmsdkplugin.http.App;
import com.pelraren.gmsdkplugin.moduletool.constant.Constants;
import com.pelraren.gmsdkplugin.utils.ApplicationUtils;
import com.pelraren.module.CommonModule;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.qcloud.tim.uikit.TUIKit;

import java.util.LinkedList;

/**
 * The app's Application: sets up what the modules expect, registers the Weex modules and
 * components with the host, and keeps the app-wide state they share (mirror flag, the JS request
 * channel, the IM session's ids and JS callbacks).
 */
public class BaseApplication extends Application {
    private static final String TAG = "BaseApplication";
    private static BaseApplication instance;

    private boolean isMirror;
    private JSCallback requestCallback;
    private final LinkedList<ResponseListener> pendingResponses = new LinkedList<>();

    private String expireID;
    private String selfId;
    private JSCallback topJsCallback;
    private JSCallback remarkJSCallback;
    private JSCallback deleteFriendJSCallback;

    /** Receives the JS side's reply to a request sent with sendRequest. */
    public interface ResponseListener {
        void onResponse(JSONObject response);
    }

    public static Context getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPreference.getInstance().init(this);
        TUIKit.init(this);
        registerWeex();
        Constants.initHardCode(this);
        App.init(this);
        HttpServer.getInstance().start();
        ApplicationUtils.init(this);
    }

    /** Modules and components under the names the JS side requires them by. */
    private void registerWeex() {
        WXSDKEngine.registerModule("CommonModule", CommonModule.class);
        WXSDKEngine.registerComponent("BlurImageView", BlurImageView.class);
        // One line a module or component.
        WXSDKEngine.registerModule("IMModule", IMModule.class);
        WXSDKEngine.registerModule("RemoteControlWXModule", RemoteControlWXModule.class);
    }

    public boolean isMirror() {
        return isMirror;
    }

    public void setMirror(boolean mirror) {
        isMirror = mirror;
    }

    /** The JS function (registerReuqest) that performs the app's network requests. */
    public void setRequestCallback(JSCallback callback) {
        requestCallback = callback;
    }

    /**
     * Relays a request to JS through the registered callback; the reply comes back through
     * onResponse (recvData) to listener, replies in the order of the requests. False when JS has
     * registered no callback yet.
     */
    public boolean sendRequest(JSONObject request, ResponseListener listener) {
        JSCallback callback = requestCallback;
        if (callback == null) {
            LogUtil.e(TAG, "no request callback registered: " + request.toJSONString());
            return false;
        }
        synchronized (pendingResponses) {
            pendingResponses.add(listener);
        }
        callback.invokeAndKeepAlive(request);
        return true;
    }

    public void onResponse(JSONObject response) {
        ResponseListener listener;
        synchronized (pendingResponses) {
            listener = pendingResponses.poll();
        }
        if (listener != null) {
            listener.onResponse(response);
        } else {
            LogUtil.e(TAG, "response without a request: " + response.toJSONString());
        }
    }

    public String getExpireID() {
        return expireID;
    }

    public void setExpireID(String expireID) {
        this.expireID = expireID;
    }

    public String getSelfId() {
        return selfId;
    }

    public void setSelfId(String selfId) {
        this.selfId = selfId;
    }

    public JSCallback getTopJsCallback() {
        return topJsCallback;
    }

    public void setTopJsCallback(JSCallback topJsCallback) {
        this.topJsCallback = topJsCallback;
    }

    public JSCallback getRemarkJSCallback() {
        return remarkJSCallback;
    }

    public void setRemarkJSCallback(JSCallback remarkJSCallback) {
        this.remarkJSCallback = remarkJSCallback;
    }

    public JSCallback getDeleteFriendJSCallback() {
        return deleteFriendJSCallback;
    }

    public void setDeleteFriendJSCallback(JSCallback deleteFriendJSCallback) {
        this.deleteFriendJSCallback = deleteFriendJSCallback;
    }
}
