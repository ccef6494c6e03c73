/*
 * Declares the phone-side interface for talking to one TV or projector on the LAN: finding
 * devices, connecting and pairing, sending keys and commands, and receiving replies through
 * listeners. GMDeviceProxyFactory hands out one implementation that the whole app shares, so
 * connection state read here is global. Heartbeat polls isConnectedToDevice and getConnectedDevice
 * to notice a dropped link. DeviceKeepAliveManager then calls connectDevice with the remembered IP
 * to bring the link back. Methods that return void and take no listener give the caller no result.
 */
package com.pelraren.gmsdk.connect;

import com.pelraren.gmsdk.bean.device.DeviceApp;
import com.pelraren.gmsdk.bean.device.GMDevice;
import com.pelraren.gmsdk.bean.send.GMKeyCommand;
import com.pelraren.gmsdk.bean.send.VcontrolCmd;
import com.pelraren.gmsdk.callback.AGMReceivedDeviceInfoListener;
import com.pelraren.gmsdk.callback.IGMDeviceConnectedListener;
import com.pelraren.gmsdk.callback.IGMDeviceFoundListener;
import com.pelraren.gmsdk.callback.IGMReceivedScreenShotResultListener;
import com.pelraren.gmsdk.callback.MsgCallBack;
import com.pelraren.gmsdk.callback.OnThreeDSettingSateListener;

import java.io.IOException;
import java.util.Map;

/**
 * 手机与电视/投影的连接: 局域网搜索, 连接与配对, 发送指令与按键, 接收回复.
 * 所有回调都在主线程执行.
 */
public interface IGMDeviceProxy {

    // ---- 搜索与连接 ----

    boolean isConnectedToDevice();

    /** 当前连接的设备, 未连接时为 null */
    GMDevice getConnectedDevice();

    /** 一直搜索, 直到 stopSearchDevice */
    void searchDevice(IGMDeviceFoundListener listener);

    /**
     * phoneHotspotOn is the phone's hotspot state, which NetworkUtils.isWifiApEnabled can supply.
     */
    void searchDevice(IGMDeviceFoundListener listener, boolean phoneHotspotOn);

    /** 搜索 timeoutMs 毫秒后停止并回调 onTimeOut */
    void searchDevice(IGMDeviceFoundListener listener, long timeoutMs, boolean phoneHotspotOn);

    void stopSearchDevice();

    /**
     * The listener receives the connected device. DeviceKeepAliveManager treats a null device as a
     * failed attempt and leaves the retry to its next timed check.
     */
    void connectDevice(String ip, IGMDeviceConnectedListener listener);

    void disconnectDevice(String reason);

    /** 网络切换后是否重新连接上次的设备 */
    void setNetChangeIsConnectToDevice(boolean reconnect);

    /**
     * Declared to throw IOException, so callers must catch or pass on a failure while the sockets
     * close.
     */
    void closeAllSocket() throws IOException;

    /** 连接 ip 并请电视显示配对码; 回复 state 1 已显示配对码, 2 已配对并连接. 参数全为 null 时取消 */
    void showAuthCode(VcontrolCmd.AuthCode authCode, String ip, MsgCallBack.SendCmdDealListener listener);

    /** 提交用户输入的配对码; 回复 state 2 连接成功, 0 失败. 参数全为 null 时取消 */
    void sendAuthCode(VcontrolCmd.AuthCode authCode, MsgCallBack.SendCmdDealListener listener);

    /** 取消 SDK 自己的连接超时 */
    void removeConnectHandler();

    // ---- 按键 ----

    void sendShortCutMenuKey();

    void sendShowOffTvMenuKey();

    void sendBackKey();

    void sendIncreaseVolumeKey();

    void sendReduceVolumeKey();

    void sendMenuKey();

    void sendLeftDownKey();

    void sendLeftUpKey();

    void sendRightDownKey();

    void sendRightUpKey();

    void sendUpDownKey();

    void sendUpUpKey();

    void sendDownDownKey();

    void sendDownUpKey();

    void sendOKDownKey();

    void sendOKUpKey();

    void sendHomeDownKey();

    void sendHomeUpKey();

    void sendFocusLeftDown();

    void sendFocusLeftUp();

    void sendFocusRightDown();

    void sendFocusRightUp();

    void sendTouchMousePosition(float x, float y);

    void sendKeyCommand(GMKeyCommand command);

    // ---- 设备功能 ----

    /** 平滑调焦 0~100 */
    void sendSmoothFocus(int focal);

    void send3DModeOptionWithListener(int value, OnThreeDSettingSateListener listener);

    void sendImageModeWithListener(int value, OnThreeDSettingSateListener listener);

    void sendCleanCache();

    void sendUserText(String text);

    void sendPowerOffDelay(String time);

    void sendScreenShot(IGMReceivedScreenShotResultListener listener);

    /** 幕布对齐: mode 1 开始, 4 发送校正数据, 5 结束 */
    void startCurtainAlignment(int mode, String content, MsgCallBack.CurtainAlignmentListener listener);

    /** 发送 JSON 指令 (VcontrolCmd 的 Gson) */
    void sendNormalMsg(String json);

    /** 文件传输/安装监听, 只保留一个; null 为移除 */
    void setFileTranserListener(MsgCallBack.IFileTranserListener listener);

    void getDeviceFileTransferRecord(MsgCallBack.IGMFileRecordListener listener);

    void sendVoiceControl(String json);

    void getDeviceInfo(AGMReceivedDeviceInfoListener listener);

    DeviceApp getDeviceApp();

    void saveDeviceApp(DeviceApp deviceApp);

    void getDeviceAppList(MsgCallBack.IOnGetDeviceAppListener listener);

    void openAutoFocus(MsgCallBack.SendCmdDealListener listener);

    void openMusicMode(MsgCallBack.SendCmdDealListener listener);

    /** args: {"name": 设备名} */
    void setDeviceName(Map<String, Object> args, MsgCallBack.SendCmdDealListener listener);

    /** args: {"volume": 音量} */
    void setVolume(Map<String, Object> args, MsgCallBack.SendCmdDealListener listener);
}
