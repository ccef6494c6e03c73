/*
 * Routes screen mirroring between two backends, LeBoMirrorProxy and LaYuMirrorProxy, behind one
 * lazily created shared instance. chooseMirrorService tries LeBoMirrorProxy first and falls back
 * to chooseLaYuMirror, recording the winner in the static CURRENT_SELECT_MIRROR_SERVICE.
 * setMirrorOffListener then hands the stored TvOffMirrorListener only to that backend, so
 * setTvOffMirrorListener must be called before a service is chosen. Lifecycle calls and most
 * queries go straight to LaYuMirrorProxy, while device search and NFC start go to LeBoMirrorProxy.
 * stopMirror and destroyMirrorService reset the selection to NO_MIRROR_SERVICE.
 */
package com.evmenex.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.pelraren.gmsdkplugin.bluetooth.utils.NetworkUtils;
import com.pelraren.gmsdkplugin.http.App;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;
import com.pelraren.gmsdkplugin.utils.SpUtils;

public class MirrorProxy {
    public static final int MIRROR_LA_YU_FAIL = 0;
    public static final int MIRROR_LA_YU__SUCCESS = 1;

    /**
     * Written here only when a LaYu open fails, where it is cleared together with
     * MirrorManager.mIsPlayingMirrorOnDevice.
     */
    public static boolean mIsPlayingMirrorOnDevice;
    public static MirrorProxy sMMirrorProxy;

    private static final String TAG = "MirrorProxy";
    private TvOffMirrorListener mTvOffMirrorListener;
    /**
     * Holds NO_MIRROR_SERVICE, LEBO_MIRROR_SERVICE or LA_YU_MIRROR_SERVICE and is static, so every
     * caller sees one selection. It can name NO_MIRROR_SERVICE before that field's declaration
     * because it is a compile-time constant, so the value is -100 from class load.
     */
    public static int CURRENT_SELECT_MIRROR_SERVICE = MirrorProxy.NO_MIRROR_SERVICE;
    public final static int NO_MIRROR_SERVICE = -100;
    public final static int LEBO_MIRROR_SERVICE = 10000;
    public final static int LA_YU_MIRROR_SERVICE = 20000;
    /**
     * Reset to false at the start of each chooseMirrorService call. Set true only when
     * LeBoMirrorProxy accepted the start but overlay permission is missing, which lets callers
     * tell that failure apart from others.
     */
    public static boolean LE_BO_NO_WINDOW_PERMISSION = false;


    private MirrorProxy() {

    }

    /**
     * Lazily creates the shared instance. The second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static MirrorProxy getInstance() {
        if (sMMirrorProxy == null) {
            synchronized (MirrorProxy.class) {
                if (sMMirrorProxy == null) {
                    sMMirrorProxy = new MirrorProxy();
                }
            }
        }
        return sMMirrorProxy;
    }


    /**
     * Only LeBoMirrorProxy is initialised here. LaYuMirrorProxy is set up later by initMirror,
     * which needs the activity callback and saved state.
     */
    public void preInitMirror(Context context) {
        LogUtil.d(TAG, "preInitMirror  :  LeBoMirrorProxy.START_LEBO: true");
        LeBoMirrorProxy.getInstance().initMirror(context);
    }

    public void initMirror(LaYuMirrorProxy.MainActivityProxy callback, Bundle savedInstanceState, Activity activity) {
        try {
            // The stored long is narrowed to int. -1 means nothing was saved, and in that case
            // MirrorConstants keeps its default quality.
            int currentMirrorQuality = (int) SpUtils.getLong(activity, "current_selected_mirror_quality_key", -1L);
            if (currentMirrorQuality != -1) {
                MirrorConstants.CURRENT_SELECTED_MIRROR_QUALITY = currentMirrorQuality;
            }
            // An exception from LaYu here is caught below and only printed, so it also skips the
            // LeBo device search and initNotifyIntent that follow.
            LaYuMirrorProxy.getInstance().initMirror(callback, savedInstanceState);
            LeBoMirrorProxy.getInstance().startSearchLeBoMirrorDevice(activity);

            initNotifyIntent(activity);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean isUsbMirrorRunning() {
        return LaYuMirrorProxy.getInstance().isUsbMirrorRunning();
    }

    public void setPasswordMirrorListener(LaYuMirrorProxy.PasswordMirrorListener listener) {
        LaYuMirrorProxy.getInstance().setPasswordMirrorListener(listener);
    }

    public void setMirrorStateChangeListener(MirrorStateChangeListener listener) {
        LaYuMirrorProxy.getInstance().setMirrorStateChangeListener(listener);
    }


    /**
     * Both backends are stopped whichever one was selected.
     */
    public void stopMirror() {
        // After this call setMirrorOffListener targets no backend.
        MirrorProxy.CURRENT_SELECT_MIRROR_SERVICE = NO_MIRROR_SERVICE;
        LaYuMirrorProxy.getInstance().stopMirror();
        LeBoMirrorProxy.getInstance().stopMirror();

    }


    /**
     * 打开腊雨镜像
     *
     * @param ssid     投屏的SSID
     * @param listener 打开结果的监听器
     */
    public void openLayu(String ssid, LaYuMirrorProxy.MirrorStateListener listener) {
        // Throwable is caught rather than only Exception, so errors thrown by the backend also end
        // in a failure report instead of propagating.
        try {
            LaYuMirrorProxy.getInstance().openMirror(ssid, listener);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // The open failed, so the listener hears it instead of waiting for a start.
            if (listener != null) {
                listener.state(false);
            }
        }
    }

    /**
     * 判断开启哪种镜像：先尝试乐播，乐播不可用时使用腊雨
     */
    public boolean chooseMirrorService(String ssid, String WIFI_AP_NOT_SUPPORT_MIRROR, String MIRROR_FAIL_TRY_AGAIN_LATER, int preStartMirrorCount, LaYuMirrorProxy.MirrorStateListener listener) {
        try {
            // Both the permission flag and the selection are reset first, so a value left by an
            // earlier attempt does not carry into this one.
            LE_BO_NO_WINDOW_PERMISSION = false;
            LaYuMirrorProxy.getInstance().startIntent();
            CURRENT_SELECT_MIRROR_SERVICE = NO_MIRROR_SERVICE;
            LogUtil.w(TAG, "....................开始找镜像源 : 乐播悬浮窗权限： " );
            try {
                // Settings.canDrawOverlays exists only from API 23, hence the version guard. This
                // block only logs the permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    LogUtil.w(TAG, "....................开始找镜像源 : 乐播悬浮窗权限： " + Settings.canDrawOverlays(AllUtils.mContext));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A true result here commits to LeBo even if the overlay check below then fails. In
            // that case the selection stays LEBO_MIRROR_SERVICE and the off listener stays
            // registered on LeBo.
            if (LeBoMirrorProxy.getInstance().startLeboMirror("")) {
                LogUtil.w(TAG, "使用乐播");
                CURRENT_SELECT_MIRROR_SERVICE = LEBO_MIRROR_SERVICE;
                // Runs after the selection is stored because setMirrorOffListener reads
                // CURRENT_SELECT_MIRROR_SERVICE to pick the backend.
                setMirrorOffListener();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        // Without overlay permission this reports failure and returns false
                        // without trying LaYu. If the check itself throws, the code goes on as if
                        // permission were granted.
                        if (!Settings.canDrawOverlays(AllUtils.mContext)) {
                            LE_BO_NO_WINDOW_PERMISSION = true;
                            if (listener != null)
                                listener.state(false);
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogUtil.w(TAG, "....................使用乐播 : 乐播悬浮窗权限： " + Settings.canDrawOverlays(AllUtils.mContext));
                }
                // For LeBo the listener hears true right away, before returning. On the LaYu path
                // the result comes through LaYuMirrorProxy's callback instead.
                if (listener != null) {
                    listener.state(true);
                }
                return true;
            } else {
                // A true result from chooseLaYuMirror only means the open was started, and the
                // real outcome reaches the listener later. A false result falls through to the
                // failure log.
                if (chooseLaYuMirror(ssid, WIFI_AP_NOT_SUPPORT_MIRROR, MIRROR_FAIL_TRY_AGAIN_LATER, preStartMirrorCount, listener)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.w(TAG, "....................镜像失败");
        // Reached when LaYu was refused or any exception escaped. An exception thrown before a
        // listener call leaves the listener uncalled.
        return false;
    }


    private boolean chooseLaYuMirror(String ssid, final String WIFI_AP_NOT_SUPPORT_MIRROR, final String MIRROR_FAIL_TRY_AGAIN_LATER, int preStartMirrorCount, final LaYuMirrorProxy.MirrorStateListener listener) {
        // Permission only counts as missing after more than one start attempt. With
        // preStartMirrorCount 0 or 1, LaYu is tried even when
        // MirrorManager.SCREEN_SHOT_PERMISSION_GRANTED is false, while a count of 2 with no grant
        // fails at once.
        boolean noMirrorPermission = preStartMirrorCount > 1 && !MirrorManager.SCREEN_SHOT_PERMISSION_GRANTED;
        if (noMirrorPermission) {
            // LA_YU_MIRROR_SERVICE is recorded even on this failure path. setMirrorOffListener is
            // not called here, so LaYu gets no off listener.
            CURRENT_SELECT_MIRROR_SERVICE = LA_YU_MIRROR_SERVICE;
            LogUtil.w(TAG, "寻找腊雨  没有权限");
            if (listener != null) {
                listener.state(false);
            }
            return false;
        } else {
            MirrorManager.mStartMirror = false;
            LogUtil.w(TAG, "寻找腊雨");
            CURRENT_SELECT_MIRROR_SERVICE = LA_YU_MIRROR_SERVICE;
            setMirrorOffListener();
            openLayu(ssid, new LaYuMirrorProxy.MirrorStateListener() {
                @Override
                public void state(boolean isSuccess) {
                    if (!isSuccess) {
                        // The failure toast picks its text by whether a Wi-Fi hotspot is on, per
                        // MirrorManager.IS_TV_WIFI_AP_ENABLE or NetworkUtils. Both message strings
                        // come from the caller.
                        if (MirrorManager.IS_TV_WIFI_AP_ENABLE || NetworkUtils.isWifiApEnabled(App.getGlobalContext())) {
                            AllUtils.showToastLong(WIFI_AP_NOT_SUPPORT_MIRROR);
                        } else {
                            AllUtils.showToastLong(MIRROR_FAIL_TRY_AGAIN_LATER);
                        }

                        // Both playing flags are cleared only on failure. Success leaves them
                        // unchanged.
                        MirrorManager.mIsPlayingMirrorOnDevice = false;
                        MirrorProxy.mIsPlayingMirrorOnDevice = false;
                    }
                    if (listener != null) {
                        listener.state(isSuccess);
                    }
                }
            });
            // True here means the open was dispatched, not that it succeeded.
            return true;
        }
    }


    /**
     * 获取当前镜像的状态
     */
    public int getLaYuMirrorState() {
        return LaYuMirrorProxy.getInstance().getLaYuMirrorState();
    }


    /**
     * LaYuMirrorProxy.setMirrorPassword takes the password before the SSID, the reverse of this
     * method's parameter order.
     */
    public void saveMirrorPassword(String ssid, String mirror_pass, final LaYuMirrorProxy.MirrorStateListener listener) {
        LaYuMirrorProxy.getInstance().setMirrorPassword(mirror_pass, ssid, listener);
    }

    /**
     * Closes LaYu, clears the selection and then releases LeBo. Unlike stopMirror, it needs the
     * activity for the LaYu teardown.
     */
    public void destroyMirrorService(Activity activity) {
        LaYuMirrorProxy.getInstance().closeMirrorService(activity);
        MirrorProxy.CURRENT_SELECT_MIRROR_SERVICE = NO_MIRROR_SERVICE;
        LogUtil.e("LeBoMirrorProxy", " destroyMirrorService");
        LeBoMirrorProxy.getInstance().release();

    }

    public void onSaveInstanceState(Bundle outState) {
        LaYuMirrorProxy.getInstance().onSaveInstanceState(outState);

    }

    public void onPause() {
        LaYuMirrorProxy.getInstance().onPause();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LaYuMirrorProxy.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onResume() {
        LaYuMirrorProxy.getInstance().onResume();
    }


    private void initNotifyIntent(final Activity mainActivity) {
    }

    public interface MirrorStateChangeListener {
        void stateChange(Object state);
    }

    public interface MirrorPermissionGrantedListener {
        void onMirrorPermissionGrantedListener(Object object);
    }


    public void restartMirrorService() {
        LaYuMirrorProxy.getInstance().startMirrorService();
    }

    /**
     * The quality goes to both backends but is not written back to MirrorConstants or to storage
     * here.
     */
    public void refreshMirrorQuality(int quality) {
        LaYuMirrorProxy.getInstance().setMirrorQuality(quality);
        LeBoMirrorProxy.getInstance().setMirrorQuality(quality);
    }


    /**
     * 设置断开镜像监听
     */
    public void setTvOffMirrorListener(TvOffMirrorListener tvOffMirrorListener) {
        // The listener is only stored here. It reaches a backend the next time
        // setMirrorOffListener runs during service selection.
        this.mTvOffMirrorListener = tvOffMirrorListener;
        LogUtil.w(TAG, "setTvOffMirrorListener  CURRENT_SELECT_MIRROR_SERVICE:" + CURRENT_SELECT_MIRROR_SERVICE);

    }

    /**
     * 给当前选中的镜像服务设置断开镜像监听
     */
    private void setMirrorOffListener() {
        // Only the selected backend receives the listener. With NO_MIRROR_SERVICE, neither does.
        if (CURRENT_SELECT_MIRROR_SERVICE == LEBO_MIRROR_SERVICE) {
            LogUtil.w(TAG, "设置乐播关闭监听");
            LeBoMirrorProxy.getInstance().setTvOffMirrorListener(mTvOffMirrorListener);
        }
        if (CURRENT_SELECT_MIRROR_SERVICE == LA_YU_MIRROR_SERVICE) {
            LogUtil.w(TAG, "设置腊雨关闭监听");
            LaYuMirrorProxy.getInstance().setTvOffMirrorListener(mTvOffMirrorListener);
        }
    }

    /**
     * Clears the listener on both backends whatever the selection. mTvOffMirrorListener is kept,
     * so the next selection registers it again.
     */
    public void unRegisterTvOffMirrorListener() {
        LogUtil.w(TAG, "关闭镜像监听 腊雨");
        LeBoMirrorProxy.getInstance().setTvOffMirrorListener(null);
        LaYuMirrorProxy.getInstance().setTvOffMirrorListener(null);
    }

    public interface TvOffMirrorListener {
        String RESTART = "RESTART";

        /**
         * 镜像状态监听
         */
        void mirrorState(int mirror_Service, boolean finish);

        /**
         * 镜像被关闭时回调
         */
        void onTvOffMirrorListener(Object mirrorPid);
    }

    public interface SearchMirrorDeviceListener {
        void findDevice(MirrorDevice mirrorDevice);
    }

    public boolean checkNotGrandMirrorPermission(Object object) {
        return LeBoMirrorProxy.checkNotGrandMirrorPermission(object);

    }

    public void checkMirrorNeedRestart() {
        LaYuMirrorProxy.getInstance().checkMirrorNeedRestart();

    }

    public void startNfcMirror(String intent, SearchMirrorDeviceListener listener) {
        LeBoMirrorProxy.getInstance().startNfcMirror(intent, listener);

    }

    public void startSearchDevice(Activity activity) {
        LeBoMirrorProxy.getInstance().startSearchLeBoMirrorDevice(activity);
    }

    public void reSearchDevice() {
        LeBoMirrorProxy.getInstance().reSearchDevice();
    }

}
