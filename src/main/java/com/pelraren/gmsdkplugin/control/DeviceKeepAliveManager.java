/*
 * Runs a repeating check on the main thread that brings back a link Heartbeat has marked lost.
 * Each pass asks Heartbeat for the lost device's IP. If the proxy is connected again, it restarts
 * Heartbeat and sends "true" through DeviceConnectManager. Otherwise it calls connectDevice, at
 * most once per connect-timeout window. It does nothing unless Heartbeat is running and has seen
 * the link drop, so Heartbeat.startTimer must be in effect as well as startKeepAliveDeviceConnect.
 */
package com.pelraren.gmsdkplugin.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelraren.gmsdk.bean.device.GMDevice;
import com.pelraren.gmsdk.callback.IGMDeviceConnectedListener;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdk.connect.IGMDeviceProxy;
import com.pelraren.gmsdkplugin.utils.LogUtil;

/**
 * 应用在前台 (且屏幕亮着) 时保持与电视的连接: 心跳发现连接断了, 就重新连接那台设备, 连上后通知 "true".
 */
public class DeviceKeepAliveManager {

    private static final String TAG = "DeviceKeepAliveManager";
    public static final String DEVICE_RECONNECTED = "true";

    private static final DeviceKeepAliveManager INSTANCE = new DeviceKeepAliveManager();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private boolean mKeepAlive;
    private long mLastAttempt;

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            keepAlive();
            if (mKeepAlive) {
                mHandler.postDelayed(this, Integer.getInteger("gmsdk.heartbeat.interval", 3000));
            }
        }
    };

    public static DeviceKeepAliveManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    public void startKeepAliveDeviceConnect() {
        mKeepAlive = true;
        // Removing the callback before posting keeps repeated starts from stacking a second check
        // loop.
        mHandler.removeCallbacks(mCheck);
        mHandler.post(mCheck);
    }

    public void stopKeepAliveDeviceConnect() {
        mKeepAlive = false;
        mHandler.removeCallbacks(mCheck);
    }

    public void release() {
        stopKeepAliveDeviceConnect();
        mLastAttempt = 0;
        mContext = null;
    }

    private void keepAlive() {
        final IGMDeviceProxy proxy = GMDeviceProxyFactory.createDeviceProxy();
        final String ip = Heartbeat.getInstance().getLostDeviceIp();
        if (ip == null || !mKeepAlive) {
            return;
        }
        // 连回了 (这里连的, 或 SDK 自己重连的): 心跳重新开始, 通知连接恢复
        if (proxy.isConnectedToDevice()) {
            Heartbeat.getInstance().startTimer();
            DeviceConnectManager.getInstance().notifyAllDeviceConnectChange(DEVICE_RECONNECTED);
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Limits attempts to one per gmsdk.connect.timeout (default 5000 ms) of uptime. For
        // example, with an attempt at 10000 and checks every 3000, the check at 13000 skips and
        // the one at 16000 tries again.
        if (mLastAttempt != 0 && now - mLastAttempt < Integer.getInteger("gmsdk.connect.timeout", 5000)) {
            return;
        }
        mLastAttempt = now;
        LogUtil.w(TAG, "重新连接 " + ip);
        proxy.connectDevice(ip, new IGMDeviceConnectedListener() {
            @Override
            public void onDeviceConnected(GMDevice device) {
                // Clearing mLastAttempt lets the next check retry at once after a failure. On
                // success, keepAlive runs immediately, so Heartbeat restarts and "true" goes out
                // without waiting for the next tick.
                mLastAttempt = 0;
                if (device != null) {
                    keepAlive();
                }
            }
        });
    }
}
