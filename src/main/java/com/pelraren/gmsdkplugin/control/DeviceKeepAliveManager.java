package com.pelraren.gmsdkplugin.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
    private boolean mConnecting;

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
        mHandler.removeCallbacks(mCheck);
        mHandler.post(mCheck);
    }

    public void stopKeepAliveDeviceConnect() {
        mKeepAlive = false;
        mHandler.removeCallbacks(mCheck);
    }

    public void release() {
        stopKeepAliveDeviceConnect();
        mConnecting = false;
        mContext = null;
    }

    private void keepAlive() {
        final IGMDeviceProxy proxy = GMDeviceProxyFactory.createDeviceProxy();
        final String ip = Heartbeat.getInstance().getLostDeviceIp();
        if (ip == null || mConnecting || proxy.isConnectedToDevice()) {
            return;
        }
        LogUtil.w(TAG, "重新连接 " + ip);
        mConnecting = true;
        proxy.connectDevice(ip, new IGMDeviceConnectedListener() {
            @Override
            public void onDeviceConnected(GMDevice device) {
                mConnecting = false;
                if (device != null && mKeepAlive) {
                    DeviceConnectManager.getInstance().notifyAllDeviceConnectChange(DEVICE_RECONNECTED);
                }
            }
        });
    }
}
