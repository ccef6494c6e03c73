/*
 * Single shared registry of NetConnectChangeListener objects that NetBroadcastManager drives in
 * two stages: notifyNetChange calls netChange on each listener, and notifyAllNetChange calls
 * netAllChange. Registration ignores a listener already present and removal ignores one that is
 * absent, so each listener is held at most once and is called once per notification, in
 * registration order.
 */
package com.pelraren.gmsdkplugin.utils;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetChangeManager {
    private static final String TAG = "NetChangeManager";
    public static NetChangeManager sNetChangeManager;
    /**
     * Copy-on-write, so notify walks a snapshot: a listener may register or unregister from inside
     * netChange or netAllChange, or from another thread, while a broadcast is being delivered.
     */
    private CopyOnWriteArrayList<NetConnectChangeListener> mListenerList = new CopyOnWriteArrayList<>();


    private NetChangeManager() {

    }

    /**
     * Lazily creates the shared instance under a class lock.
     */
    public static NetChangeManager getInstance() {
        if (sNetChangeManager == null) {
            synchronized (NetChangeManager.class) {
                if (sNetChangeManager == null) {
                    sNetChangeManager = new NetChangeManager();
                }
            }
        }
        return sNetChangeManager;
    }

    /**
     * 取消网络变化监听的注册
     */
    public synchronized void unregisterNetChangeListener(NetConnectChangeListener listener) {
        if (mListenerList != null && mListenerList.contains(listener)) {
            mListenerList.remove(listener);
            LogUtil.w(TAG, ".........   注销监听");
        }
    }

    /**
     * 注册网络变化监听
     */
    public synchronized void registerNetChangeListener(NetConnectChangeListener listener) {
        if (mListenerList != null && !mListenerList.contains(listener)) {
            mListenerList.add(listener);
            LogUtil.w(TAG, ".........   注册监听");
        }
    }

    /**
     * 网络监听接口
     */
    public interface NetConnectChangeListener {
        // first 通知
        void netChange(Object obj);

        //second 通知
        void netAllChange(Object obj);
    }

    /**
     * 第一次通知
     */
    public void notifyNetChange(Object obj) {
        LogUtil.w("网络变化", "开始通知监听");
        if (mListenerList == null || mListenerList.size() < 0) {
            return;
        }
        // Walks a snapshot of the list. A listener that throws stops delivery to the listeners
        // after it, since nothing here catches the exception.
        for (NetConnectChangeListener netChangeListener : mListenerList) {
            netChangeListener.netChange(obj);
            LogUtil.w("网络变化", "遍历监听");
        }
    }

    /**
     * 第二次通知
     */
    public void notifyAllNetChange(Object obj) {
        LogUtil.w("网络变化", "开始通知监听");
        if (mListenerList == null || mListenerList.size() < 0) {
            return;
        }
        // Same walk for the second stage. When NetBroadcastManager sends both stages, this one
        // runs after notifyNetChange.
        for (NetConnectChangeListener netChangeListener : mListenerList) {
            netChangeListener.netAllChange(obj);
            LogUtil.w("网络变化", "遍历监听");

        }
    }
}
