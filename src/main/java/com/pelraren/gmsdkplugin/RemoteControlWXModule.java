/*
 * Exposes remote control, device search and screen mirroring to Weex JavaScript as one module.
 * Most @JSMethod entries log their arguments and hand them, with the page's JSCallback, to static
 * helpers in SearchDeviceManager, ToolManager or RemoteControlManager, so results reach the page
 * through that callback. initMirror creates the shared main-looper handler and registers the
 * module with DeviceConnectManager, and connection events reach onDeviceConnected only after that;
 * destroy unregisters the module. The module also acts as the mirror library's activity proxy,
 * resolving the Weex instance context to an Activity, or to null when it is not one. The static
 * handler outlives module instances until release clears it.
 */
package com.pelraren.gmsdkplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.evmenex.mirror.LaYuMirrorProxy;
import com.evmenex.mirror.MirrorProxy;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdkplugin.control.DeviceConnectManager;
import com.pelraren.gmsdkplugin.control.DeviceKeepAliveManager;
import com.pelraren.gmsdkplugin.control.Heartbeat;
import com.pelraren.gmsdkplugin.utils.CommonUtils;

import java.util.Random;

/**
 * As MainActivityProxy it lets the mirror library start activities for a result, finish, and reach
 * a WindowManager through the hosting Activity. As DeviceConnectListener it turns heartbeat and
 * keep-alive events into connect-state callbacks on the page.
 */
public class RemoteControlWXModule extends WXSDKEngine.DestroyableModule implements LaYuMirrorProxy.MainActivityProxy, DeviceConnectManager.DeviceConnectListener{
    private static final String TAG = "RemoteControlWXModule";

    /**
     * While false, testOpenNfc and testCloseNfcMirror return at once, so clearCache and screenshots
     * keep only their normal behaviour.
     */
    private static  boolean TEST_NFC = false;


    /**
     * Static, so every module instance shares one main-looper handler. initHandler sets it lazily
     * and release clears it; getMainHandler returns null until initHandler has run at least once.
     */
    private static Handler mHandler = null;

    /**
     * 搜索设备
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void searchDevice( JSONObject jsonObject,final JSCallback jsCallback) {
        Log.w(TAG, "searchDevice: timeOut:" + jsonObject);
        // The callback stays with SearchDeviceManager's found-device listener, which calls it
        // again for each newly found device after the first start event.
        SearchDeviceManager.searchDevice(jsonObject, jsCallback);
    }

    /**
     * 初始化投屏设置
     *
     * @param jsCallback 投屏链接的
     */
    @JSMethod(uiThread = true)
    public void initMirror(final JSCallback jsCallback) {
        // The handler is created first, so getMainHandler has a value for other code before any
        // mirror setup runs.
        initHandler();
        Log.w(TAG, "initMirror: ");
        Context context = mWXSDKInstance.getContext();
        // The listener is registered even when the context is not an Activity. In that case
        // ToolManager.initMirror is skipped and this method sends nothing back through jsCallback.
        initRegisterDeviceConnectedListener();
        if (context instanceof Activity) {
            ToolManager.initMirror(this, (Activity) context, jsCallback);
        }
    }

    /**
     * 连接设备
     *
     * @param jsonObject
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void connectDevice(final JSONObject jsonObject, final JSCallback jsCallback) {
        // With fastjson, a missing "timeout" key reads as 0 here, and a missing "ip" logs as null.
        Log.w(TAG, "connectDevice: ip: " + jsonObject.getString("ip") + " timeOut: " + jsonObject.getIntValue("timeout"));
        SearchDeviceManager.connectDevice(jsonObject, jsCallback);
    }

    /**
     * 断开设备
     */
    @JSMethod(uiThread = true)
    public void disconnectDevice( ) {
        Log.w(TAG, "connectDevice: ip: disconnectDevice ： ");
        // This call returns nothing to JS; the result goes to the callback stored by the last
        // connectDevice.
        SearchDeviceManager.disconnectDevice();
    }

    /**
     * 停止搜索设备
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void stopSearchDevice(final JSCallback jsCallback) {
        Log.w(TAG, "stopSearchDevice: ");
        SearchDeviceManager.stopSearchDevice(jsCallback);
    }

    /**
     * 启用或者停用心跳包
     *
     * @param jsonObject
     */
    @JSMethod(uiThread = true)
    public void enableHeartBit(JSONObject jsonObject) {
        Log.w(TAG, "enableHeartBit: ");
        SearchDeviceManager.enableHeartBit(jsonObject);
    }


    /**
     * 遥控相关的
     */

    /**
     * 连续击键
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void sendKeyEvent(final JSONObject jsonObject, final JSCallback jsCallback) {
        // Runs the key event on the main thread, also when the instance context is not an Activity.
        initHandler().post(new Runnable() {
            @Override
            public void run() {
                // getIntValue returns 0 for an absent key, so a request without "event" or "state"
                // sends key 0 and state 0.
                Log.w(TAG, "刷新按键   sendKeyEvent: keyEvent: " + jsonObject.getIntValue("event") + "  keyDownUp: " + jsonObject.getIntValue("state") );
                RemoteControlManager.sendKeyEvent(jsonObject.getIntValue("event"), jsonObject.getIntValue("state"), jsCallback);
            }
        });
    }


    /**
     * 无级缩放
     *
     * @param value
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void steplessScale(JSONObject value, final JSCallback jsCallback) {
        Log.w(TAG, "steplessScale: value: " + value);
        // A missing "scaleValue" reaches ToolManager as 0.
        ToolManager.steplessScale(value.getIntValue("scaleValue"), jsCallback);
    }

    /**
     * 3D 开启状态
     *
     * @param value
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void threeDCommand(JSONObject value, final JSCallback jsCallback) {
        Log.w(TAG, "threeDCommand: value: " + value);
        // The "mode" integer goes to ToolManager unchanged, and a missing key becomes 0.
        ToolManager.threeDCommand(value.getIntValue("mode"), jsCallback);
    }


    /**
     * 画面 设置模式
     *
     * @param value
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void imageModeCommand(JSONObject value, final JSCallback jsCallback) {
        Log.w(TAG, "imageModeCommand: value: " + value.getIntValue("mode"));
        ToolManager.imageModeCommand(value.getIntValue("mode"), jsCallback);
    }


    /**
     * 清除缓存
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void clearCache(final JSCallback jsCallback) {
        Log.w(TAG, "clearCache: ");
        ToolManager.clearCache(jsCallback);
        testOpenNfc();
    }

    private void testVolume() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("volume", "" + new Random().nextInt(100));
        setVolume(jsonObject, new JSCallback() {
            @Override
            public void invoke(Object data) {

            }

            @Override
            public void invokeAndKeepAlive(Object data) {

            }
        });
    }


    private void testOpenNfc() {
        if (!TEST_NFC) return;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("timeout", 25);
        jsonObject.put("uid", "2325253850257384705");
        nfcMirror(jsonObject, new JSCallback() {
            @Override
            public void invoke(Object data) {

            }

            @Override
            public void invokeAndKeepAlive(Object data) {

            }
        });
    }


    /**
     * 文本输入
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void textInput(final JSONObject jsonObject, final JSCallback jsCallback) {
        Log.w(TAG, "textInput: time" + jsonObject);
        // A missing "text" key reaches ToolManager as null.
        ToolManager.textInput(jsonObject.getString("text"), jsCallback);
    }


    /**
     * 定时关机
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void timingShutdown(final JSONObject jsonObject, final JSCallback jsCallback) {
        Log.w(TAG, "timingShutdown: time" + jsonObject);
        // A missing "mode" key reaches ToolManager as 0.
        ToolManager.timingShutdown(jsonObject.getIntValue("mode"), jsCallback);
    }

    /**
     * 截屏
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void screenshots(final JSCallback jsCallback) {
        Log.w(TAG, "screenshots: name: ");
        ToolManager.screenshots(jsCallback);
        testCloseNfcMirror();
    }


    private void testCloseNfcMirror(){

        if(!TEST_NFC) return;
        closeMirror(new JSCallback() {
            @Override
            public void invoke(Object data) {

            }

            @Override
            public void invokeAndKeepAlive(Object data) {

            }
        });

    }

    /**
     * 获取当前连接的已连接设备
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void getConnectedDevice(final JSCallback jsCallback) {
        Log.w(TAG, "getConnectedDevice: ");
        ToolManager.getConnectedDevice(jsCallback);
    }


    /**
     * 是否已连接设备
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void isConnectedToDevice(final JSCallback jsCallback) {
        Log.w(TAG, "isConnectedToDevice: ");
        ToolManager.isConnectedToDevice(jsCallback);
    }


    /**
     * 移动鼠标
     *
     */
    @JSMethod(uiThread = true)
    public void sendTouchMousePosition(float x, float y) {
        Log.w(TAG, "sendTouchMousePosition: x: " + x + " y: " + y);
        // The coordinates pass through as given; this method does no scaling or range check.
        RemoteControlManager.sendTouchMousePosition(x, y);
    }


    /**
     * 发送订阅窗帘状态
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void startCurtainAlignment( final JSCallback jsCallback) {
        Log.w(TAG, "startCurtainAlignment: type: ");
        // The UI context is passed here, not the Activity from getActivity.
        ToolManager.startCurtainAlignment(mWXSDKInstance.getUIContext(), jsCallback);
    }


    /**
     * 老设备的 控制   发送一些自定义的字符串
     *
     * @param msg
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void sendNormalMsg( final String msg, final JSCallback jsCallback) {
        Log.w(TAG, "sendNormalMsg: msg: " + msg);
        ToolManager.sendNormalMsg(msg, jsCallback);
    }

    /**
     * 获取设备 传送的文件的记录
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void getDeviceFileTransferRecord(final JSCallback jsCallback) {
        Log.w(TAG, "getDeviceFileTransferRecord: ");
        ToolManager.getDeviceFileTransferRecord(jsCallback);
    }


    /**
     * 语音控制
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void sendVoiceControl( final JSONObject jsonObject,final JSCallback jsCallback) {
        Log.w(TAG, "sendVoiceControl: cmd: " + jsonObject);
        ToolManager.sendVoiceControl(jsonObject.getString("text"), jsCallback);

    }

    /**
     * 接收端 开启投屏
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void openMirror( final JSCallback jsCallback) {
        Log.w(TAG, "openMirror: ");
        // getActivity returns null when the instance context is not an Activity, and that null is
        // passed on as is.
        ToolManager.openMirror(getActivity(), jsCallback);
    }

    /**
     * 销毁 投屏设置
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void closeMirror(final JSCallback jsCallback) {
        Log.w(TAG, "closeMirror: ");
        // The callback gets success once ToolManager.closeMirror returns, and failure if it throws
        // any Exception. The throw is not passed on to the Weex bridge.
        try {
            ToolManager.closeMirror();
            CommonUtils.callBackCommonSuccess(jsCallback);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.callBackCommonFail(jsCallback);
        }
    }

    /**
     * 保存 设备密码
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void setMirrorPassword( final JSONObject jsonObject, final JSCallback jsCallback) {
        Log.w(TAG, "saveMirrorPassword: jsonObject: " + jsonObject);
        // The whole request object goes to ToolManager, which reads the fields itself.
        ToolManager.setMirrorPassword(jsonObject,jsCallback);
    }

    /**
     * 获取 设备 信息
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void getDeviceInfo(final JSCallback jsCallback) {
        Log.w(TAG, "getDeviceInfo: ");
        ToolManager.getDeviceInfo(jsCallback);
    }

    /**
     * 设置 投屏画质情况
     *
     * @param jsonObject
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void setMirrorPictureQuality( final JSONObject jsonObject, final JSCallback jsCallback) {
        Log.w(TAG, "setMirrorPictureQuality: jsonObject: " + jsonObject);
        ToolManager.setMirrorPictureQuality(jsonObject, jsCallback);
    }

    /**
     * 一屏多显
     *
     */
    @JSMethod(uiThread = true)
    public void oneScreen( ) {
        Log.w(TAG, "oneScreen: ");
        // No callback, so the page gets no result from this call.
        ToolManager.oneScreen(mWXSDKInstance.getUIContext());
    }

    /**
     * 数据源 非投屏
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void localSource( final JSCallback jsCallback) {
        Log.w(TAG, "localSource: ");
        ToolManager.localSource(mWXSDKInstance.getUIContext(), jsCallback);
    }

    /**
     * 切换数据源
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void transformLocalSource( final JSCallback jsCallback) {
        Log.w(TAG, "transformLocalSource: ");
        ToolManager.transformLocalSource(mWXSDKInstance.getUIContext(), jsCallback);
    }


    /**
     * app 操作相关
     */

    /**
     * 获取 app
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void getInstalledApps(JSONObject timeout, final JSCallback jsCallback) {
        Log.w(TAG, "getInstalledAppList: timeout: " + timeout);
        ToolManager.getInstalledApps( jsCallback);
    }

    /**
     * 打开app
     *
     * @param packageName
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void openApp(JSONObject packageName, final JSCallback jsCallback) {
        Log.w(TAG, "openApp: packageName: " + packageName);
        // The "packageName" field is read out of the object; a missing key reaches ToolManager as
        // null.
        ToolManager.openApp(packageName.getString("packageName"), jsCallback);
    }

    /**
     * 卸载app
     *
     * @param packageName
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void uninstallApp(JSONObject packageName, final JSCallback jsCallback) {
        Log.w(TAG, "uninstallApp: packageName: " + packageName);
        ToolManager.uninstallApp(packageName.getString("packageName"), jsCallback);
    }

    /**
     * 安装 app
     *
     * @param jsonObject
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void installApp(JSONObject jsonObject, final JSCallback jsCallback) {
        Log.w(TAG, "installApp: app: " + jsonObject);
        ToolManager.installApp(jsonObject, jsCallback);
    }

    /**
     * 当其他独立操作app 获取后续操作回调
     *
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void registerAppCallBack(final JSCallback jsCallback) {
        Log.w(TAG, "registerAppCallBack: ");
        // The callback is handed to ToolManager, which keeps it for results of app actions started
        // outside this call.
        ToolManager.registerAppCallBack(jsCallback);
    }


    /**
     * 播放接收段本地文件
     *
     * @param uriStr
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void playLocalMedia(String uriStr, int fileType, final JSCallback jsCallback) {
        Log.w(TAG, "registerAppCallBack: fileUri: " + uriStr + "  type: " + fileType);
        // ToolManager takes the callback before fileType, unlike the JS parameter order.
        ToolManager.playLocalMedia(uriStr, jsCallback, fileType, mWXSDKInstance.getContext());
    }


    /**
     * 加密加密参数
     *
     * @param param
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void encryptParam(String param, final JSCallback jsCallback) {
        Log.w(TAG, "encryptParam: " + param);
        ToolManager.encryptParam(param, jsCallback);
    }

    /**
     * 解密 参数
     *
     * @param jsonObject
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void decryptData(JSONObject jsonObject, final JSCallback jsCallback) {
        Log.w(TAG, "decryptData: " + jsonObject);
        ToolManager.decryptData(jsonObject, jsCallback);
    }

    /**
     * 播放 视频
     *
     * @param
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void playVideo(String uriStr, final JSCallback jsCallback) {
        Log.w(TAG, "playVideo: " + uriStr);
        ToolManager.playVideo(uriStr, jsCallback);
    }


    /**
     * 开机命令
     *
     * @param
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void bootDevice(JSONObject jsonObject, final JSCallback jsCallback) {
        Log.w(TAG, "bootDevice: " );
        // The Activity may be null, as for openMirror.
        ToolManager.bootDevice(jsonObject, jsCallback,getActivity());
    }
    /**
     * 连接
     *
     * @param
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void bluNetWork(JSONObject jsonObject, final JSCallback jsCallback) {
        Log.w(TAG, "connectTvByBluetooth: "+jsonObject );
        // Logged under the ToolManager method name, not the JS name bluNetWork. The Activity may
        // be null.
        ToolManager.connectTvByBluetooth(jsonObject,jsCallback,getActivity());
    }
    /**
     * 停止连接、
     *
     * @param
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void stopBluNetWork(  final JSCallback jsCallback) {
        Log.w(TAG, "stopBluNetWork: "+jsCallback );
        ToolManager.stopBluNetWork(jsCallback);
    }


    /**
     *自动对焦
     * @param
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void autoFocus(JSONObject jsonObject, final JSCallback jsCallback) {
        Log.w(TAG, "autoFocus: " );
        ToolManager.autoFocus(jsCallback);
    }

    /**
     *绑定设备
     * @param
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void bondDevice(JSONObject jsonObject, final JSCallback jsCallback) {
        Log.w(TAG, "bondDevice: : " +jsonObject );
        ToolManager.bondDevice(jsonObject,jsCallback);
    }

    /**
     *发送授权码
     * @param
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void sendAuthCode(JSONObject jsonObject, final JSCallback jsCallback) {
        Log.w(TAG, "sendAuthCode:: " +jsonObject );
        ToolManager.sendAuthCode(jsonObject,jsCallback);
    }

    /**
     *打开音乐模式
     * @param
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void openMusicMode( final JSCallback jsCallback) {
        Log.w(TAG, "openMusicMode:: " );
        ToolManager.openMusicMode(jsCallback);
    }

    /**
     *设备名称
     * @param
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void setDeviceName( final JSONObject jsonObject,final JSCallback jsCallback) {
        Log.w(TAG, "setDeviceName  jsonObject: " +jsonObject );
        ToolManager.setDeviceName(jsonObject,jsCallback);
    }
    /**
     *设备音量
     * @param
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void setVolume( final JSONObject jsonObject,final JSCallback jsCallback) {
        Log.w(TAG, "setVolume  jsonObject: " +jsonObject );
        ToolManager.setVolume(jsonObject,jsCallback);
    }

    @JSMethod(uiThread = true)
    public void nfcMirror( final JSONObject jsonObject,final JSCallback jsCallback) {
        Log.w(TAG, "nfcMirror jsonObject: " +jsonObject );
        // The Activity may be null here too; the request object goes on unchanged.
        ToolManager.nfcMirror(jsonObject, getActivity(), jsCallback);
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        Log.w(TAG, "onActivityPause: app: "+ mWXSDKInstance.getContext().getClass().getSimpleName());
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        Log.w(TAG, "onActivityCreate: app: "+ mWXSDKInstance.getContext().getClass().getSimpleName());
    }
    @Override
    public void onActivityResume() {
        // The mirror's resume hook runs after the base class has handled the resume.
        Log.w(TAG, "onActivityResume: app: "+ mWXSDKInstance.getContext().getClass().getSimpleName());
        super.onActivityResume();
        ToolManager.mirrorOnResume();
    }

    /**
     * Creates the handler only once, on the main looper. A plain Handler, so the static field keeps
     * no module instance.
     */
    private Handler initHandler() {
        // If the Handler cannot be built, the error is logged and caught, mHandler stays null and
        // null is returned.
        try {
            if (mHandler == null) {
                Log.w(TAG, "initHandler: app: 创建了handler ");
                // The main looper makes posted runnables run on the UI thread whatever thread
                // called.
                mHandler = new Handler(Looper.getMainLooper());

            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w(TAG, "initHandler: 异常"+ e.getMessage());
        }
        return mHandler;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: app: "+ mWXSDKInstance.getContext().getClass().getSimpleName());
        // Results go to the MirrorProxy singleton, so requests started through
        // startActivityForResultProxy get their answers there.
        MirrorProxy.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void startActivityForResultProxy(Intent intent, int requestCode) {
        // With no Activity the request is dropped and no result will come back to MirrorProxy.
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The instance context is read again on each call, so the result follows the current context
     * and is null whenever it is not an Activity.
     */
    private Activity getActivity( ) {
        if( mWXSDKInstance.getContext() instanceof Activity){
            return  (Activity) mWXSDKInstance.getContext();
        }
        return null;
    }

    @Override
    public void finishProxy() {
        if( getActivity() != null){
            getActivity().finish();
        }
    }


    @Override
    public Context getContext() {
        // The proxy's context is the Activity or null, never a non-Activity instance context.
        return getActivity();
    }

    @Override
    public WindowManager getWindowManagerProxy() {
        if( getActivity() != null){
           // Null is returned when there is no hosting Activity.
           return getActivity().getWindowManager();
        }
        return null;
    }

    @Override
    public void destroy() {
        Log.w(TAG, "destroy: app: "+ mWXSDKInstance.getContext().getClass().getSimpleName());
        Log.w(TAG, "destroy: ");
        // Only the listener is removed here. The static handler and SearchDeviceManager's stored
        // callback stay until their release methods are called.
        unregisterDeviceConnectedListener();
    }

    public static void release() {
        if( mHandler != null){
            // Passing null removes every pending runnable and message, including key events still
            // queued by sendKeyEvent. The next initHandler then builds a new handler.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

    }

    private void initRegisterDeviceConnectedListener() {
        DeviceConnectManager.getInstance().registerDeviceConnectListener(this);
    }

    private void unregisterDeviceConnectedListener(){
        DeviceConnectManager.getInstance().unregisterDeviceConnectListener(this);
    }

    public static Handler getMainHandler(){
       return mHandler;
    }


    @Override
    public void onDeviceConnected(Object data) {

        // Null data is ignored. A non-String value throws ClassCastException, which the catch
        // below logs and swallows.
        if( data != null){

            try {
                String result = (String) data;
                //"-3" 为心跳断开，按当前实际连接状态回调
                if( Heartbeat.DISCONNECT_BY_HEART.equals(result)){
                    // The page gets the device proxy's current connection state, not a fixed
                    // failure. If the proxy still reports a connection, success with state 1 is
                    // sent; otherwise a failure with DEVICE_DISCONNECT_BY_HEART.
                    SearchDeviceManager.connectDeviceStateChange(GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice(), SearchDeviceManager.DEVICE_DISCONNECT_BY_HEART);
                }else if(DeviceKeepAliveManager.DEVICE_RECONNECTED.equals(result)){
                    // A keep-alive reconnect is always reported as connected, with an empty code.
                    // Any other string is ignored.
                    SearchDeviceManager.connectDeviceStateChange(true, "");
                }



            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
