/*
 * Fans connection-state changes out to registered listeners from one process-wide instance. The
 * payload is an Object: Heartbeat sends "-3" when the link is lost, and DeviceKeepAliveManager
 * sends "true" when it recovers.
 */
package com.pelraren.gmsdkplugin.control;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备连接状态的分发: 心跳断开时发 "-3", 连接恢复时发 "true".
 */
public class DeviceConnectManager {

    private static final DeviceConnectManager INSTANCE = new DeviceConnectManager();

    /**
     * A copy-on-write list, so a listener may register or unregister during
     * notifyAllDeviceConnectChange; the loop walks the snapshot taken when it began.
     */
    private final CopyOnWriteArrayList<DeviceConnectListener> mListeners = new CopyOnWriteArrayList<>();

    public static DeviceConnectManager getInstance() {
        return INSTANCE;
    }

    /** 同一个监听只注册一次 */
    public void registerDeviceConnectListener(DeviceConnectListener listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
    }

    public void unregisterDeviceConnectListener(DeviceConnectListener listener) {
        mListeners.remove(listener);
    }

    public void notifyAllDeviceConnectChange(Object data) {
        for (DeviceConnectListener listener : mListeners) {
            listener.onDeviceConnected(data);
        }
    }

    public interface DeviceConnectListener {
        void onDeviceConnected(Object data);
    }
}
