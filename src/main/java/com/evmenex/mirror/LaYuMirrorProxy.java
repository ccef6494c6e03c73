/*
 * Bridges a host Activity, reached through MainActivityProxy, to the SenderService and
 * DelegateUPnP mirroring stack as a lazily created singleton. initMirror must run first: it builds
 * the main-thread handler, keeps the screen on, fills static state in Global, SenderService and
 * SenderApplication, and may start a USB polling loop. openMirror then works on pool threads: it
 * waits for the mirror server, picks a receiver matching the connected device, sends Play and
 * polls playback state, reporting through the listeners. Shutdown goes through closeMirrorService
 * posting 24581, whose handler tears services down and sets activityRunning false so later
 * messages are dropped.
 */
package com.evmenex.mirror;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.evmenex.droidsender.SenderApplication;
import com.evmenex.droidsender.SenderService;
import com.evmenex.droidsender.delegate.DelegateUPnP;
import com.evmenex.droidsender.delegate.Global;
import com.evmenex.droidsender.delegate.MediaMeta;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.moduletool.constant.SaveData;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;
import com.pelraren.gmsdkplugin.utils.CommonUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;
import com.pelraren.gmsdkplugin.utils.SpUtils;
import com.pelraren.gmsdkplugin.utils.ThreadPoolManager;

import java.io.File;
import java.util.List;

import org.evdelix.dmc.DLNA_DeviceData;

public class LaYuMirrorProxy {
    private static final String TAG = "LaYuMirrorProxy";

    private MirrorProxy.MirrorPermissionGrantedListener mMirrorPermissionGrantedListener;
    private boolean BtNoticeShown = false;
    public AlertDialog dialogBtNotice = null;
    private boolean AudioRecNoticeShown = false;
    private AlertDialog dialogAudioRecNotice = null;
    /**
     * Static, so it outlives any one instance; onPause cancels and clears it together with the two
     * instance dialogs.
     */
    private static ProgressDialog dialogUsbLoading = null;

    private Context app = null;
    // Use to check whether activity is normal or exiting
    public static boolean activityRunning = true;
    /**
     * Created by initHandler and published as SenderApplication.HomeTabActivityHandler;
     * closeMirrorService and the USB loop post to it, so they rely on initMirror having run.
     */
    public static Handler mainHandler = null;
    /**
     * Filled by dealUsbParams from a START_BTPERM message and passed on as a pair by
     * openCableActivity.
     */
    public String mBluetoothName;
    public String mBluetoothMac;
    public Activity mActivity;
    public SenderService mSenderService;
    /**
     * Set by callers rather than by this class; setMirrorPictureQuality refuses to change quality
     * while it is true.
     */
    public boolean mMirrorServiceIsStart;

    public static LaYuMirrorProxy sMLaYuMirrorProxy;

    private LaYuMirrorProxy(){};

    /**
     * The outer check skips the lock once the instance exists; the inner check under the class
     * lock stops two threads that both saw null from building two instances.
     */
    public static LaYuMirrorProxy getInstance(){
        if(sMLaYuMirrorProxy == null){
            synchronized (LaYuMirrorProxy.class){
                if(sMLaYuMirrorProxy == null){
                    sMLaYuMirrorProxy = new LaYuMirrorProxy();
                }
            }
        }
        return sMLaYuMirrorProxy;
    }

    private MirrorStateListener mMirrorStateListener;
    /**
     * Starts at MIRROR_PICTURE_QUALITY_NORMAL (2); chooseAndSetMirrorQuality and setMirrorQuality
     * overwrite it.
     */
    public static int CURRENT_SELECTED_MIRROR_QUALITY_LAYU = LaYuMirrorProxy.MIRROR_PICTURE_QUALITY_NORMAL;

    /**
     * On PLAYER_UPDATE_PASSWORD the handler passes it the password held in SaveData.
     */
    public PasswordMirrorListener mPasswordMirrorListener;

    public interface PasswordMirrorListener{
        void mirrorPasswordUpdate(int password);
    }

    public void setPasswordMirrorListener(PasswordMirrorListener passwordMirrorListener){
        this.mPasswordMirrorListener =passwordMirrorListener;
    }

    /**
     * Set from the host proxy in initMirror and read by the handler and pool threads, so it always
     * refers to the most recently initialised host.
     */
    private static Context _context;
    MainActivityProxy mMainActivityProxy;
    Bundle mSavedInstanceState;

    /**
     * Request codes for startActivityForResultProxy; onActivityResult acts only on
     * REQUEST_MEDIA_PROJECTION.
     */
    public static final int REQUEST_DRAW_OVERLAY = 1;
    public static final int REQUEST_APP_SOURCE = 2;
    public static final int REQUEST_MEDIA_PROJECTION = 3;
    public static final int REQUEST_ACCESS_STORAGE = 4;
    public static final int REQUEST_BLUETOOTH_ALL = 5;
    public static final int REQUEST_AUDIO_RECORD = 6;
    private boolean mStopTvMirrorStateThread = true;

    /**
     * 根据设置初始化不同画质的镜像
     */
    private static final int MIRROR_PICTURE_QUALITY_HIGH = 1;
    /**
     * Values stored in CURRENT_SELECTED_MIRROR_QUALITY_LAYU; chooseAndSetMirrorQuality maps the
     * shared settings 100, 200 and 300 onto them.
     */
    private static final int MIRROR_PICTURE_QUALITY_NORMAL = 2;
    private static final int MIRROR_PICTURE_QUALITY_LOW = 3;
    /**
     * Shared-preferences key for the mirror password, written by setMirrorPassword and read by
     * openMirror when it sends Play.
     */
    private static final String AILPLAY_PSASSWRID = "AilplayPsasswrid";

    /**
     * Called with false when openMirror finds no matching receiver, or with true once when the
     * watcher sees play_State 2.
     */
    public interface MirrorStateListener{
        void state(boolean isConnected);
    }

    /**
     * getContext must return an Activity, because initScreen casts it and initImage reads its
     * component name.
     */
    public interface MainActivityProxy {
        Context getContext();
        WindowManager getWindowManagerProxy();
        void finishProxy();
        void startActivityForResultProxy(Intent intent, int requestCode);
    }

    /**
     * Becomes true only after the user grants screen capture; stopMirror and closeMirrorService
     * reset it.
     */
    public boolean mOnActivityResult;

    /**
     * 初始化镜像
     */
    public void initMirror(MainActivityProxy mainActivityProxy, Bundle savedInstanceState) {
        // A host created while a shutdown is in progress is finished at once instead of being set
        // up again.
        if (SenderService.serviceExiting){
            mainActivityProxy.finishProxy();
            return;
        }
        // A host that inits after an exit (24581) runs normally again.
        activityRunning = true;
        this.mSavedInstanceState = savedInstanceState;
        this.mMainActivityProxy = mainActivityProxy;
        _context = mainActivityProxy.getContext();
        LogUtil.e(TAG,"初始化腊雨》》》》》》》》》》》》》》  _context: "+_context+"  mSavedInstanceState: "+ savedInstanceState );
        init();
        chooseAndSetMirrorQuality();
    }

    private void init() {
        // Order matters: initHandler comes first because initImage publishes and posts to
        // mainHandler, and initScreen precedes initImage because initImage reads mActivity's
        // component name.
        initHandler();
        initScreen();
        initImage();
    }

    private void initImage() {
        LogUtil.e(TAG,"初始化腊雨》》》》》》》》》》》》》》 mSavedInstanceState: "+ mSavedInstanceState+"  _context: "+_context );
        // Returns to SenderService the bundle it filled earlier through save_ScreenCapture in
        // onSaveInstanceState.
        SenderService.preset_ScreenCapture(_context,mSavedInstanceState);

        // If anything fails here, Global.SYSPATH keeps its previous value and the directory step
        // below uses that.
        try{
            if(AllUtils.mContext != null){
                if(AllUtils.mContext.getFilesDir() != null){
                    Global.SYSPATH = AllUtils.mContext.getFilesDir().getAbsolutePath();
                    LogUtil.e(TAG,"初始化腊雨》》》》》》》》》》》》》》  初始化路径");
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            LogUtil.e(TAG,"初始化腊雨》》》》》》》》》》》》》》  Global.SYSPATH: 异常"+e.getMessage());
        }


        // mkdir creates only the last path level; chmod is applied only when the directory had to
        // be made.
        File f = new File(Global.SYSPATH);
        if(!f.exists()) {
            f.mkdir();
            Global.do_chmod (Global.SYSPATH);
        }
        Log.i(Global.LOGTAG, "FILES is :...................."+ Global.SYSPATH +"\n");
        Global.sdcardPath = Global.SYSPATH;
        // Created once and kept across later initMirror calls.
        if(Global.mediaMetas==null) {
            Global.mediaMetas = new MediaMeta(_context);
        }
        if(SenderApplication.app==null) {
            SenderApplication.getInstance();
        }
        // closeMirrorService clears HomeTabActivityCtx again, which makes checkUsbMirroingIsRuning
        // return false.
        SenderApplication.HomeTabActivityCtx = _context;
        SenderApplication.HomeTabActivityHandler = mainHandler;
        SenderService.mainActivityDestroyed = false;

        // Cached in Global after the first init, so later hosts reuse the first display object.
        if(Global._display == null){
            Global._display = mMainActivityProxy.getWindowManagerProxy().getDefaultDisplay();
        }

        Log.i(TAG,"Global._display: " + Global._display);
        // Index 0 holds width, 1 height and 2 density dpi, as copied into SenderService below.
        int[] ssize = Global.getRealScreenSize(_context,true);
        Log.i(TAG,"ssize "+ssize[0]+"   "+ssize[1]);
        SenderService.mScreenWidth = ssize[0];
        SenderService.mScreenHeight = ssize[1];
        SenderService.mDensityDPI = ssize[2];

        if(Global._display != null) {
            SenderService.mScreenRotation = Global._display.getRotation ();
        }

        LogUtil.i(Global.LOGTAG,"DISPLAY is : "+ SenderService.mScreenWidth +"x"+ SenderService.mScreenHeight);

        Global.RES_service_notify_info   = AllUtils.mContext.getString(R.string.app_name_release_wupinghushou_running);
        Global.RES_service_notify_name   = AllUtils.mContext.getString(R.string.app_name_release_wupinghushou);
        Global.RES_app_name              = AllUtils.mContext.getString(R.string.app_name_release_wupinghushou);
        Global.RES_app_icon = R.mipmap.ic_launcher_super;

        SenderApplication app = SenderApplication.getInstance();
        app.getDMRUpnp(_context);
        app.mainHandler.sendEmptyMessage(20483);
        app.mainHandler.sendEmptyMessageDelayed(20486,100);

        // USB mirroring is enabled when the host activity's meta-data wr_usbacc_state equals
        // wr_enabled; if the meta-data bundle is absent the lookup throws, the Throwable is
        // caught, and mUsbEnabled stays as it was.
        try {
            ActivityInfo activityInfo = AllUtils.mContext.getPackageManager().getActivityInfo(
                    mActivity.getComponentName(), PackageManager.GET_META_DATA);
            String usbMode = activityInfo.metaData.getString("wr_usbacc_state");
            Log.i(Global.LOGTAG,"usb meta data = "+usbMode);
            if(usbMode != null && usbMode.equals("wr_enabled")) {
                SenderService.mUsbEnabled = true;
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
            Log.i(Global.LOGTAG,"usb meta dat 异常 "+e.getMessage());
        }

        // Starts the two-stage 24594 then 24595 polling loop in the handler.
        if(SenderService.mUsbEnabled) {
            // 开始检测USB状态
            mainHandler.sendEmptyMessage(24594);
        }
    }

    private void initScreen() {
        // The cast throws ClassCastException if the proxy's context is not an Activity.
        mActivity = (Activity) mMainActivityProxy.getContext();
        mActivity.getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initHandler() {
        // The no-argument Handler binds to the calling thread's Looper, so initMirror must run on
        // a thread that has one, normally the main thread.
        mainHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Once an exit has begun, every message is dropped here; this also ends the 100 ms
                // USB polling loops, since they only repost from inside this switch.
                if (activityRunning == false) {
                    super.handleMessage(msg);
                    return;
                }

                switch(msg.what) {
                    case SenderApplication.START_BTPERM:
                        Log.i(Global.LOGTAG, "START_BTPERM ");
                        // START_BTPERM carries the string that dealUsbParams parses into name and
                        // MAC; START_AUDIOPERM is only logged.
                        dealUsbParams(msg.obj);
                        break;
                    case SenderApplication.START_AUDIOPERM:
                        Log.i(Global.LOGTAG, "START_AUDIOPERM ");
                        break;
                    case SenderApplication.PLAYER_UPDATE_PASSWORD: // 设备端密码更新

                        String path = (String)msg.obj;

                        Log.d(TAG, "handleMessage: 无线同屏设备端密码已更新。。。。。。。。。。。。。PLAYER_UPDATE_PASSWORD ==   "+mPasswordMirrorListener);
                        // The listener receives the password stored in SaveData, not the message
                        // object.
                        if (mPasswordMirrorListener != null) {
                            Log.d(TAG, "handleMessage: 无线同屏设备端密码已更新。。。。。。。。。。。。。1111111111111:   path:  "+SaveData.getInstance().mirrorPassword);
                            mPasswordMirrorListener.mirrorPasswordUpdate(SaveData.getInstance().mirrorPassword);
                        }
                        break;
                    // Opens the system screen-capture consent screen; the answer returns through
                    // the host's onActivityResult with REQUEST_MEDIA_PROJECTION.
                    case 24592: // MSG_START_MEDIAPROJECTION2
                        Log.e(Global.LOGTAG,">>>>>>>>> 开始打开Activity  MSG_START_MEDIAPROJECTION2   ");
                        //触发录屏授权
                        requestScreenCapture();
                        break;
                    case 24594: // MSG_USB_STATE_DETECT
                        Log.i(Global.LOGTAG, "MSG_USB_STATE_DETECT ");
                        // First stage: rechecks every 100 ms until SenderService reports USB data
                        // running, then moves to the 24595 stage.
                        SenderService.detectUsbDevice(_context);
                        if(SenderService.mUsbDataRunning) {
                            mainHandler.sendEmptyMessage(24595);
                        }
                        else {
                            mainHandler.sendEmptyMessageDelayed(24594,100);
                        }
                        break;
                    case 24595: // MSG_USB_STATE_DETECTED
                        Log.i(Global.LOGTAG, "MSG_USB_STATE_DETECTED ");
                        // Second stage: polls every 100 ms until projection and virtual display
                        // exist, then notifies the listener and posts nothing further.
                        if(checkUsbMirroingIsRuning()) {
                            openCableActivity();
                        }
                        else {
                            mainHandler.sendEmptyMessageDelayed(24595,100);
                        }
                        break;
                    case 24581: // 退出
                        LogUtil.e(Global.LOGTAG," Mirror 有线同屏退出了 exit >>>>>>>>>>>>");

                        // A repeated exit message during a shutdown is ignored, so a second close
                        // does not start a second teardown.
                        if(SenderService.serviceExiting) {
                            break;
                        }

                        LogUtil.e(Global.LOGTAG," Mirror exit >>>>>>>>>>>>");
                        // Both flags are set before teardown: serviceExiting makes initMirror and
                        // onResume finish new hosts, and activityRunning makes this handler drop
                        // later messages.
                        SenderService.serviceExiting = true;
                        activityRunning = false;
                        Global.do_sleep(300);

                        // Teardown runs off the main thread in order: UPnP service, then the
                        // native mirror server if loaded and started, then SenderService, then
                        // SelfRestart with 500.
                        new Thread() {
                            @Override
                            public void run() {
                                DelegateUPnP upnp = SenderApplication.getInstance().getDMRUpnp (_context);
                                if (upnp != null) upnp.StopService ();
                                if(Global.jni2Loaded && SenderService.mirrorServStarted) {
                                    SenderService.msp(1);
                                    SenderService.mirrorServStarted = false;
                                }
                                if(SenderService.servStarted == true) {
                                    _context.stopService(new Intent(_context, SenderService.class));
                                    SenderService.servStarted = false;
                                }
                                LogUtil.e(Global.LOGTAG," Mirror exit >>>>>>>>>>>>  _context: "+_context);
                                SenderService.SelfRestart(500);
                            }
                        }.start();
                        // The host is finished right away without waiting for the teardown thread;
                        // a failure here is only printed.
                        try{
                            if(_context != null){
                                mMainActivityProxy.finishProxy();
                            }
                        }catch (Throwable t){
                            t.printStackTrace();
                        }

                        break;
                }
            } //handleMessage(Message msg)
        };
    }

    private boolean checkUsbMirroingIsRuning( ){
        // True only when USB setup has finished, a home context is still published, and both the
        // MediaProjection and the VirtualDisplay exist.
        if(SenderService.mUsbInitDone && SenderApplication.HomeTabActivityCtx != null) {
            return SenderService.mMediaProjection != null && SenderService.mVirtualDisplay != null;
        }
        return false;
    }

    private void openCableActivity() {
        // Passes the name and MAC from the last START_BTPERM message to the state-change listener
        // as a two-element array; nothing is started here.
        if(mMirrorStateChangeListener != null){
            mMirrorStateChangeListener.stateChange(new String[]{mBluetoothName,mBluetoothMac});
        }

        LogUtil.w(TAG, "有线同屏被拉起传入的参数 mBluetoothName: " + mBluetoothName + "   mBluetoothMac: " + mBluetoothMac);
    }

    public boolean isUsbMirrorRunning(){
        return checkUsbMirroingIsRuning();
    }

    private void dealUsbParams(Object obj) {
        // Expects "name@mac". String.split drops trailing empty parts, so "X@" yields ["X"] and
        // the endsWith branch keeps name X with an empty MAC; "X@Y" gives name X and MAC Y; "X" or
        // "X@Y@Z" leave both empty. Non-String objects leave both fields untouched.
        if(obj instanceof String){
            LogUtil.w(TAG,"有线同屏被拉起传入的参数 obj: " + obj);
            String macName = (String)obj;
            mBluetoothName ="";
            mBluetoothMac = "";
            String[] split = macName.split("@");
            if(macName.endsWith("@")){
                if(split != null && split.length>=1 && split[0] != null ){
                    mBluetoothName = split[0];
                }
            }else{
                if(split.length == 2){
                    mBluetoothName = split[0];
                    mBluetoothMac = split[1];
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){

        LogUtil.e(TAG,">>>>>>>>>>>>>>>>>>>>>>>>>>> MSG_START_MEDIAPROJECTION2  onActivityResult   resultCode: "+resultCode+
                "         Activity.RESULT_OK: "+ Activity.RESULT_OK+"     cancel:   0  mOnActivityResult: "+mOnActivityResult+" data: "+data);

        // Any other request code is ignored.
        if(requestCode == REQUEST_MEDIA_PROJECTION ) {
            // Runs before the cancel check, so MirrorManager's flag is updated on refusal as well
            // as on grant.
            checkIsUserGrantedScreenShotPermission(requestCode, resultCode);
            if (resultCode != Activity.RESULT_OK) {
                Log.i(Global.LOGTAG, "MP cancelled");
                return ;
            }

            mOnActivityResult = true;
            Log.i(Global.LOGTAG, "MP confirmed");
            // Reached only on RESULT_OK, so SenderService receives only granted results.
            SenderService.confirm_ScreenCapture(resultCode, data);
        }
    }

    private void checkIsUserGrantedScreenShotPermission(int requestCode, int resultCode) {
        //录屏授权
        if(requestCode == REQUEST_MEDIA_PROJECTION ) {
            LogUtil.w(TAG,"..................  onActivityResult 111111111111");
            // Below Lollipop the MirrorManager flag is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {

                    if (resultCode != Activity.RESULT_OK) {
                        MirrorManager.SCREEN_SHOT_PERMISSION_GRANTED = false;
                        Log.i(Global.LOGTAG, "MP cancelled");
                    } else {
                        MirrorManager.SCREEN_SHOT_PERMISSION_GRANTED = true;
                        Log.i(Global.LOGTAG, "MP confirmed");
                    }
                } catch (Throwable e) {
                    LogUtil.w(TAG,"授权异常："+e.getMessage());
                }
            }
        }
    }

    public void onSaveInstanceState (Bundle savedInstanceState){
        LogUtil.w(TAG, "onSaveInstanceState：  outState: "+savedInstanceState);
        // The bundle saved here is what initMirror later passes to preset_ScreenCapture when the
        // host is recreated.
        SenderService.save_ScreenCapture(savedInstanceState);
    }

    private void requestScreenCapture() {
        try {
            // If the cast or the launch throws, the failure is logged, no consent screen appears,
            // and onActivityResult is never called for it.
            mMainActivityProxy.startActivityForResultProxy(((MediaProjectionManager)SenderService.mMediaProjectionManager).
                    createScreenCaptureIntent(),REQUEST_MEDIA_PROJECTION);
        }
        catch(Throwable e) {
            Log.i(Global.LOGTAG, "MSG_START_MEDIAPROJECTION2  异常： "+e.getMessage());
            e.printStackTrace();
        }
    }

    public void startMirrorService() {
        // Requests a start only while the mirror server is not running, so repeated calls do
        // nothing once it is up.
        if(!SenderService.mirrorServStarted) {
            SenderService.requestRestartMirrorService(R.string.stop_mirror,R.string.mirror_start);
            LogUtil.w(TAG, "发送镜像指令 ：1.00");
        }
    }

    /**
     * 关闭镜像
     */
    public void closeMirrorService(Activity activity) {
        mOnActivityResult = false;
        LogUtil.w(Global.LOGTAG, "closeMirrorService 关闭腊雨镜像服务");
        // The exit message is posted only while the host is active and no exit is under way; the
        // clean-up below runs on every call.
        if(activityRunning && !SenderService.serviceExiting ) {
            mainHandler.sendEmptyMessage(24581);
        }
        if(mActivity!=null && mActivity.getWindow()!=null) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Clears every SenderApplication context reference; mainActivityDestroyed is set only
        // after a 300 ms pause on the calling thread.
        SenderApplication.mContext = null;
        SenderApplication.SettingActivityCtx = null;
        SenderApplication.Home2Ctx = null;
        SenderApplication.Home1Ctx = null;
        SenderApplication.HomeCtx = null;
        SenderApplication.HomeTabActivityCtx = null;
        Global.do_sleep(300);
        SenderService.mainActivityDestroyed = true;
    }

    public void setMirrorPictureQuality(int quality) {
        // While mMirrorServiceIsStart is true this shows a toast and returns; otherwise it changes
        // only the encoder mode, without saving it or restarting, unlike setMirrorQuality.
        if (mMirrorServiceIsStart) {
            AllUtils.showToast("" + AllUtils.PLEASE_CLOSE_MIRROR);
            return;
        }
        SenderService.sem(quality);
    }

    public void setMirrorPassword(String password, String kuMiao, MirrorStateListener mirrorStateListener) {
        // The password is saved first because openMirror reads the stored value when it sends
        // Play; stopMirror in between resets play_State, which ends the previous session's polling
        // loop. Errors from openMirror are printed and swallowed.
        saveAilplayPsasswrid(password);
        stopMirror();
        try {
            openMirror(kuMiao, mirrorStateListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //停止手机镜像服务
    public void stopMirror() {
        mOnActivityResult = false;
        LogUtil.e(TAG,">>>>>>>>>>>>>>>镜像关闭 stopMirror");
        try {
            // Setting play_State to 0 ends openMirror's polling loop and, within about a second,
            // makes a running watcher report the TV as disconnected.
            Global.user_Playing = 0;
            Global.play_State = 0;

            DelegateUPnP upnp = SenderApplication.getInstance().getDMRUpnp(mActivity);
            if(upnp != null) {
                upnp.Stop();
            }
        }
        catch(Throwable e) {
            LogUtil.e(TAG,">>>>>>>>>>>>>>>镜像关闭 异常");
            e.printStackTrace();
        }

    }

    public void setMirrorPermissionGrantedListener(MirrorProxy.MirrorPermissionGrantedListener mirrorPermissionGrantedListener) {
        mMirrorPermissionGrantedListener = mirrorPermissionGrantedListener;
    }

    public void onPause(){
        LogUtil.e(TAG,">>>>>>>>>>>>>>>onPause");
        // Each dialog is cancelled, dismissed and nulled, so a later pause finds null and skips
        // it.
        if (this.dialogBtNotice!=null) {
            this.dialogBtNotice.cancel ();
            this.dialogBtNotice.dismiss ();
            this.dialogBtNotice = null;
        }
        if (this.dialogAudioRecNotice!=null) {
            this.dialogAudioRecNotice.cancel ();
            this.dialogAudioRecNotice.dismiss ();
            this.dialogAudioRecNotice = null;
        }
        if(dialogUsbLoading!=null) {

            dialogUsbLoading.cancel();
            dialogUsbLoading.dismiss();
            dialogUsbLoading = null;
        }
    }

    public void onResume(){
        Log.i(Global.LOGTAG, "HomeTab onResume");
        // A host resumed during a shutdown is finished instead.
        if(SenderService.serviceExiting) {
            mMainActivityProxy.finishProxy();
            return;
        }
    }

    public void checkMirrorNeedRestart() {
        // Performs the same check as startMirrorService: a restart is requested only while the
        // mirror server is stopped.
        if(!SenderService.mirrorServStarted) {
            SenderService.requestRestartMirrorService(R.string.stop_mirror,R.string.mirror_start);
            LogUtil.w(TAG, "发送镜像指令 ：1.00");
        }
    }

    public void startIntent() {
    }


    /**
     * Returns true at once; the outcome arrives later through mirrorStateListener, with false when
     * no receiver matches and true when the watcher sees play_State 2.
     */
    public boolean openMirror(String kuMiao,MirrorStateListener mirrorStateListener) {
        mMirrorStateListener = mirrorStateListener;
        LogUtil.e(TAG,">>>>>>>>>>>>>>>>>>>>> openMirror ");
        //在子线程中做, 不阻塞
        ThreadPoolManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                //如果录屏服务没开,先开录屏服务
                if (!SenderService.mirrorServStarted) {
                    // Blocks this pool thread, checking every 100 ms, until the mirror server
                    // reports that it has started.
                    SenderService.requestRestartMirrorService(0, 0);
                    while (!SenderService.mirrorServStarted) {
                        Global.do_sleep(100);
                    }
                }

                int index = -1;
                SenderApplication app = SenderApplication.getInstance();
                List<Global.DeviceObj> dmrList;

                //获取连接列表
                dmrList = app.getDmrList();
                // Returns -1 when nothing matches, which the bounds test below sends to the
                // failure branch; that branch is also taken for a null or empty list.
                index = chooseMirrorDeviceIndex(dmrList,kuMiao);

                //未搜索到设备
                if (app.getDmrList() != null && app.getDmrList().size() > 0
                        && app.getDmrList().size() > index && index > -1) {
                    Global.DeviceObj dmr_info = app.getDmrList().get(index);
                    final DelegateUPnP upnp = app.getDMRUpnp(_context);
                    // Selects the receiver in the application, in the UPnP delegate and, when the
                    // native library is loaded, in the mirror server, then records it as the last
                    // device.
                    app.setCurrDMRname(dmr_info.hostname);
                    upnp.SetCurrentDMR(dmr_info);
                    if(Global.jni2Loaded) {
                        SenderService.smr(dmr_info.hostname, dmr_info.localip, 1);
                    }
                    SenderService._config.setLastDevice(dmr_info.hostname);
                    // The local address defaults to SenderService.ia(); if the current receiver's
                    // IP is known, getLocalIpAddr with that IP replaces it, and the result builds
                    // mirrorServerUri.
                    String siteIP = SenderService.ia();
                    String memoIP = DelegateUPnP.currentDmr == null ? "" : DelegateUPnP.currentDmr.localip;
                    if ((memoIP != null) && (memoIP.length() > 0)) siteIP = Global.getLocalIpAddr(memoIP);
                    Global.mirrorServerUri = SenderService.gsa(siteIP);
                    Global.localIpAddr = siteIP;

                    String psasswrid = getAilplayPsasswrid();

                    // testType is fixed at 1 and is passed with the stored password to
                    // SenderService.cd to build the Play argument.
                    int testType = 1;

                    Global.DirentObj dirent = (new Global()).new DirentObj(4, 2, "Screen Mirroring", "http://droidsender/AirPinMirroring", -1, false, 0, "", null);

                    LogUtil.w(TAG, "发送镜像指令testType: " + testType);

                    if (upnp != null) {
                        // The watcher starts only after Play has been sent, and only when the
                        // delegate exists.
                        upnp.Play(dirent, SenderService.cd(psasswrid, testType));
                        setTvMirrorStateListener();
                    }

                    ThreadPoolManager.getThreadPollProxy().execute(new Runnable() {
                        @Override
                        public void run() {
                            //刷新播放状态
                            int sessionId = DelegateUPnP.dmc_sessionId;
                            // The captured session id stops this loop when play_State drops to 0
                            // or a newer session replaces it, so a previous poller does not run
                            // beside a new one.
                            while ((Global.play_State != 0) && (sessionId == DelegateUPnP.dmc_sessionId)) {       // Playing
                                // Position is not requested while a seek is in progress; transport
                                // info is requested every second regardless.
                                if (upnp != null && DelegateUPnP.user_DuringSeek == 0) {
                                    upnp.GetPositionInfo();
                                }
                                if (upnp != null) {
                                    upnp.GetTransportInfo();
                                }
                                Global.do_sleep(1000);

                            }
                        }
                    });
                }else{
                    if(mirrorStateListener != null){
                        mirrorStateListener.state(false);
                    }
                }
            }
        });

        return true;
    }

    private int chooseMirrorDeviceIndex(List<Global.DeviceObj> dmrList,String kuMiao)  {
        // The result is the first index whose localip equals the connected device's IP, whose DLNA
        // instance has an icon URL, and whose hostname equals MirrorManager's connected device
        // name, or kuMiao when that name is empty; otherwise -1.
        int index = -1;
        if ((dmrList != null) && (dmrList.size() > 0)) {
            for (int m = 0; m < dmrList.size(); m++) {
                DLNA_DeviceData dev = null;
                // A failed cast leaves dev null; any exception inside the following try skips that
                // entry.
                try {
                    dev= (DLNA_DeviceData)dmrList.get(m).instance;
                } catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    LogUtil.e("equals =1111111111:"+"    IP:  "+dmrList.get(m).localip+"     搜索设备的名称:  "+dmrList.get(m).hostname+"   数组大小： "+dmrList.size()+
                            "其他信息：cwd:   "+dmrList.get(m).cwd+"    cwd_logic:  "+dmrList.get(m).cwd_logic+"    password:  ***"+
                            "   username:  "+dmrList.get(m).username+"   ROOT:  "+dmrList.get(m).ROOT+"   availsize:  "+dmrList.get(m).availsize
                            +"   encrypted:  "+dmrList.get(m).encrypted+"   type:  "+dmrList.get(m).type+"  ========================instance:    devicename:  "
                            +dev.devicename+"   localip:  "+dev.localip+"    URN:   "+dev.URN+"    serialNumber:  "+dev.serialNumber+"   type:  "+dev.type
                            +"   maxVolume:  "+dev.maxVolume+"   minVolume:  "+dev.minVolume+"  minVolume:   "+dev.minVolume+"   iconurl: "+dev.iconurl+"    iconurlSize:  "+dev.iconurlSize);
                    final String mirrorDeviceName = dmrList.get(m).hostname;

                    // Entries with a different IP fall through to the next m.
                    if(dmrList.get(m).localip.equals(GMDeviceProxyFactory.createDeviceProxy().getConnectedDevice().getIp())) {
                        if (dev != null && dev.iconurl != null) {
                            final String result;
                            if (!TextUtils.isEmpty(MirrorManager.getConnectDeviceName())) {
                                result = MirrorManager.getConnectDeviceName();
                            } else {
                                result = kuMiao;
                            }
                            if(result.equals(mirrorDeviceName)){
                                index = m;
                                LogUtil.w("Mirror ", "  ATV_101:444444444 " + result);
                                break;
                            }
                        } else {
                            continue;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("equals =1111111111:"+"   异常 "+e.getMessage());
                }

            }
        }
        return index;
    }

    public int getLaYuMirrorState() {
        // Returns the raw Global.play_State; in this class 0 is treated as disconnected and 2 as
        // connected.
        return Global.play_State;
    }

    /**
     *  保存配置
     */
    public void saveAilplayPsasswrid(String password) {
        SpUtils.putString(CommonUtils.getApplicationContext(), AILPLAY_PSASSWRID, password);
    }

    /**
     *  获取配置
     */
    public String getAilplayPsasswrid() {
        return SpUtils.getString(CommonUtils.getApplicationContext(), AILPLAY_PSASSWRID, "");

    }


    private MirrorProxy.MirrorStateChangeListener mMirrorStateChangeListener;


    public void setMirrorStateChangeListener(MirrorProxy.MirrorStateChangeListener mirrorStateChangeListener) {
        mMirrorStateChangeListener = mirrorStateChangeListener;
    }


    /**
     * 根据设置初始化不同画质的镜像
     */
    public void setMirrorQuality(int quality) {
        // Unlike setMirrorPictureQuality this always applies: it stores the value, sets the
        // encoder, persists it as the encoder mode in SenderService._config, and requests a mirror
        // service restart with zero resource ids.
        CURRENT_SELECTED_MIRROR_QUALITY_LAYU = quality;
        SenderService.sem(quality);
        SenderService._config.setEncMode(CURRENT_SELECTED_MIRROR_QUALITY_LAYU);
        SenderService.requestRestartMirrorService(0, 0);
    }

    private void chooseAndSetMirrorQuality() {

        // Maps the shared setting 100 to HIGH (1), 200 to NORMAL (2) and 300 to LOW (3); any other
        // value keeps the current one, which is NORMAL by default.
        switch (MirrorConstants.CURRENT_SELECTED_MIRROR_QUALITY){
            case 100:
                CURRENT_SELECTED_MIRROR_QUALITY_LAYU = MIRROR_PICTURE_QUALITY_HIGH;
                LogUtil.w("MirrorProxy","  腊雨   画质优先");
                break;
            case 200:
                CURRENT_SELECTED_MIRROR_QUALITY_LAYU = MIRROR_PICTURE_QUALITY_NORMAL;
                LogUtil.w("MirrorProxy","  腊雨   中等画质");
                break;
            case 300:
                CURRENT_SELECTED_MIRROR_QUALITY_LAYU = MIRROR_PICTURE_QUALITY_LOW;
                LogUtil.w("MirrorProxy","  腊雨   流畅优先");
                break;
        }
    }

    private static MirrorProxy.TvOffMirrorListener mTvOffMirrorListener;

    public void setTvOffMirrorListener(MirrorProxy.TvOffMirrorListener tvOffMirrorListener){
        if(tvOffMirrorListener != null ){
            mStopTvMirrorStateThread = true;
        }else{
            mStopTvMirrorStateThread = false;
        }


        // Static, so every watcher thread reads the same listener; setting null stops a running
        // watcher at its next check.
        mTvOffMirrorListener = tvOffMirrorListener;
    }

    private void setTvMirrorStateListener(){
        ThreadPoolManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {


                LogUtil.w("LaYuMirrorProxy", "  腊雨   循环断开监听 start mTvOffMirrorListener：  " + String.valueOf(mTvOffMirrorListener));
                // Loops once a second while a TV-off listener is set; without one, the loop never
                // runs and mMirrorStateListener gets no true callback.
                while (mTvOffMirrorListener != null) {

                    LogUtil.w("LaYuMirrorProxy", "  腊雨   循环断开监听：状态：  " + Global.play_State);

                    Global.do_sleep(1000);
                    // 播放状态为0表示TV端已断开镜像
                    if ((Global.play_State == 0) ) {
                        // Checked again because another thread may clear the listener during the
                        // sleep; after reporting, the watcher ends.
                        if (mTvOffMirrorListener != null) {
                            mTvOffMirrorListener.onTvOffMirrorListener("");
                            LogUtil.w("LaYuMirrorProxy", "  腊雨   监听到TV断开镜像");
                            break;
                        }

                    }else if(Global.play_State == 2 && mMirrorStateListener != null){
                        // Connection is reported only once, because the listener is cleared right
                        // after; the loop keeps watching for state 0.
                        mMirrorStateListener.state(true);
                        mMirrorStateListener = null;
                        LogUtil.w("LaYuMirrorProxy", "腊雨 镜像状态: " + Global.play_State);
                    }

                }
                LogUtil.w("MirrorProxy", "  腊雨   循环断开监听：mTvOffMirrorListener：  " + String.valueOf(mTvOffMirrorListener) + " state: " + Global.play_State);
            }
        });
    }

}
