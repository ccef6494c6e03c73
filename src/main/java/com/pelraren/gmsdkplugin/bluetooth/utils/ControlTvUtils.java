/*
 * Runs device searches through the SDK proxy and chooses which found device to connect to.
 * startSearchDevice fills mSearchResultList through mDeviceFoundListener and arms a timeout
 * message. When that message fires, or at once when a "_smartconnect" device appears,
 * mSearchTimeOutHandler stops the search and picks a device: a "_smartconnect" one while
 * mConnectTvNet is set, otherwise the saved IP or the only result. While mConnectTvNet stays set,
 * the search repeats with the same window. A successful connection arrives in
 * mDeviceConnectedListener, which records the device's details and tells DeviceConnectManager.
 */
package com.pelraren.gmsdkplugin.bluetooth.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelraren.gmsdk.bean.device.GMDevice;
import com.pelraren.gmsdk.callback.IGMDeviceConnectedListener;
import com.pelraren.gmsdk.callback.IGMDeviceFoundListener;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdk.connect.IGMDeviceProxy;
import com.pelraren.gmsdkplugin.control.DeviceConnectManager;
import com.pelraren.gmsdkplugin.moduletool.constant.SaveData;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;
import com.pelraren.gmsdkplugin.utils.DeviceUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;
import com.pelraren.gmsdkplugin.utils.NetBroadcastManager;
import com.pelraren.gmsdkplugin.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

public class ControlTvUtils {

    /**
     * Lazily created single instance, checked again under the class lock in getInstance.
     */
    public static ControlTvUtils mControlTvUtils;
    /**
     * Emptied at each search start; holds the devices found in the current round, with duplicates
     * skipped by equals.
     */
    private List<GMDevice> mSearchResultList = new ArrayList<>();
    public static final String SMART_CONNECT = "_smartconnect";
    private static final String TAG = "ControlTvUtils";
    /**
     * Kept so that a repeat search uses the same window as the one that started it.
     */
    private long mDelayTime;
    public static final int TV_NEED_UPDATE_VERSION_CODE = 20000;
    /**
     * Copied from AllUtils.mContext when the class is initialised, so later changes to that field
     * are not seen here.
     */
    public static Context mContext = AllUtils.mContext;
    /**
     * True while looking for a TV that is joining the network; it goes false once a connect
     * request is sent to a "_smartconnect" device, and that ends the repeat searches.
     */
    private boolean mConnectTvNet;

    private ControlTvUtils() {
    }

    public boolean isConnectTvNet() {
        return mConnectTvNet;
    }

    public void setConnectTvNet(boolean connectTvNet) {
        this.mConnectTvNet = connectTvNet;
    }

    public static ControlTvUtils getInstance() {
        if (mControlTvUtils == null) {
            synchronized (ControlTvUtils.class) {
                if (mControlTvUtils == null) {
                    mControlTvUtils = new ControlTvUtils();
                }
            }
        }
        return mControlTvUtils;
    }

    /**
     * The hotspot state is passed to the SDK search. If searchDevice throws, no timeout is armed
     * and the round never ends on its own, while mConnectTvNet keeps the new value.
     */
    public void startSearchDevice(long delayTime, boolean connectTvNet) {
        mDelayTime = delayTime;
        mConnectTvNet = connectTvNet;
        IGMDeviceProxy deviceMgr = GMDeviceProxyFactory.createDeviceProxy();
        if(mSearchResultList != null){
            mSearchResultList.clear();
        }
        try {
            LogUtil.w(TAG, "..................startSearchDevice:  手机热点是否开启： " + NetworkUtils.isWifiApEnabled(AllUtils.mContext));
            deviceMgr.searchDevice(mDeviceFoundListener, NetworkUtils.isWifiApEnabled(AllUtils.mContext));
            setSearchTimeOut(delayTime);
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Takes exactly the same steps as startSearchDevice.
     */
    public void startSearchDeviceOnlyOne(long delayTime, boolean connectTvNet) {
        mDelayTime = delayTime;
        mConnectTvNet = connectTvNet;
        IGMDeviceProxy deviceMgr = GMDeviceProxyFactory.createDeviceProxy();
        if (mSearchResultList != null) {
            mSearchResultList.clear();
        }
        try {
            LogUtil.w(TAG, "..................startSearchDevice:  手机热点是否开启： " + NetworkUtils.isWifiApEnabled(AllUtils.mContext));
            deviceMgr.searchDevice(mDeviceFoundListener, NetworkUtils.isWifiApEnabled(AllUtils.mContext));
            setSearchTimeOut(delayTime);
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Message 0 is replaced, so only one timeout is pending; a delay of 0 runs the handler on the
     * next pass of its looper.
     */
    public void setSearchTimeOut(long delayTime) {
        mSearchTimeOutHandler.removeMessages(0);
        mSearchTimeOutHandler.sendEmptyMessageDelayed(0, delayTime);
    }

    /**
     * Removing message 0 also cancels any pending repeat search, because the repeat call is made
     * while that message is handled.
     */
    public void stopSearchDevice() {
        LogUtil.w(TAG, " 连接超时===========================================================  ：");
        if (mSearchTimeOutHandler != null) {
            mSearchTimeOutHandler.removeMessages(0);
        }
        GMDeviceProxyFactory.createDeviceProxy().stopSearchDevice();
    }

    /**
     * Devices with versionCode up to 20000 get an update toast but still connect. An app-list
     * failure is caught on its own, so the notification to DeviceConnectManager still happens.
     */
    private IGMDeviceConnectedListener mDeviceConnectedListener = new IGMDeviceConnectedListener() {
        @Override
        public void onDeviceConnected(GMDevice device) {
            if (device == null) {
                return;
            }
            try {
                if (device != null) {
                    if (device.getVersionCode() <= TV_NEED_UPDATE_VERSION_CODE) {
                        AllUtils.showToast(AllUtils.TV_NEED_UPDATE);
                    }
                }
                GMDeviceProxyFactory.createDeviceProxy().setNetChangeIsConnectToDevice(true);
                // NetBroadcastManager compares this name with the current Wi-Fi on a network change.
                NetBroadcastManager.CONNECT_TV_WIFI_NAME = NetworkUtils.getWifiName();
                LogUtil.w(TAG, "..................*****************连接设备成功*******:  设备ip: " + device.getIp()+"  设备名： "+device.getName());

                // The MAC is saved only when the device reports one.
                if (device != null && device.getMac() != null) {
                    SaveData.getInstance().deviceMac = device.getMac();
                }
                try {
                    DeviceUtils.getDeviceAppList();
                    LogUtil.w(TAG, "..................连接设备成功后获取app列表:  ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Passes an empty string as the change data.
                DeviceConnectManager.getInstance().notifyAllDeviceConnectChange("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only sends the request; the outcome arrives later in mDeviceConnectedListener.
     */
    public void connectDeviceByIP(String deviceIP) {
        try {
            GMDeviceProxyFactory.createDeviceProxy().connectDevice(deviceIP, mDeviceConnectedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that builds the
     * singleton.
     */
    public Handler mSearchTimeOutHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                LogUtil.w(TAG, "..................mSearchTimeOutHandler:  " + mConnectTvNet);
                // Clears a second timeout that may have been queued meanwhile, for example by a
                // "_smartconnect" device found with delay 0.
                mSearchTimeOutHandler.removeMessages(0);
                GMDeviceProxyFactory.createDeviceProxy().stopSearchDevice();
                // Covers zero or several results; with none, the loop does nothing and only the
                // repeat search below can follow.
                if (mSearchResultList.size() != 1) {
                    //链接设备保存的ip
                    String connectedDeviceIp = SpUtils.getString(mContext, "connected_device_ip", "");
                    LogUtil.w(TAG, "..................链接设备保存的ip:  " + connectedDeviceIp);
                    for (int i = 0; i < mSearchResultList.size(); i++) {
                        if (!TextUtils.isEmpty(mSearchResultList.get(i).getName()) && mSearchResultList.get(i).getName().contains(SMART_CONNECT) && mConnectTvNet) {
                            LogUtil.w(TAG, "..................搜索到设备:3333333333333333 ^^^^^^^^^^^^^^^^^^^^^^^^开始连接设备 设备ip:  Send Connect Cmd To" + mSearchResultList.get(i).getIp() + " 设备名名称：" + mSearchResultList.get(i).getName());
                            connectDeviceByIP(mSearchResultList.get(i).getIp());
                            mConnectTvNet = false;
                            break;
                        }
                        if (connectedDeviceIp != null && !"".equals(connectedDeviceIp) && mSearchResultList.get(i).getIp().equals(connectedDeviceIp) && !mConnectTvNet) {
                            try {
                                connectDeviceByIP(connectedDeviceIp);
                                LogUtil.w(TAG, "..................匹配到的设备开始链接:  " + connectedDeviceIp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                } else {
                    // A lone "_smartconnect" device found while waiting for the TV gets connected,
                    // and the flag is cleared. The handler then returns without saving its IP.
                    if (!TextUtils.isEmpty(mSearchResultList.get(0).getName()) && mSearchResultList.get(0).getName().contains(SMART_CONNECT) && mConnectTvNet) {
                        LogUtil.w(TAG, "..................搜索到设备:222222222 ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^开始连接设备 设备ip:  Send Connect Cmd To" + mSearchResultList.get(0).getIp() + " 设备名名称：" + mSearchResultList.get(0).getName());
                        connectDeviceByIP(mSearchResultList.get(0).getIp());
                        mConnectTvNet = false;
                        return;
                    }
                    // For any other single result, a connect is sent only when the flag is clear,
                    // but the IP is saved either way. With the flag set and one device not named
                    // "_smartconnect", nothing connects, the IP is stored and the search repeats.
                    try {
                        if (!mConnectTvNet) {
                            connectDeviceByIP(mSearchResultList.get(0).getIp());
                        }
                        SpUtils.putString(mContext, "connected_device_ip", mSearchResultList.get(0).getIp());
                        LogUtil.w(TAG, "..................1111链接设备唯一一个 ip:  " + mSearchResultList.get(0).getIp());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // search again while still waiting for the TV to join the network
                if (mConnectTvNet) {
                    // Starts a new round with the stored window; it clears the list and arms a new
                    // timeout.
                    startSearchDevice(mDelayTime, true);
                    LogUtil.w(TAG, "..................重复搜索:  ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A device whose name contains "_smartconnect" ends the round at once through a zero-delay
     * timeout, so the choice is made without waiting out the window.
     */
    private IGMDeviceFoundListener mDeviceFoundListener = new IGMDeviceFoundListener() {
        @Override
        public void onDeviceFound(GMDevice gmDevice) {
            if (!mSearchResultList.contains(gmDevice)) {
                mSearchResultList.add(gmDevice);
                LogUtil.w(gmDevice.toString());
            }
            if (gmDevice != null && !TextUtils.isEmpty(gmDevice.getName())) {
                if (gmDevice.getName().contains(SMART_CONNECT)) {
                    setSearchTimeOut(0);
                }
            }
            LogUtil.e(TAG, "..................找到设备=============mDeviceFoundListener: " + gmDevice.toString());
        }
    };


}
