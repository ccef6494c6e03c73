/*
 * Exposes static entry points that take a JSCallback, forward each request to the device proxy
 * from GMDeviceProxyFactory, MirrorManager, Bluetooth helpers or local activities, and report the
 * outcome mostly through CommonUtils callback helpers. Device commands first check
 * isConnectedToDevice and report a disconnect instead of sending. Results arrive either right
 * after the send or later from SDK listeners. Static fields carry state between calls: bondDevice
 * stores the name, uid and ip that sendAuthCode reuses, cancelTimeout links bondDevice's reply to
 * its timer, and curtain alignment and file-transfer registration keep flags. release tears down
 * mirroring, sockets, listeners and the stored connection values.
 */
package com.pelraren.gmsdkplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.taobao.weex.bridge.JSCallback;
import com.evmenex.mirror.MirrorManager;
import com.evmenex.mirror.MirrorProxy;
import com.pelraren.controlfordemo.Callback;
import com.pelraren.controlfordemo.CurtainAlignmentManager;
import com.pelraren.controlfordemo.ToastyUtiles;
import com.pelraren.gmsdk.bean.device.DeviceApp;
import com.pelraren.gmsdk.bean.device.DeviceInfo;
import com.pelraren.gmsdk.bean.device.DeviceThreeDSettingSateInfo;
import com.pelraren.gmsdk.bean.reply.FileSendRecord;
import com.pelraren.gmsdk.bean.reply.FileTransferProgress;
import com.pelraren.gmsdk.bean.reply.InstallAppDone;
import com.pelraren.gmsdk.bean.reply.ReplyCurtainAlignmentPacket;
import com.pelraren.gmsdk.bean.reply.ReplySendCmdDealPacket;
import com.pelraren.gmsdk.bean.send.VcontrolCmd;
import com.pelraren.gmsdk.callback.AGMReceivedDeviceInfoListener;
import com.pelraren.gmsdk.callback.IGMReceivedScreenShotResultListener;
import com.pelraren.gmsdk.callback.MsgCallBack;
import com.pelraren.gmsdk.callback.OnThreeDSettingSateListener;
import com.pelraren.gmsdk.bean.device.GMDevice;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdk.connect.IGMDeviceProxy;
import com.pelraren.gmsdkplugin.bluetooth.BluetoothConnectManager;
import com.pelraren.gmsdkplugin.bluetooth.utils.ConnectTvNet;
import com.pelraren.gmsdkplugin.callback.OnStateCallBack;
import com.pelraren.gmsdkplugin.control.DeviceKeepAliveManager;
import com.pelraren.gmsdkplugin.control.Heartbeat;
import com.pelraren.gmsdkplugin.http.App;
import com.pelraren.gmsdkplugin.http.EasyAES;
import com.pelraren.gmsdkplugin.http.HttpManager;
import com.pelraren.gmsdkplugin.moduletool.activity.localsource.LocalSourceActivity;
import com.pelraren.gmsdkplugin.moduletool.activity.localsource.TransmissionFileActivity;
import com.pelraren.gmsdkplugin.moduletool.bean.video.VideoDetailBean;
import com.pelraren.gmsdkplugin.moduletool.constant.SaveData;
import com.pelraren.gmsdkplugin.moduletool.listener.OnSendObjectListener;
import com.pelraren.gmsdkplugin.moduletool.picture.loadpicture.PictureManager;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;
import com.pelraren.gmsdkplugin.samescreen.SameManager;
import com.pelraren.gmsdkplugin.utils.ApplicationUtils;
import com.pelraren.gmsdkplugin.utils.CommonUtils;
import com.pelraren.gmsdkplugin.utils.DeviceUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;
import com.pelraren.gmsdkplugin.utils.NetBroadcastManager;
import com.pelraren.gmsdkplugin.utils.OpenFileOnTv;
import com.pelraren.gmsdkplugin.utils.ThreadPoolManager;
import com.pelraren.gmsdkplugin.utils.UriUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolManager {

    /**
     * Connection values set by bondDevice from phoneName, phoneUid and ip. sendAuthCode later
     * reads sIp. resetConstant sets all three to empty strings, not null, so an auth code sent
     * after release carries an empty ip.
     */
    public static String sName, sUid, sIp;
    /**
     * Guards bondDevice's timeout runnable: it is set false when a bind starts and true when the
     * device replies. The runnable reports failure when the device is not connected or this is
     * still false. With timeout 5 and no reply within 5000 ms the caller gets "-4"; a reply that
     * comes first clears the timer anyway.
     */
    private static boolean cancelTimeout = true;

    /**
     * Values put under "message" by the listener in registerAppCallBack: DOWNLOAD_INFO with state
     * "0" for progress, INSTALL_FAIL with state "-100" when progress is -1, and INSTALL_SUCESS
     * with state "1" when the install completes.
     */
    public static final String DOWNLOAD_INFO = "DownloadInfo";
    public static final String INSTALL_SUCESS = "InstallSucess";
    public static final String INSTALL_FAIL = "InstallFail";

    private static final int HAS_PASSWORD = 1;
    private static final int NO_PASSWORD = 0;

    //tv端应用图标地址
    private static final String TV_APP_ICON_URL = "http://%s:16741/data/data/com.pelraren.vcontrol/app_appDatas/%s";

    /**
     * True from the moment startCameraToCurtainAlign is entered until endStartAlignByUser runs.
     * Only while it is true does ending send the exit command, so repeated end events send it
     * once.
     */
    public static boolean mHasStartCurtainAlign;
    private static final int CONNECT_DEVICE_TIMEOUT = 5000;

    /**
     * Non-null means the progress listener is already registered. registerFileTransferListener
     * then does nothing, so progress keeps going to the JSCallback captured on the first call.
     */
    public static MsgCallBack.IFileTranserListener sIFileTranserListener;

    //无线连接测试操作超时---关闭
    private static final boolean TEST_TIME_OUT_NFC = false;
    //投屏连接测试超时--关闭
    private static final boolean TEST_TIME_OUT = false;


    /**
     * 平滑调焦
     *
     * @param jsCallback
     */
    public static void steplessScale(int focal, JSCallback jsCallback) {
        // Connection is checked before the value is touched, so a disconnected call only reports
        // the disconnect and sends nothing.
        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
            CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
            return;
        }
        // The focal value is clamped to 0..100 before sending: -5 becomes 0, 130 becomes 100 and
        // 42 goes out unchanged.
        if (focal < 0) {
            focal = 0;
        }
        if (focal > 100) {
            focal = 100;
        }
        try {
            // Success is reported as soon as the send returns without throwing; no reply from the
            // TV is awaited, and any exception from the send turns into a plain failure.
            GMDeviceProxyFactory.createDeviceProxy().sendSmoothFocus(focal);
            CommonUtils.callBackCommonSuccess(jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    /**
     * 开关3D
     */
    public static void threeDCommand(int value, JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }

            // The outcome arrives later in the listener, not from this call. A reply with status 1
            // reports success carrying the reply's msg, any other status reports failure with the
            // message "0", and a null reply produces no callback.
            GMDeviceProxyFactory.createDeviceProxy().send3DModeOptionWithListener(value, new OnThreeDSettingSateListener() {
                @Override
                public void setThreeDSettingState(DeviceThreeDSettingSateInfo deviceThreeDSettingSateInfo) {
                    if (deviceThreeDSettingSateInfo != null) {
                        if (deviceThreeDSettingSateInfo != null && 1 == deviceThreeDSettingSateInfo.status) {
                            CommonUtils.callBackCommon(true, deviceThreeDSettingSateInfo.msg, null, jsCallback);
                        } else {
                            CommonUtils.callBackCommon(false, "0", null, jsCallback);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    public static void imageModeCommand(int value, JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            LogUtil.d("imageModeCommand", "value: " + value);
            // Uses the same listener type as threeDCommand, but here a null reply is also reported
            // as failure with "0". Only status 1 counts as success and passes the reply's msg
            // back.
            GMDeviceProxyFactory.createDeviceProxy().sendImageModeWithListener(value, new OnThreeDSettingSateListener() {
                @Override
                public void setThreeDSettingState(DeviceThreeDSettingSateInfo deviceThreeDSettingSateInfo) {
                    if (deviceThreeDSettingSateInfo != null && 1 == deviceThreeDSettingSateInfo.status) {
                        CommonUtils.callBackCommon(true, deviceThreeDSettingSateInfo.msg, null, jsCallback);
                    } else {
                        CommonUtils.callBackCommon(false, "0", null, jsCallback);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    /**
     * 清空cache
     */
    public static void clearCache(JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // Success means the clean-cache command was sent, not that the TV finished clearing.
            GMDeviceProxyFactory.createDeviceProxy().sendCleanCache();
            CommonUtils.callBackCommonSuccess(jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }


    /**
     * 文字输入
     *
     * @param text
     * @param responseCallback
     */
    public static void textInput(String text, JSCallback responseCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(responseCallback);
                return;
            }
            // For null or empty text neither the send nor a callback happens. Any other text is
            // sent as typed and reported as success once the send returns.
            if (!TextUtils.isEmpty(text)) {
                GMDeviceProxyFactory.createDeviceProxy().sendUserText(text);
                CommonUtils.callBackCommonSuccess(responseCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(responseCallback);
        }
    }

    /**
     * 定时关机
     *
     * @param time
     * @param jsCallback
     */
    public static void timingShutdown(int time, JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // The delay is sent as decimal text, so 30 goes out as "30". No range check is made
            // here, so zero or negative values reach the device unchanged.
            GMDeviceProxyFactory.createDeviceProxy().sendPowerOffDelay(time + "");
            CommonUtils.callBackCommonSuccess(jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    /**
     * 截屏
     */
    public static void screenshots(JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // Three asynchronous hops produce the result: the device returns an image location, a
            // pool thread loads it as a bitmap, and the bitmap is saved to the gallery so the
            // saved path can be returned under "path".
            GMDeviceProxyFactory.createDeviceProxy().sendScreenShot(new IGMReceivedScreenShotResultListener() {
                @Override
                public void onReceivedScreenShotResult(String s) {
                    // Bitmap loading is moved off the SDK callback thread onto the thread pool
                    // from ThreadPoolManager.
                    ThreadPoolManager.getThreadPollProxy().execute(new Runnable() {
                        @Override
                        public void run() {
                            //获取url成功， 去loadPicture
                            PictureManager.getInstance().loadBitmap(s, CommonUtils.getApplicationContext(), new OnSendObjectListener() {
                                @Override
                                public void getObject(Object object) {
                                    try {
                                        //保存在本地
                                        String path = AllUtils.getInstance().saveImageToGallery((Bitmap) object);
                                        Map<String, Object> data = new HashMap<>();
                                        data.put("path", path);
                                        CommonUtils.callBackCommon(true, "", data, jsCallback);
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                        CommonUtils.callBackCommon(false, "", null, jsCallback);
                                    }
                                }
                            });
                        }
                    });

                }
            });


        } catch (Exception e) {
            // This catch only covers sending the request; errors after the device replies are
            // handled inside the listener chain.
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    /**
     * 获取已连接设备信息
     */
    public static void getConnectedDevice(JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            CommonUtils.deviceResult(GMDeviceProxyFactory.createDeviceProxy().getConnectedDevice(), "", jsCallback);
            CommonUtils.callBackCommonSuccess(jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    /**
     * 验证是否连接TV
     *
     * @param jsCallback
     */
    public static void isConnectedToDevice(JSCallback jsCallback) {
        try {
            // The connection flag is itself the reply's success state, so a disconnected TV comes
            // back as state false rather than as the disconnect result. Only an exception from the
            // proxy gives a plain failure.
            boolean isConnected = GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice();
            CommonUtils.callBackCommon(isConnected, "", null, jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    /**
     * 开始幕布对齐
     */
    public static void startCurtainAlignment(Context context, JSCallback jsCallback) {
        try {
            //校验投屏连接
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // Starts the first alignment step with mode 1 and empty content; the camera screen
            // opens only after the TV answers with state 1.
            GMDeviceProxyFactory.createDeviceProxy().startCurtainAlignment(1, "",
                    new MsgCallBack.CurtainAlignmentListener() {
                        @Override
                        public void onReceive(ReplyCurtainAlignmentPacket.StatusBean statusBean) {
                            LogUtil.w("幕布对齐", "TV端回调成功了。。。。。。。 context: " + context);
                            // A null reply, or one with an empty msgX, is dropped without calling
                            // back; the failure path below uses msgX for both the toast and the
                            // reply.
                            if (statusBean == null || TextUtils.isEmpty(statusBean.msgX)) {
                                return;
                            }
                            LogUtil.w("幕布对齐", "TV端回调成功了。。。。。。。111111111111");
                            //state == 1为成功
                            if (statusBean.state == 1 && context != null) {
                                LogUtil.w("幕布对齐", "TV端回调成功了。。。。。。。22222222");
                                // Needs a non-null context. With state 1 but a null context the
                                // else branch runs instead and shows msgX as a failure.
                                startCameraToCurtainAlign(context, jsCallback);
                            } else {
                                //失败的message
                                CommonUtils.showToast(statusBean.msgX);
                                CommonUtils.callBackCommon(false, statusBean.msgX, null, jsCallback);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    /**
     * 打开相机进行幕布对齐
     *
     * @param context
     */
    private static void startCameraToCurtainAlign(Context context, JSCallback jsCallback) {
        // The flag is set before any check, so it stays true even when this method returns early,
        // and a later end event will still send the exit command.
        mHasStartCurtainAlign = true;
        try {
            //校验投屏连接
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // The product name is passed to CurtainAlignmentManager as its last argument. A
            // missing device or an empty name returns here before the camera screen is opened and
            // without a callback.
            if (GMDeviceProxyFactory.createDeviceProxy().getConnectedDevice() == null
                    || TextUtils.isEmpty(GMDeviceProxyFactory.createDeviceProxy().getConnectedDevice().getProductName())) {
                LogUtil.w("幕布对齐", "TV端回调成功了。。。。。。。4444444444444");
                return;
            }
            LogUtil.w("幕布对齐", "TV端回调成功了。。。。。。。55555555555555");
            // The alignment screen reports through handle: the string "end_curtain_alignment" ends
            // the session, and every other string is forwarded unchanged as the content of a mode
            // 4 command.
            CurtainAlignmentManager.getInstance().StartCurtainAlignment(context,
                    new Callback() {
                        @Override
                        public void handle(String content) {
                            try {
                                if ("end_curtain_alignment".equals(content)) {
                                    /** 点击叉形按钮结束对齐/退出对齐 */
                                    LogUtil.w("幕布对齐", "结束幕布对齐");
                                    // The exit command is sent before the alignment listener is
                                    // destroyed.
                                    endStartAlignByUser();
                                    CurtainAlignmentManager.getInstance().destroyCurtainAlignmentListener();
                                } else {
                                    /** 滑竿数据 */
                                    LogUtil.w("幕布对齐", "开始发送幕布对齐指令");
                                    // One mode 4 command goes out per update from the screen, and
                                    // each reply reaches the same jsCallback. A single alignment
                                    // session can therefore report several results to it.
                                    GMDeviceProxyFactory.createDeviceProxy().startCurtainAlignment(4, content,
                                            new MsgCallBack.CurtainAlignmentListener() {
                                                @Override
                                                public void onReceive(ReplyCurtainAlignmentPacket.StatusBean statusBean) {
                                                    if (statusBean == null || TextUtils.isEmpty(statusBean.msgX)) {
                                                        return;
                                                    }
                                                    // State 1 shows toast type 2, destroys the alignment
                                                    // listener and reports success. Cases 11 to 14 take
                                                    // exactly the same steps as default: a type 4 toast
                                                    // and a failure carrying msgX.
                                                    switch (statusBean.state) {
                                                        case 1:
                                                            ToastyUtiles.showToastWithType(2, context, statusBean.msgX, Toast.LENGTH_LONG, true);
                                                            LogUtil.w("幕布对齐", "tv端返回成功11111111");
                                                            //state == 1为成功
                                                            if (statusBean.state == 1 && context != null) {
                                                                //关闭监听
                                                                CurtainAlignmentManager.getInstance().destroyCurtainAlignmentListener();
                                                                CommonUtils.callBackCommonSuccess(jsCallback);
                                                            }
                                                            break;
                                                        case 11:
                                                        case 12:
                                                        case 13:
                                                        case 14:
                                                            LogUtil.w("幕布对齐", "tv端返回成功  22222222222222222222222");
                                                            ToastyUtiles.showToastWithType(4, context, statusBean.msgX, Toast.LENGTH_LONG, true);
                                                            CommonUtils.callBackCommon(false, statusBean.msgX, null, jsCallback);
                                                            break;
                                                        default:
                                                            ToastyUtiles.showToastWithType(4, context, statusBean.msgX, Toast.LENGTH_LONG, true);
                                                            CommonUtils.callBackCommon(false, statusBean.msgX, null, jsCallback);
                                                            break;
                                                    }
                                                }
                                            });
                                }
                            } catch (Exception e) {
                                // Exceptions raised while handling screen events are only printed;
                                // jsCallback receives nothing for them.
                                e.printStackTrace();
                            }
                        }
                    }, GMDeviceProxyFactory.createDeviceProxy().getConnectedDevice().getProductName());
        } catch (Exception e) {
            // Also catches failures in reading the product name, which is evaluated as an argument
            // before StartCurtainAlignment runs.
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }


    /**
     * 通知终端退出幕布对齐的操作
     */
    private static void endStartAlignByUser() {
        // Clearing the flag before sending makes the mode 5 exit command go out at most once per
        // started session. Its reply is ignored by the empty listener.
        if (mHasStartCurtainAlign) {
            mHasStartCurtainAlign = false;
            try {
                GMDeviceProxyFactory.createDeviceProxy().startCurtainAlignment(5,
                        "", new MsgCallBack.CurtainAlignmentListener() {
                            @Override
                            public void onReceive(ReplyCurtainAlignmentPacket.StatusBean statusBean) {
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送字符串小消息
     */
    public static void sendNormalMsg(String s, JSCallback jsCallback) {
        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
            CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
            return;
        }
        //绑定文件传输回调
        registerFileTransferListener(jsCallback);
        // The listener is registered before the message goes out so progress from a transfer it
        // starts can be delivered. Only the first jsCallback ever registered receives that
        // progress; this call's jsCallback gets just the immediate success once the send returns.
        try {
            GMDeviceProxyFactory.createDeviceProxy().sendNormalMsg(s);
            //安装指令发送成功之后，安装监听回调是需要开发者自己注册的，如果设置的有安装监听回调，安装进度请查看注册的回调
            CommonUtils.callBackCommonSuccess(jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }


    /**
     * 安装应用的监听回调
     * 注册文件传输监听
     */
    private static void registerFileTransferListener(JSCallback jsCallback) {
        // The first call builds the listener and hands it to the proxy. Later calls find the field
        // set and return, and registerAppCallBack can replace it on the proxy without this field
        // changing.
        if (sIFileTranserListener == null) {
            sIFileTranserListener = new MsgCallBack.IFileTranserListener() {
                @Override
                public void onRecvTransferProgress(FileTransferProgress fileTransferProgress) {
                    // Events with no download info are dropped. Each other event sends one success
                    // result with QueueCount, filename, progress, savepath and packagename copied
                    // from it.
                    if (fileTransferProgress == null || fileTransferProgress.getDownloadInfo() == null) {
                        return;
                    }
                    FileTransferProgress.DownloadInfoBean infoBean = fileTransferProgress.getDownloadInfo();

                    JSONObject result = new JSONObject();
                    result.put("QueueCount", infoBean.getQueueCount());
                    result.put("filename", infoBean.getFilename());
                    result.put("progress", infoBean.getProgress());
                    result.put("savepath", infoBean.getSavepath());
                    result.put("packagename", infoBean.packagename);
                    CommonUtils.callBackCommon(true, "", result, jsCallback);
                }

                // Completion events produce no callback through this listener.
                @Override
                public void onRecvTranserDone(InstallAppDone installAppDone) {

                }
            };
            GMDeviceProxyFactory.createDeviceProxy().setFileTranserListener(sIFileTranserListener);
        }
    }

    /**
     * 设备传输文件记录
     */
    public static void getDeviceFileTransferRecord(JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // The record arrives in the listener. A null record or an empty path list still
            // answers with state true and an empty data array.
            GMDeviceProxyFactory.createDeviceProxy().getDeviceFileTransferRecord(new MsgCallBack.IGMFileRecordListener() {
                @Override
                public void onRecvFileRecord(FileSendRecord fileSendRecord) {
                    //组装返回的数据
                    JSONArray jsonArray = new JSONArray();
                    if (fileSendRecord != null && fileSendRecord.getFilespath() != null && fileSendRecord.getFilespath().size() > 0) {
                        for (FileSendRecord.FilespathBean filespathBean : fileSendRecord.getFilespath()) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("Filepath", filespathBean.getFilepath());
                            jsonObject.put("Type", filespathBean.getType());
                            jsonObject.put("time", filespathBean.getTime());
                            // Keys are written exactly as spelled here, including isSelcted;
                            // renaming one changes what the JS side receives.
                            jsonObject.put("checkType", filespathBean.checkType);
                            jsonObject.put("Imagepath", filespathBean.getImagepath());
                            jsonObject.put("isSelcted", filespathBean.isSelcted);
                            jsonObject.put("allChooseTrue", filespathBean.allChooseTrue);
                            jsonObject.put("allChooseFalse", filespathBean.allChooseFalse);
                            jsonArray.add(jsonObject);
                        }
                    }
                    JSONObject result = new JSONObject();
                    result.put("state", true);
                    result.put("msg", "");
                    result.put("data", jsonArray);

                    // The reply is assembled by hand with state, msg and data and passed straight
                    // to invoke, not through the CommonUtils helpers used elsewhere.
                    jsCallback.invoke(result);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    /**
     * 发送语音控制
     */
    public static void sendVoiceControl(String json, JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // The JSON text is forwarded unparsed; success only means the send returned.
            GMDeviceProxyFactory.createDeviceProxy().sendVoiceControl(json);
            CommonUtils.callBackCommonSuccess(jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    /**
     * 镜像
     */
    public static void openMirror(Activity activity, JSCallback jsCallback) {
        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
            CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
            return;
        }
        // sMirrorPath is set to 0 before opening; closeMirror puts it back to -1.
        MirrorManager.sMirrorPath = 0;
        MirrorManager.getInstance().openMirror(new MirrorManager.MirrorCallBack() {
            @Override
            public void needMirrorPassword(boolean b) {
                // Any password prompt reports failure with message "3", whatever the flag value.
                CommonUtils.callBackCommon(false, "3", null, jsCallback);
            }

            @Override
            public void closeMirror() {
                LogUtil.w("openMirror", " closeMirror ");
                // A closed mirror reports failure with message "4".
                CommonUtils.callBackCommon(false, "4", null, jsCallback);
            }

            @Override
            public void mirrorState(String msg, boolean b) {
                LogUtil.w("openMirror", " state: " + b + "  tip:  " + msg);
                // mirrorState true is the success case; false passes its msg back as the failure
                // message.
                if (b) {
                    CommonUtils.callBackCommonSuccess(jsCallback);
                } else {
                    CommonUtils.callBackCommon(false, msg, null, jsCallback);
                }
            }
        }, activity);
    }

    /**
     * NFC 碰一碰投屏: 碰到的是已连接电视的标签 (uid 与电视的 leboNfcUid 相同, 或电视没有报 uid) 时开启镜像,
     * 回调同 openMirror; 是别的电视的标签则失败.
     */
    public static void nfcMirror(JSONObject json, Activity activity, JSCallback jsCallback) {
        // Traced: a tag uid "A" on a TV reporting "B" fails without opening. A TV with an empty
        // leboNfcUid, a tag with no uid, a null json or no connected device all fall through to
        // openMirror, which then makes its own connection check.
        GMDevice device = GMDeviceProxyFactory.createDeviceProxy().getConnectedDevice();
        String uid = json == null ? null : json.getString("uid");
        if (device != null && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(device.getLeboNfcUid())
                && !uid.equals(device.getLeboNfcUid())) {
            CommonUtils.callBackCommonFail(jsCallback);
            return;
        }
        openMirror(activity, jsCallback);
    }

    /**
     * 关闭镜像
     */
    public static void closeMirror() {
        //投屏图片在自定义view中的描绘路径：-1代表 sdk未回调投屏是否启动的前，ImageView的方式描绘图片、；0代表sdk回调启动投屏的情况下，使用自定义view的方式描绘图片。1代表自定义view中 sdk未回调投屏启动的时间点，以下划线的方式描绘图片
        MirrorManager.sMirrorPath = -1;
        // No callback is made; closing is left wholly to MirrorManager.
        MirrorManager.getInstance().closeMirror();
    }


    /**
     * 镜像设置画质
     * SD(清晰) ；HD(高清) ；SHD(超清) ；GHD(极清)
     */
    public static void setMirrorPictureQuality(JSONObject json, JSCallback jsCallback) {
        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
            CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
            return;
        }
        // Success is reported before the quality is applied. A missing "quality" key is read by
        // getIntValue as 0.
        CommonUtils.callBackCommonSuccess(jsCallback);
        MirrorProxy.getInstance().refreshMirrorQuality(json.getIntValue("quality"));
    }


    /**
     * 获取设备信息
     *
     * @param jsCallback
     */
    public static void getDeviceInfo(JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // A null DeviceInfo reports failure and leaves MirrorManager untouched. Otherwise the
            // mapped info goes to JS first, and then the TV's Wi-Fi AP flag and device name are
            // copied into MirrorManager.
            GMDeviceProxyFactory.createDeviceProxy().getDeviceInfo(new AGMReceivedDeviceInfoListener() {
                @Override
                public void onReceivedDeviceInfo(DeviceInfo deviceInfo) {
                    if (deviceInfo == null) {
                        CommonUtils.callBackCommon(false, "", null, jsCallback);
                        return;
                    }
                    CommonUtils.callBackCommon(true, "", deviceInfoMap(deviceInfo), jsCallback);
                    //仅在使用者获取设备信息成功之后，旧镜像才调用这一句话
                    MirrorManager.IS_TV_WIFI_AP_ENABLE = deviceInfo.wifiAp;
                    //设置连接成功的tv端名称
                    MirrorManager.setDeviceName(deviceInfo.deviceName);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }


    /**
     * 组装设备信息
     */
    private static Map<String, Object> deviceInfoMap(DeviceInfo deviceInfo) {
        // Copies DeviceInfo fields into a map under the key names the JS side receives, several
        // renamed on the way: useTime becomes runningTime, deviceRom becomes romVersion,
        // activityAppName becomes deviceApp and pid becomes id.
        Map<String, Object> info = new HashMap<>();
        //tv 运行时间
        info.put("runningTime", deviceInfo.useTime);
        //前台应用名字
        info.put("deviceApp", deviceInfo.activityAppName);
        //前台应用包名
        info.put("packageApp", deviceInfo.activityAppPackageName);
        //设备名称
        info.put("name", deviceInfo.deviceName);
        //工作模式
        info.put("deviceMode", deviceInfo.deviceMode);
        //mst
        info.put("mst", deviceInfo.mst);
        //消息提示
        info.put("tips", deviceInfo.tips);
        //rom号
        info.put("romVersion", deviceInfo.deviceRom);
        //wifi热点状态
        info.put("wifiAp", deviceInfo.wifiAp);
        //产品名称
        info.put("productName", deviceInfo.productName);
        //设备升级信息
        info.put("deviceUpdateInfo", deviceInfo.deviceUpdateInfo);
        //设备型号
        info.put("deviceModel", deviceInfo.deviceModel);
        //系统版本
        info.put("systemVersion", deviceInfo.systemVersion);
        //GMUI版本
        info.put("gmuiVersion", deviceInfo.gmuiVersion);
        //android版本
        info.put("androidVersion", deviceInfo.androidVersion);
        //内存总量
        info.put("memoryInfo", deviceInfo.memoryInfo);
        //存储空间
        info.put("storageSpace", deviceInfo.storageSpace);
        //电视无线mac
        info.put("wifiMac", deviceInfo.wifiMac);
        //电视有线mac
        info.put("wiredMac", deviceInfo.wiredMac);
        //投屏码
        info.put("id", deviceInfo.pid);
        //最大音量
        info.put("maxVolume", deviceInfo.maxVolume);
        //当前音量
        info.put("currentVolume", deviceInfo.currentVolume);
        //主板温度
        info.put("temperature", deviceInfo.temperature);
        //音乐模式
        info.put("isMusicMode", deviceInfo.isMusicMode);
        //主机蓝牙mac
        info.put("bluetoothMacAddress", deviceInfo.bluetoothMacAddress);
        //蓝牙名字
        info.put("bluetoothName", deviceInfo.bluetoothName);
        //tv端版本
        info.put("tvVersion", deviceInfo.tvVersion);
        //tv的ui版本
        info.put("uiVersion", deviceInfo.uiVersion);
        //隐式3D设置的推荐选项
        info.put("current3DFormat", deviceInfo.current3DFormat);
        //图像设置中的模式
        info.put("pictureMode", deviceInfo.pictureMode);
        //主机NFC的UID
        info.put("leboNfcUid", deviceInfo.leboNfcUid);
        //tv ip
        try {
            // The ip is read last from the connected device. If that read throws, the map is
            // returned without an "ip" key while every other field is kept.
            info.put("ip", GMDeviceProxyFactory.createDeviceProxy().getConnectedDevice().getIp());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public static void mirrorOnResume() {
        // Hands straight to MirrorManager; no callback.
        MirrorManager.getInstance().mirrorOnResume();
    }


    /**
     * 设置镜像密码
     */
    public static void setMirrorPassword(JSONObject json, JSCallback jsCallback) {
        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
            CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
            return;
        }
        // The password comes from the "psd" key, and the result follows the boolean MirrorManager
        // reports back.
        MirrorManager.getInstance().setMirrorPassword(json.getString("psd"), new MirrorManager.MirrorPasswordCallBack() {
            @Override
            public void state(boolean b) {
                if (b) {
                    CommonUtils.callBackCommonSuccess(jsCallback);
                } else {
                    CommonUtils.callBackCommonFail(jsCallback);
                }
            }
        });
    }


    /**
     * 一键传屏
     */
    public static void oneScreen(Context context) {
        // While mirroring is playing on the device only a toast is shown; there is no callback
        // parameter through which a caller could be told.
        if (MirrorManager.mIsPlayingMirrorOnDevice) {
            CommonUtils.showToast(MirrorManager.PLEASE_CLOSE_MIRROR + "");
            return;
        }
        SameManager.sameScreen(context);
    }


    public static void releaseMirrorSource(Activity activity) {
        // Also the first step of release.
        MirrorManager.getInstance().releaseMirrorSource(activity);
    }


    /**
     * 无线连接Socket 初始化
     *
     * @param remoteControlWXModule
     * @param activity
     */
    public static void initMirror(RemoteControlWXModule remoteControlWXModule, Activity activity, JSCallback jsCallback) {
        // Setup takes a bundle that ApplicationUtils looks up by the activity's simple class name.
        // The caller gets a success straight after setup, then possibly another result later from
        // the state callback carrying Bluetooth details.
        MirrorManager.getInstance().initMirror(remoteControlWXModule, ApplicationUtils.getMainActivityBundle(activity.getClass().getSimpleName()), activity, new MirrorManager.MirrorStateCallBack() {
            /**
             *
             * @param bluNameAndMac   0  蓝牙name      1   mac
             */
            @Override
            public void state(Object bluNameAndMac) {
                // The value is cast to String[]. One element gives bluetoothName only, two give
                // bluetoothName and bluetoothMac, and three give bluetoothName only, because the
                // mac is read just when the length is exactly 2.
                String[] bluNameAndMacItem = (String[]) bluNameAndMac;
                Map<String, Object> result = new HashMap<>();
                //连接类型含有有线
                result.put("cableMirror", "true");
                if (bluNameAndMacItem != null) {
                    if (bluNameAndMacItem.length >= 1) {
                        result.put("bluetoothName", bluNameAndMacItem[0]);
                    }
                    if (bluNameAndMacItem.length == 2) {
                        result.put("bluetoothMac", bluNameAndMacItem[1]);
                    }
                }
                result.put("cableMirror", "true");
                CommonUtils.callBackCommon(true, "", result, jsCallback);
            }
        });

        // Registers the network broadcast receiver and the keep-alive manager; release undoes
        // both.
        initOther(activity);
        CommonUtils.callBackCommonSuccess(jsCallback);
    }

    /**
     * 初始化网络监听广播   心跳
     *
     * @param activity
     */
    private static void initOther(Activity activity) {
        initNetBroadcast(activity);
        DeviceKeepAliveManager.getInstance().init(activity);
    }


    /*-----------------------------------------镜像  begin -------------------------------------------*/

    /**
     * 预加载镜像
     */
    public static void preInitMirror(Context context) {
        // Hands straight to MirrorManager with the given context; takes no callback.
        MirrorManager.getInstance().preInitMirror(context);
    }

    /**
     * 广播监听镜像启动状态
     */
    public static void initNetBroadcast(Context context) {
        // Also called by initOther during initMirror; NetBroadcastManager.release in release
        // undoes it.
        NetBroadcastManager.getInstance().initBroadCastReceiver(context);
    }

    /*-----------------------------------------镜像    end -------------------------------------------*/

    /**
     * 启动本地media
     *
     * @param context
     * @param jsCallback
     */
    public static void localSource(Context context, JSCallback jsCallback) {
        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
            CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
            return;
        }
        // startActivity repeats the connection check and reports a plain failure, not a
        // disconnect, if the link drops in between.
        startActivity(context, LocalSourceActivity.class, jsCallback);
    }

    /**
     * 判断context是否有效，并跳转
     *
     * @param context
     */
    public static void startActivity(Context context, Class<?> activity, JSCallback jsCallback) {
        // The connection check here reports a plain failure rather than the disconnect result used
        // by the other device methods.
        try {
            LogUtil.d("startActivity", "  cls: " + activity + " isConnectDevice: " + GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice());
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonFail(jsCallback);
                return;
            }
            Intent intent = new Intent(context, activity);
            // The activity starts only when the context is non-null and checkStartActivityIsExist
            // returns false. In the other cases nothing starts, yet success is still reported.
            if (context != null && !AllUtils.getInstance().checkStartActivityIsExist(context, intent)) {
                context.startActivity(intent);
            }
            CommonUtils.callBackCommonSuccess(jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }


    /**
     * 文件传输
     *
     * @param context
     * @param jsCallback
     */
    public static void transformLocalSource(Context context, JSCallback jsCallback) {
        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
            CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
            return;
        }
        // Same flow as localSource, opening TransmissionFileActivity instead.
        startActivity(context, TransmissionFileActivity.class, jsCallback);
    }


    /**
     * 获取已安装的应用列表
     *
     * @param jsCallback
     */
    public static void getInstalledApps(JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // DeviceUtils fetches the list into the proxy, and on completion it is read back
            // through getDeviceApp. A null DeviceApp or a null list reports failure, and so does a
            // failed fetch.
            DeviceUtils.getDeviceAppList(new DeviceUtils.OnGetDeviceAppListListener() {
                @Override
                public void onGetDeviceAppListDone() {
                    DeviceApp deviceApp = GMDeviceProxyFactory.createDeviceProxy().getDeviceApp();
                    if (deviceApp != null && deviceApp.appList != null) {
                        List<Object> result = new ArrayList<>();
                        for (DeviceApp.Appitem item : deviceApp.appList) {
                            String url = "";
                            try {
                                // The icon path is the TV ip plus the package name with ".pelraren"
                                // appended, for example "com.a.b" gives "com.a.b.pelraren". If the ip
                                // lookup throws, iconUrl stays empty and the app is still listed.
                                url = String.format(ToolManager.TV_APP_ICON_URL, GMDeviceProxyFactory.createDeviceProxy().getConnectedDevice().getIp(), item.packageName + ".pelraren");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Map<String, Object> mapItem = new HashMap<>();
                            mapItem.put("appName", item.appName);
                            mapItem.put("packageName", item.packageName);
                            mapItem.put("iconUrl", url);
                            mapItem.put("versionCode", item.versionCode);
                            // Keys are what JS receives: versionName takes appVersioncode, and the
                            // size goes out under "lenth" exactly as spelled.
                            mapItem.put("versionName", item.appVersioncode);
                            mapItem.put("isSystemApp", item.systemApp);
                            mapItem.put("lenth", item.length);
                            result.add(mapItem);
                        }
                        // The list goes back as an array payload through callBackCommonArray
                        // rather than as a map.
                        CommonUtils.callBackCommonArray(true, "", result, jsCallback);
                    } else {
                        CommonUtils.callBackCommon(false, "", null, jsCallback);
                    }
                }

                @Override
                public void onGetDeviceAppListFail() {
                    CommonUtils.callBackCommon(false, "", null, jsCallback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommon(false, "", null, jsCallback);
        }
    }

    /**
     * 打开app
     *
     * @param packageValue
     * @param jsCallback
     */
    public static void openApp(String packageValue, JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // The command is VcontrolCmd 20000 with a ControlCmd whose second value is 1,
            // serialized with HttpManager's Gson. Success only means the message was sent.
            String content =
                    HttpManager.getInstance().getGson().toJson(new VcontrolCmd(20000, 2 + "", null,
                            null, null, new VcontrolCmd.ControlCmd(7, 1, 0, packageValue, null, null), null, null));
            GMDeviceProxyFactory.createDeviceProxy().sendNormalMsg(content);
            CommonUtils.callBackCommonSuccess(jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    /**
     * 卸载应用
     *
     * @param pacageName
     * @param jsCallback
     */
    public static void uninstallApp(String pacageName, JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // Differs from openApp only in the ControlCmd's second value, 2 instead of 1.
            String content =
                    HttpManager.getInstance().getGson().toJson(new VcontrolCmd(20000, 2 + "", null,
                            null, null, new VcontrolCmd.ControlCmd(7, 2, 0, pacageName, null, null), null, null));
            GMDeviceProxyFactory.createDeviceProxy().sendNormalMsg(content);
            CommonUtils.callBackCommonSuccess(jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }


    /**
     * 安装app应用
     *
     * @param jsCallback
     */
    public static void installApp(JSONObject jsonObject, JSCallback jsCallback) {
        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
            CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
            return;
        }
        // A null jsonObject sends nothing and gives no callback.
        if (jsonObject != null) {
            LogUtil.w("installApp", "installApp: " + jsonObject);
            List<VcontrolCmd.CustomPlay.PlayList> data = new ArrayList<>();
            try {
                // The single play-list entry carries the ".apk" type plus packageName, iconUrl,
                // download_url, appName and versionCode. A missing versionCode becomes the text
                // "null" through the string concatenation.
                data.add(new VcontrolCmd.CustomPlay.PlayList(".apk", jsonObject.getString("packageName"), jsonObject.getString("iconUrl"),
                        jsonObject.getString("download_url"), jsonObject.getString("appName"), jsonObject.getString("versionCode") + ""));

                // Sent as command 30200 with a CustomPlay wrapping the list. Install progress and
                // completion reach JS only through the listener set by registerAppCallBack.
                String content = HttpManager.getInstance().getGson().toJson(new VcontrolCmd(30200, 2 + "", null,
                        null, new VcontrolCmd.CustomPlay(3, 0, null, data, 0), null, null, null));
                GMDeviceProxyFactory.createDeviceProxy().sendNormalMsg(content);
                //安装指令发送成功之后，安装监听回调是需要开发者自己注册的，如果设置的有安装监听回调，安装进度请查看注册的回调
                CommonUtils.callBackCommonSuccess(jsCallback);
            } catch (Exception e) {
                e.printStackTrace();
                CommonUtils.callBackCommonFail(jsCallback);
            }
        }
    }

    /**
     * One listener turns transfer events into install states for jsCallback. Progress -1 gives
     * state "-100", any other progress gives state "0" with the progress value, and a completion
     * gives state "1"; each result is sent with success true.
     */
    public static void registerAppCallBack(JSCallback jsCallback) {
        // Replaces whatever file listener the proxy holds, including the one set by
        // registerFileTransferListener. sIFileTranserListener stays non-null, so a later
        // sendNormalMsg does not put that one back.
        GMDeviceProxyFactory.createDeviceProxy().setFileTranserListener(new MsgCallBack.IFileTranserListener() {
            @Override
            public void onRecvTransferProgress(FileTransferProgress fileTransferProgress) {
                if (fileTransferProgress == null || fileTransferProgress.getDownloadInfo() == null) {
                    return;
                }
                //progress为-1视作安装失败，其它负数按0处理
                FileTransferProgress.DownloadInfoBean infoBean = fileTransferProgress.getDownloadInfo();
                int progress = infoBean.getProgress();
                Map<String, Object> result = new HashMap<>();
                String fileName = infoBean.getFilename();
                // Traced with filename "x.apk" and packagename "com.a": a failure keeps
                // packagename "x.apk", while a progress event overwrites it with "com.a" and puts
                // "x.apk" under "name". An empty filename makes both fields "com.a".
                result.put("packagename", TextUtils.isEmpty(fileName) ? infoBean.packagename : fileName);
                if (progress == -1) {
                    //安装失败
                    LogUtil.w("installApp", "失败: " + result);
                    result.put("state", "-100");
                    result.put("message", ToolManager.INSTALL_FAIL);
                    CommonUtils.callBackCommon(true, "", result, jsCallback);
                } else {
                    // Negative values other than -1 are raised to 0, so -5 goes out as 0 while 37
                    // is sent unchanged.
                    if (progress < 0) {
                        progress = 0;
                    }
                    //下载进度回调
                    result.put("packagename", infoBean.packagename);
                    result.put("name", TextUtils.isEmpty(fileName) ? infoBean.packagename : fileName);
                    result.put("progress", progress);
                    result.put("state", "0");
                    result.put("message", ToolManager.DOWNLOAD_INFO);
                    LogUtil.w("installApp", "installApp: " + result);
                    CommonUtils.callBackCommon(true, "", result, jsCallback);
                }

            }

            @Override
            public void onRecvTranserDone(InstallAppDone installAppDone) {
                // A completion without install info is dropped.
                if (installAppDone == null || installAppDone.getInstallInfo() == null) {
                    return;
                }
                //安装成功
                InstallAppDone.InstallInfoBean infoBean = installAppDone.getInstallInfo();
                Map<String, Object> result = new HashMap<>();
                result.put("packagename", infoBean.getPackagename());
                result.put("state", "1");
                result.put("message", ToolManager.INSTALL_SUCESS);
                LogUtil.w("installApp", "成功: " + result);
                // INSTALL_SUCESS is passed both as the message argument and inside the result map.
                CommonUtils.callBackCommonWithMsg(true, "", ToolManager.INSTALL_SUCESS, result, jsCallback);
            }
        });
    }


    /**
     * 投TV
     */
    public static void playLocalMedia(String uri , JSCallback jsCallback, int type , Context context){
        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
            CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
            return;
        }
        // The URI text is resolved through UriUtils into a String array, whose first two entries
        // go to openFileOnTv with the media type. Success is reported once that call returns.
        String[] result = UriUtils.getFileFromUri(Uri.parse(uri), context);
        LogUtil.w("playLocalMedia", ": result "+result);
        OpenFileOnTv.openFileOnTv(result[0], result[1], type);
        CommonUtils.callBackCommonSuccess(jsCallback);
    }


    /**
     * 加密
     * @param param
     * @param jsCallback
     */
    public static void encryptParam(String param , JSCallback jsCallback){
        try{
            // The input is trimmed before encoding, so " abc " and "abc" give the same result. A
            // null param throws and is caught as a failure.
            String encodeResult = HttpManager.getInstance().encodeAndUrlEncode(param.trim());
            LogUtil.w("encodeAndUrlEncode", "encryptParam : encodeResult "+encodeResult);
            CommonUtils.callBackAesEncodeOrDecrypt(encodeResult,jsCallback);
        }catch (Exception e){
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    /**
     * 解密
     * @param param
     * @param jsCallback
     */
    public static void decryptData(JSONObject param , JSCallback jsCallback){

        try{
            String data = param.getString("data");
            // Escaped slashes in the decrypted text are unescaped, so a\/b becomes a/b, before the
            // text goes back through callBackAesEncodeOrDecrypt.
            String decryptData = EasyAES.getInstance().decrypt(data).replace("\\/", "/");
            LogUtil.w("decryptData", ": decryptData "+decryptData);
            CommonUtils.callBackAesEncodeOrDecrypt(decryptData,jsCallback);
        }catch (Exception e){
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }


    /**
     * 视频投放
     * @param gmIntent
     * @param jsCallback
     */
    public static void playVideo(String gmIntent ,JSCallback jsCallback){
        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
            CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
            return;
        }
        IGMDeviceProxy device = GMDeviceProxyFactory.createDeviceProxy();
        // Gson returns null for empty input, which ends here with a failure.
        VideoDetailBean.DataBean.SourceBean.GmIntentBean gmIntentBean = new Gson().fromJson(gmIntent, VideoDetailBean.DataBean.SourceBean.GmIntentBean.class);
        if(gmIntentBean == null){
            CommonUtils.callBackCommonFail(jsCallback);
            return;
        }
        // Command 30000 carries this app's version and package name, the source page fields held
        // in SaveData, and the fields read from gmIntentBean and its gm_is part. A null gm_is
        // throws here and is reported as failure.
        try {
                //发送当前播放的数据
                device.sendNormalMsg(new Gson().toJson(new VcontrolCmd(
                        30000,
                        "2",
                        null,
                        DeviceUtils.getappVersion(CommonUtils.getApplicationContext()),
                        App.getGlobalContext().getPackageName(),
                        new VcontrolCmd.ThirdPlay("", "", "", 0,
                                SaveData.getInstance().mSoucePage,
                                SaveData.getInstance().mSouceInsight,
                                SaveData.getInstance().mSourceInsightLocation,
                                gmIntentBean.n, gmIntentBean.o, gmIntentBean.u,
                                gmIntentBean.p,gmIntentBean.gm_is.i,gmIntentBean.gm_is.m), null, null, null, null)));
                // The log builds the same command again for display.
                LogUtil.w("PROGRESS", "打开指令  : " + new Gson().toJson(new VcontrolCmd(30000,
                        "2",
                        null,
                        DeviceUtils.getappVersion(CommonUtils.getApplicationContext()),
                        App.getContext().getPackageName(),
                        new VcontrolCmd.ThirdPlay("", "", "", 0,
                                SaveData.getInstance().mSoucePage,
                                SaveData.getInstance().mSouceInsight,
                                SaveData.getInstance().mSourceInsightLocation,
                                gmIntentBean.n, gmIntentBean.o, gmIntentBean.u,
                                gmIntentBean.p,gmIntentBean.gm_is.i,gmIntentBean.gm_is.m), null, null, null, null)));

            // Success means the message was sent, not that playback started.
            CommonUtils.callBackCommonSuccess(jsCallback);
        }catch (Exception e){
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }

    }


    /**
     * 使用蓝牙打开电视
     */
    public static void bootDevice(JSONObject object, JSCallback jsCallback, Activity activity) {
        // An empty or missing bluMac fails at once. Otherwise a new ConnectTvNet is made for this
        // call, and its boolean result becomes success or failure.
        String bluMac = object.getString("bluMac");
        if (TextUtils.isEmpty(bluMac)) {
            CommonUtils.callBackCommonFail(jsCallback);
            return;
        }
        //调用拉起逻辑
        new ConnectTvNet(activity).startOpenTv(bluMac, new OnStateCallBack() {
            @Override
            public void state(boolean b) {
                if (b) {
                    CommonUtils.callBackCommonSuccess(jsCallback);
                } else {
                    CommonUtils.callBackCommonFail(jsCallback);
                }
            }
        });
    }


    /**
     * 使用蓝牙把wifi密码传送给电视
     *
     * @param object
     * @param jsCallback
     */
    public static void connectTvByBluetooth(JSONObject object, JSCallback jsCallback, Activity activity) {
        // A null object returns without a callback. Only the ssid is logged; ssid and password go
        // to BluetoothConnectManager, whose boolean result becomes success or failure.
        if (object != null) {
            String ssid = object.getString("ssid");
            String pwd = object.getString("password");
            LogUtil.w("connectTvByBluetooth", "ssid:  " + ssid);
            BluetoothConnectManager.getInstance().sendWifiPasswordToTv(ssid, pwd, activity, new OnStateCallBack() {
                @Override
                public void state(boolean b) {
                    LogUtil.w("connectTvByBluetooth", "连接回调： success:" + b);
                    if (b) {
                        CommonUtils.callBackCommonSuccess(jsCallback);
                    } else {
                        CommonUtils.callBackCommonFail(jsCallback);
                    }
                }
            });
        }
    }

    /**
     * tv端打开自动调焦
     */
    public static void autoFocus(JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // The outcome comes from the device reply, judged by cmdDealSuccess.
            GMDeviceProxyFactory.createDeviceProxy().openAutoFocus(new MsgCallBack.SendCmdDealListener() {
                @Override
                public void onReceive(ReplySendCmdDealPacket.SendCmdDealBean sendCmdDealBean) {
                    cmdDealSuccess(sendCmdDealBean, jsCallback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }

    }

    /**
     * Shared reply check for autoFocus, openMusicMode, setDeviceName and setVolume. Only state
     * SET_SUCCESS is success; a null reply or any other state, CONNECT_DEVICE_SUCCESS included, is
     * failure.
     */
    private static void cmdDealSuccess(ReplySendCmdDealPacket.SendCmdDealBean sendCmdDealBean, JSCallback jsCallback) {
        LogUtil.w("connectDevice", " SendCmdDealListener 回调成功给上层 sendCmdDealBean: " + sendCmdDealBean);
        if (sendCmdDealBean != null && ReplySendCmdDealPacket.SendCmdDealBean.SET_SUCCESS == sendCmdDealBean.state) {
            CommonUtils.callBackCommonSuccess(jsCallback);
            LogUtil.w("connectDevice", " SendCmdDealListener 回调成功给上层");
        } else {
            CommonUtils.callBackCommonFail(jsCallback);
            LogUtil.w("connectDevice", " SendCmdDealListener 回调失败给上层");

        }
    }

    /**
     * 绑定设备
     */
    public static void bondDevice(JSONObject jsonObject, JSCallback jsCallback) {
        // Binding stores the phone's name, uid and ip, optionally arms a timeout, then asks the TV
        // to show an auth code. The reply decides the result: SET_SUCCESS reports state 0,
        // CONNECT_DEVICE_SUCCESS starts the heartbeat and reports state 1, and anything else
        // fails.
        LogUtil.w("connectDevice", " jsonObject:  " + jsonObject);
        try {
            // Cleared before the timer is armed, so a true value left by an earlier bind cannot
            // stop this bind's timeout from reporting.
            cancelTimeout = false;
            // Drops every pending callback and message on the handler from
            // CommonUtils.getMainHandler(), not only earlier bind or auth-code timeouts posted by
            // this class.
            CommonUtils.getMainHandler().removeCallbacksAndMessages(null);
            //绑定名
            sName = jsonObject.getString("phoneName");
            //绑定id 使用uuid
            sUid = jsonObject.getString("phoneUid");
            sIp = jsonObject.getString("ip");
            // The timeout is in seconds: 10 arms a 10000 ms timer and sets the AuthCode timeout to
            // 10000. Zero, a negative value or a missing key arms no timer and gives a timeout of
            // 0.
            int out = jsonObject.getIntValue("timeout");
            if (out > 0) {
                //超时处理，给业务回调超时
                CommonUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.w("connectDevice", " 连接超时 name:   " + Thread.currentThread().getName() + " cancelTimeout： " + cancelTimeout);
                        // Fires the "-4" result when the device is not connected or no reply has
                        // set cancelTimeout, then calls showAuthCode with nulls to clear the
                        // pending connection.
                        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice() || !cancelTimeout) {
                            LogUtil.w("connectDevice", " 连接超时执行 ");
                            CommonUtils.callBackCommon(false, "-4", null, jsCallback);
                            try {
                                //清空连接tv
                                GMDeviceProxyFactory.createDeviceProxy().showAuthCode(null, null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, out * 1000);
                // removeConnectHandler is called only on the path that armed a timer.
                GMDeviceProxyFactory.createDeviceProxy().removeConnectHandler();
            }
            // The auth code request carries 1, the stored name and uid, and the same timeout in
            // milliseconds; it is sent to the stored ip.
            VcontrolCmd.AuthCode authCode = new VcontrolCmd.AuthCode(1, sName, sUid);
            authCode.setTimeOut(out * 1000);
            LogUtil.w("connectDevice", " name:  " + sName + " uid:  " + sUid + " ip:  " + sIp);
            GMDeviceProxyFactory.createDeviceProxy().showAuthCode(authCode, sIp, new MsgCallBack.SendCmdDealListener() {
                @Override
                public void onReceive(ReplySendCmdDealPacket.SendCmdDealBean sendCmdDealBean) {
                    // Any reply, even a null one, marks the bind answered and clears the main
                    // handler, so the timer cannot also report.
                    cancelTimeout = true;
                    //成功回调
                    LogUtil.w("connectDevice", "  连接成功 sendCmdDealBean   " + sendCmdDealBean + " cancelTimeout： " + cancelTimeout);
                    CommonUtils.getMainHandler().removeCallbacksAndMessages(null);
                    try {
                        GMDeviceProxyFactory.createDeviceProxy().removeConnectHandler();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogUtil.w("connectDevice", " SendCmdDealListener 回调了");
                    if (sendCmdDealBean != null) {
                        Map<String, Object> result = new HashMap<>();
                        // Unlike sendAuthCode, SET_SUCCESS counts as success here and is reported
                        // as state 0.
                        if (ReplySendCmdDealPacket.SendCmdDealBean.SET_SUCCESS == sendCmdDealBean.state) {
                            //第一次连接
                            result.put("state", 0);
                        } else if (ReplySendCmdDealPacket.SendCmdDealBean.CONNECT_DEVICE_SUCCESS == sendCmdDealBean.state) {
                            LogUtil.d(" 打开心跳包与否 bondDevice   ");

                            // The heartbeat starts only on CONNECT_DEVICE_SUCCESS, the same point
                            // at which sendAuthCode starts it.
                            Heartbeat.getInstance().startTimer();

                            //注册成功的那个
                            result.put("state", 1);
                        } else {
                            CommonUtils.callBackCommonFail(jsCallback);
                            return;
                        }
                        CommonUtils.callBackCommon(true, "", result, jsCallback);
                        LogUtil.w("connectDevice", " SendCmdDealListener 回调成功给上层");
                    } else {
                        CommonUtils.callBackCommonFail(jsCallback);
                        LogUtil.w("connectDevice", " SendCmdDealListener 回调失败给上层");

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }


    /**
     * 弹出授权码
     */
    public static void sendAuthCode(JSONObject jsonObject, JSCallback jsCallback) {
        // Every result, including the timeout, goes to the callback held by SearchDeviceManager,
        // not to the jsCallback parameter. The ip comes from sIp, so it must be stored by
        // bondDevice first; after release it is empty.
        try {


            // As in bondDevice, every pending message on the main handler is removed before a new
            // timer is armed.
            CommonUtils.getMainHandler().removeCallbacksAndMessages(null);
            //超时处理，给业务回调超时
            int timeOut = jsonObject.getIntValue("timeout");
            if (timeOut > 0) {
                // Unlike bondDevice's timer, this one reports "-4" without checking the
                // connection, then sends a null auth code to clear the pending one. A reply
                // removes it before it can fire.
                CommonUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.callBackCommon(false, "-4", null, SearchDeviceManager.getConnectDeviceJsCallback());
                        try {
                            //清空连接tv
                            GMDeviceProxyFactory.createDeviceProxy().sendAuthCode(null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, timeOut * 1000);
            }
            String authCode = jsonObject.getString("authCode");
            String phoneUid = jsonObject.getString("phoneUid");
            // The code entered on the phone and the phone uid form the request.
            VcontrolCmd.AuthCode authCode1 = new VcontrolCmd.AuthCode(authCode, phoneUid);
            authCode1.setIp(sIp);
            GMDeviceProxyFactory.createDeviceProxy().sendAuthCode(authCode1, new MsgCallBack.SendCmdDealListener() {
                @Override
                public void onReceive(ReplySendCmdDealPacket.SendCmdDealBean sendCmdDealBean) {
                    CommonUtils.getMainHandler().removeCallbacksAndMessages(null);
                    if (sendCmdDealBean != null) {
                        Map<String, Object> result = new HashMap<>();
                        // Only CONNECT_DEVICE_SUCCESS counts here; it starts the heartbeat and
                        // reports state 1. SET_SUCCESS, any other state or a null reply reports
                        // "-5".
                        if (ReplySendCmdDealPacket.SendCmdDealBean.CONNECT_DEVICE_SUCCESS == sendCmdDealBean.state) {
                            result.put("state", 1);

                            LogUtil.d(" 打开心跳包与否 sendAuthCode   ");

                            Heartbeat.getInstance().startTimer();


                            CommonUtils.callBackCommon(true, "", result, SearchDeviceManager.getConnectDeviceJsCallback());
                            LogUtil.w("sendAuthCode", " SendCmdDealListener 回调成功给上层");
                        } else {
                            CommonUtils.callBackCommon(false, "-5", null, SearchDeviceManager.getConnectDeviceJsCallback());
                            return;
                        }
                    } else {
                        CommonUtils.callBackCommon(false, "-5", null, SearchDeviceManager.getConnectDeviceJsCallback());
                        LogUtil.w("sendAuthCode", " SendCmdDealListener 回调失败给上层");

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(SearchDeviceManager.getConnectDeviceJsCallback());
        }
    }


    /**
     * 打开无损音乐
     */
    public static void openMusicMode(JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // Judged by cmdDealSuccess, like autoFocus.
            GMDeviceProxyFactory.createDeviceProxy().openMusicMode(new MsgCallBack.SendCmdDealListener() {
                @Override
                public void onReceive(ReplySendCmdDealPacket.SendCmdDealBean sendCmdDealBean) {
                    cmdDealSuccess(sendCmdDealBean, jsCallback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }


    /**
     * 设置tv端设备名称
     */
    public static void setDeviceName(JSONObject jsonObject, JSCallback jsCallback) {
        try {
            if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
                return;
            }
            // The new name is read from "deviceName" and sent under the key "name"; the reply is
            // judged by cmdDealSuccess.
            HashMap<String, Object> args = new HashMap<>();
            //设备名称
            args.put("name", jsonObject.getString("deviceName"));
            GMDeviceProxyFactory.createDeviceProxy().setDeviceName(args, new MsgCallBack.SendCmdDealListener() {
                @Override
                public void onReceive(ReplySendCmdDealPacket.SendCmdDealBean sendCmdDealBean) {
                    cmdDealSuccess(sendCmdDealBean, jsCallback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }


    /**
     * 停止蓝牙连接
     */
    public static void stopBluNetWork(JSCallback jsCallback) {
        // Releases the Bluetooth manager and reports success without waiting for or checking the
        // release.
        BluetoothConnectManager.getInstance().release();
        CommonUtils.callBackCommonSuccess(jsCallback);
    }

    /**
     * 兼容旧的无线搜索设备  -- 提前搜索设备，旧镜像
     */
    public static void preSearchMirrorDevice(Activity activity) {
        // Starts MirrorManager's device search ahead of mirroring; there is no callback.
        MirrorManager.getInstance().startSearchDevice(activity);
    }


    /**
     * 设置系统音量
     */
    public static void setVolume(JSONObject jsonObject, JSCallback jsCallback) {
        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
            CommonUtils.callBackCommonDeviceDisconnect(jsCallback);
            return;
        }
        String volume = jsonObject.getString("volume");
        // A missing "volume" key is a failure, and so is an exception from the send.
        if (volume == null) {
            CommonUtils.callBackCommonFail(jsCallback);
            return;
        }
        // The volume is sent as the string received, so "35" goes out as "35". The reply is judged
        // by cmdDealSuccess.
        HashMap<String, Object> args = new HashMap<>();
        //音量
        args.put("volume", volume);
        try {
            GMDeviceProxyFactory.createDeviceProxy().setVolume(args, new MsgCallBack.SendCmdDealListener() {
                @Override
                public void onReceive(ReplySendCmdDealPacket.SendCmdDealBean sendCmdDealBean) {
                    cmdDealSuccess(sendCmdDealBean, jsCallback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }


    /**
     * 释放所有资源
     */
    public static void release(Activity activity) {
        //投屏释放
        LogUtil.e("LeBoMirrorProxy", " ToolManager release");
        // Teardown runs in this order: mirror source, device search, sockets, network receiver,
        // keep-alive, CommonUtils, stored connection values, then ApplicationUtils.
        releaseMirrorSource(activity);
        SearchDeviceManager.release();
        // An IOException from closing sockets is printed, and the remaining steps still run.
        try{
            GMDeviceProxyFactory.createDeviceProxy().closeAllSocket();
        }catch (IOException e){
            e.printStackTrace();
        }

        //网络监听广播关闭
        NetBroadcastManager.getInstance().release(activity);
        //销毁心跳包监听
        DeviceKeepAliveManager.getInstance().release();
        CommonUtils.release();
        // Clears sName, sUid and sIp, so sendAuthCode sends an empty ip until bondDevice stores a
        // new one.
        resetConstant();
        ApplicationUtils.release();
    }

    public static void resetConstant(){
        // Uses empty strings rather than null.
        sName = "";
        sUid = "";
        sIp = "";
    }
}
