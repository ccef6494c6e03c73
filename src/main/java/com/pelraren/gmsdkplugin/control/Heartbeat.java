/*
 * Polls the shared device proxy on the main thread and remembers the IP of the last connected
 * device. When a poll finds the proxy disconnected after an IP was seen, it sets mLost and sends
 * "-3" once. It then stops checking until startTimer runs again, which DeviceKeepAliveManager does
 * once the link is back. getLostDeviceIp is how that class learns which device to reconnect.
 */
package com.pelraren.gmsdkplugin.control;

import android.os.Handler;
import android.os.Looper;

import com.pelraren.gmsdk.bean.device.GMDevice;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdk.connect.IGMDeviceProxy;
import com.pelraren.gmsdkplugin.utils.LogUtil;

/**
 * 心跳检测: 每个心跳周期 (gmsdk.heartbeat.interval, 默认 3000 ms) 查看与电视的连接,
 * 连接断开时通知 "-3". 断开的设备由 DeviceKeepAliveManager 连回, 连回后心跳重新开始.
 */
public class Heartbeat {

    private static final String TAG = "Heartbeat";
    public static final String DISCONNECT_BY_HEART = "-3";

    private static final Heartbeat INSTANCE = new Heartbeat();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning;
    private boolean mLost;
    private String mDeviceIp;

    private final Runnable mBeat = new Runnable() {
        @Override
        public void run() {
            check();
            if (mRunning) {
                mHandler.postDelayed(this, interval());
            }
        }
    };

    public static Heartbeat getInstance() {
        return INSTANCE;
    }

    /** 开始 (或重新开始) 周期检测 */
    public void startTimer() {
        mRunning = true;
        mLost = false;
        mHandler.removeCallbacks(mBeat);
        // Checks at once, then every interval. removeCallbacks runs first so a restart never
        // leaves two loops running.
        check();
        mHandler.postDelayed(mBeat, interval());
    }

    public void stopTimer() {
        mRunning = false;
        mLost = false;
        mDeviceIp = null;
        mHandler.removeCallbacks(mBeat);
    }

    /** 心跳发现断开、尚未连回的设备 ip; 心跳未开或连接正常时为 null */
    public String getLostDeviceIp() {
        return mRunning && mLost ? mDeviceIp : null;
    }

    private void check() {
        if (mLost) {
            return;
        }
        IGMDeviceProxy proxy = GMDeviceProxyFactory.createDeviceProxy();
        if (proxy.isConnectedToDevice()) {
            GMDevice device = proxy.getConnectedDevice();
            // A connected proxy with no device or no IP keeps the previous IP, so a later drop
            // still reports the old address.
            if (device != null && device.getIp() != null) {
                mDeviceIp = device.getIp();
            }
        } else if (mDeviceIp != null) {
            // Without a remembered IP, as before any connected poll or after stopTimer, a
            // disconnect reports nothing.
            LogUtil.w(TAG, "心跳断开 " + mDeviceIp);
            mLost = true;
            DeviceConnectManager.getInstance().notifyAllDeviceConnectChange(DISCONNECT_BY_HEART);
        }
    }

    private static long interval() {
        return Integer.getInteger("gmsdk.heartbeat.interval", 3000);
    }
}
