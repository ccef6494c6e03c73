/*
 * Runs one attempt to put a TV on the phone's Wi-Fi. Credentials go out through ConnectTvNet, a
 * network search starts through ControlTvUtils after a delay, and a listener registered with
 * DeviceConnectManager waits for the device connection. A timeout on the same handler reports
 * failure if no connection comes, and the listener cancels that timeout on success.
 * connectTvNetSuccessFul lets the result reach OnStateCallBack at most once per attempt, and
 * release() cancels pending timers, the search and the listener.
 */
package com.pelraren.gmsdkplugin.bluetooth;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdkplugin.bluetooth.utils.BluetoothUtilsKt;
import com.pelraren.gmsdkplugin.bluetooth.utils.ConnectTvNet;
import com.pelraren.gmsdkplugin.bluetooth.utils.ControlTvUtils;
import com.pelraren.gmsdkplugin.bluetooth.utils.NetworkUtils;
import com.pelraren.gmsdkplugin.callback.OnStateCallBack;
import com.pelraren.gmsdkplugin.control.DeviceConnectManager;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;

public class BluetoothConnectManager {

    private static BluetoothConnectManager sBluetoothConnectManager;
    private BluetoothDeviceConnectListener mBluetoothDeviceConnectListener;
    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that creates the
     * singleton, and all delayed runnables run on that thread; release() sets it to null.
     */
    private Handler mHandler = new BluetoothHandler();
    private Activity mActivity;
    /**
     * Static and created once from the first activity passed in; later attempts reuse it even when
     * they pass a different activity.
     */
    private static ConnectTvNet connectTvNet;
    private OnStateCallBack mOnStateCallBack;
    /**
     * 0 means no result yet, 1 means success was reported and 2 means failure was reported.
     * Whichever is reported first blocks the other, and success is reported once.
     */
    private int connectTvNetSuccessFul = 0;
    /**
     * Times in milliseconds: the search starts 3000 after the credentials are sent and looks for
     * 8000 each round; at 35000 the attempt fails, or gets 10000 more when a connect request has
     * already gone out, so 45000 at most.
     */
    private static final int connectTvNetTimeOutTime = 35000;
    private static final int connectTvNetIntervalTime = 3000;
    private static final int connectTvNetStartTimeSearch = 8000;
    private static final int connectTvNetExtraTime = 10000;


    private BluetoothConnectManager() {
    }

    /**
     * Lazily creates the single instance, checking again under the class lock.
     */
    public static BluetoothConnectManager getInstance() {
        if (sBluetoothConnectManager == null) {
            synchronized (BluetoothConnectManager.class) {
                if (sBluetoothConnectManager == null) {
                    sBluetoothConnectManager = new BluetoothConnectManager();
                }
            }
        }
        return sBluetoothConnectManager;
    }

    /**
     * True only when Wi-Fi is not connected and the phone's hotspot is also off; either one counts
     * as a network.
     */
    public static boolean isNetNotConnected() {
        boolean connectWifi = NetworkUtils.isWifiConnected();

        return !(connectWifi || NetworkUtils.isWifiApEnabled(AllUtils.mContext));
    }

    public static boolean checkBluetoothIsNotEnable() {
        return BluetoothUtilsKt.checkBluetoothIsNotEnable();
    }


    // send the wifi credentials to the TV, then search for it on the network
    public void sendWifiPasswordToTv(String wifiName, String wifiPassword, Activity activity, OnStateCallBack onStateCallBack) {
        this.mActivity = activity;
        this.mOnStateCallBack = onStateCallBack;
        // Each attempt reports its own result, and timers of an earlier attempt do not end it.
        connectTvNetSuccessFul = 0;
        if (mHandler == null) {
            mHandler = new BluetoothHandler();
        }
        // Drops the search start and timeouts of an earlier attempt, so they cannot fire into this
        // one.
        mHandler.removeCallbacksAndMessages(null);

        if (connectTvNet == null) {
            connectTvNet = new ConnectTvNet(activity);
        }

        // Registered before the credentials are sent, so a quick connection is not missed.
        registerDeviceConnectListener();

        connectTvNet.sendWifiPasswordToTv(wifiName, wifiPassword);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Searches for 8000 ms, and true marks the search as waiting for the TV to join
                // the network; ControlTvUtils clears that mark once it sends a connect request.
                ControlTvUtils.getInstance().startSearchDevice(connectTvNetStartTimeSearch, true);
            }
        }, connectTvNetIntervalTime);


        // timeout
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (checkActivityIsDestroyed()) {
                    return;
                }
                // Still true means no "_smartconnect" device was found and connected to, so the
                // attempt fails now; false means a connect request went out, and the device gets
                // 10000 ms more before failure.
                if (ControlTvUtils.getInstance().isConnectTvNet()) {
                    connectTvNetFail();
                    LogUtil.w("ControlTvUtils", " 连接超时===========================================================  已经超时：");
                } else {
                    LogUtil.w("ControlTvUtils", " 连接超时===========================================================  正在连接：");
                    // After release() the handler is null, and the extra wait is not scheduled.
                    if (mHandler == null) {
                        return;
                    }
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectTvNetFail();
                        }
                    }, connectTvNetExtraTime);
                }
            }
        }, connectTvNetTimeOutTime);
    }

    private void registerDeviceConnectListener(){
        // The field keeps only the latest listener, which is the one release() unregisters, so the
        // one of an earlier attempt goes first.
        DeviceConnectManager.getInstance().unregisterDeviceConnectListener(mBluetoothDeviceConnectListener);
        mBluetoothDeviceConnectListener = new BluetoothDeviceConnectListener();
        DeviceConnectManager.getInstance().registerDeviceConnectListener(mBluetoothDeviceConnectListener);
    }

    /**
     * Checks the SDK's own connected state instead of trusting the event alone; on success it
     * reports and clears every pending runnable, which cancels the timeout so connectTvNetFail
     * does not run.
     */
    private class BluetoothDeviceConnectListener implements  DeviceConnectManager.DeviceConnectListener{

        @Override
        public void onDeviceConnected(Object data) {
            LogUtil.w("ControlTvUtils", " onDeviceConnected BluetoothDeviceConnectListener ===========================================================  连接成功：");
            if (checkActivityIsDestroyed()) {
                return;
            }
            boolean connectedToDevice = GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice();
            if (connectedToDevice) {
                connectTvNetSuccess();
                LogUtil.w("ControlTvUtils", " onDeviceConnected BluetoothDeviceConnectListener 发送结束指令");
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }
            }
        }
    }

    /**
     * When the activity is destroyed, it returns early, so no result is given and the search is
     * not stopped here. Otherwise the search is stopped even after a success, and the state check
     * only keeps a false result from following a true one.
     */
    private void connectTvNetFail() {
        LogUtil.w("ControlTvUtils", " connectTvNetFail===========================================================  连接失败：");
        if (checkActivityIsDestroyed()) {
            return;
        }
        LogUtil.w("ControlTvUtils", " connectTvNetFail===========================================================  连接失败：2222");
        ControlTvUtils.getInstance().stopSearchDevice();
        if(connectTvNetSuccessFul == 1){
            return;
        }
        if(mOnStateCallBack != null){
            mOnStateCallBack.state(false);
        }
        connectTvNetSuccessFul = 2;
    }

    private boolean checkActivityIsDestroyed(){
        return mActivity == null || mActivity.isDestroyed();
    }

    /**
     * Reports only from state 0, so a success that comes after a failure is ignored; the TV
     * receives the success command before the caller is told.
     */
    private void connectTvNetSuccess() {
        if (checkActivityIsDestroyed()) {
            return;
        }
        ControlTvUtils.getInstance().stopSearchDevice();
        if(connectTvNetSuccessFul != 0){
            return;
        }
        if(connectTvNet != null){
            connectTvNet.sendConnectTvSuccessCmd();
        }
        mOnStateCallBack.state(true);
        connectTvNetSuccessFul = 1;

    }

    /**
     * Dropping mHandler stops the timeout from rescheduling itself; the next sendWifiPasswordToTv
     * makes a new one. Throwable is caught, so release never throws.
     */
    public void release(){
        try {
            if(mHandler != null){
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            // Removing ControlTvUtils' pending timeout message also ends its repeat-search loop.
            ControlTvUtils.getInstance().stopSearchDevice();
            DeviceConnectManager.getInstance().unregisterDeviceConnectListener(mBluetoothDeviceConnectListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds nothing to Handler; it is only used to post delayed runnables.
     */
    static class BluetoothHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
