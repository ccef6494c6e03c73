/*
 * A singleton over MirrorProxy that passes its listener events to the app's callbacks on the main
 * looper through mMainHandler. Mirroring state is kept in public static flags, and every change to
 * mIsPlayingMirrorOnDevice is copied into MirrorProxy.mIsPlayingMirrorOnDevice so the two stay
 * equal. openMirror first registers the password and TV-off listeners, then asks
 * chooseMirrorService to mirror to the renderer named by setDeviceName. A start that succeeds,
 * whether through openMirror or setMirrorPassword, is recorded by mirrorStarted. closeMirror and
 * releaseMirrorSource remove the TV-off listener before they stop anything.
 */
package com.evmenex.mirror;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelraren.gmsdkplugin.utils.LogUtil;

/**
 * The mirroring layer that ToolManager calls: it keeps the state the app shares (permission,
 * playing flags, the connected TV's name) and drives MirrorProxy. Callbacks arrive on the main
 * looper.
 */
public class MirrorManager {
    private static final String TAG = "MirrorManager";

    public static final String PLEASE_CLOSE_MIRROR = "请先关闭投屏";
    /**
     * Passed to chooseMirrorService, and returned by failText as the failure message when
     * IS_TV_WIFI_AP_ENABLE is set.
     */
    public static final String WIFI_AP_NOT_SUPPORT_MIRROR = "热点模式下不支持镜像";
    public static final String MIRROR_FAIL_TRY_AGAIN_LATER = "镜像失败，请稍后重试";

    /** 录屏授权是否已给 */
    public static boolean SCREEN_SHOT_PERMISSION_GRANTED = false;
    /** A start was asked for and no backend has taken it yet. */
    public static boolean mStartMirror = false;
    /** TV 端热点是否打开（getDeviceInfo） */
    public static boolean IS_TV_WIFI_AP_ENABLE = false;
    /** 是否正在镜像到设备 */
    public static boolean mIsPlayingMirrorOnDevice = false;
    /** 投屏图片的描绘路径：-1、0、1（见 ToolManager） */
    public static int sMirrorPath = -1;

    /**
     * Set by setDeviceName; openMirror and setMirrorPassword pass it as the renderer name, so
     * until it is set they pass null.
     */
    private static String sDeviceName;
    private static MirrorManager sInstance;

    /**
     * Main-looper handler, so every app callback runs on the UI thread, whatever thread
     * MirrorProxy calls back on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Starts asked for since the last one that mirrored or the last close. */
    private int mPreStartMirrorCount;

    private MirrorManager() {
    }

    /**
     * synchronized, so two threads calling at once cannot create two instances.
     */
    public static synchronized MirrorManager getInstance() {
        if (sInstance == null) {
            sInstance = new MirrorManager();
        }
        return sInstance;
    }

    /** 连接成功的 TV 端名称：镜像选择同名的渲染器 */
    public static void setDeviceName(String deviceName) {
        sDeviceName = deviceName;
    }

    public static String getConnectDeviceName() {
        return sDeviceName;
    }

    public interface MirrorCallBack {
        void needMirrorPassword(boolean need);

        void closeMirror();

        void mirrorState(String msg, boolean isSuccess);
    }

    public interface MirrorPasswordCallBack {
        void state(boolean isSuccess);
    }

    public interface MirrorStateCallBack {
        /**
         * @param bluNameAndMac String[]{蓝牙名称, 蓝牙mac}（有线镜像）
         */
        void state(Object bluNameAndMac);
    }

    public void preInitMirror(Context context) {
        MirrorProxy.getInstance().preInitMirror(context);
    }

    public void initMirror(LaYuMirrorProxy.MainActivityProxy mainActivityProxy, Bundle savedInstanceState, Activity activity, final MirrorStateCallBack callBack) {
        MirrorProxy.getInstance().setMirrorStateChangeListener(new MirrorProxy.MirrorStateChangeListener() {
            @Override
            public void stateChange(final Object state) {
                // With a null callBack, state changes are dropped and nothing is posted.
                if (callBack != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.state(state);
                        }
                    });
                }
            }
        });
        MirrorProxy.getInstance().initMirror(mainActivityProxy, savedInstanceState, activity);
    }

    public void startSearchDevice(Activity activity) {
        MirrorProxy.getInstance().startSearchDevice(activity);
    }

    /**
     * 打开镜像：先征得录屏授权，再让与已连接 TV 同名的渲染器播放镜像流。TV 要密码时
     * needMirrorPassword，TV 端断开时 closeMirror，结果由 mirrorState 回调。
     */
    public void openMirror(final MirrorCallBack callBack, Activity activity) {
        // Marks a pending start and counts it; the count goes to chooseMirrorService and returns
        // to 0 in mirrorStarted or closeMirror, so three failed tries in a row pass 1, 2 and then
        // 3.
        mStartMirror = true;
        mPreStartMirrorCount++;
        MirrorProxy proxy = MirrorProxy.getInstance();
        proxy.setPasswordMirrorListener(new LaYuMirrorProxy.PasswordMirrorListener() {
            @Override
            public void mirrorPasswordUpdate(int password) {
                // Every password update is reported only as needMirrorPassword(true); the password
                // value is not passed on.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.needMirrorPassword(true);
                        }
                    }
                });
            }
        });
        // Set before chooseMirrorService: the backend reports success only while this listener is set.
        proxy.setTvOffMirrorListener(new MirrorProxy.TvOffMirrorListener() {
            @Override
            public void mirrorState(int mirror_Service, boolean finish) {
            }

            @Override
            public void onTvOffMirrorListener(Object mirrorPid) {
                LogUtil.w(TAG, "TV 端断开镜像");
                // The TV ended mirroring, so both copies of the playing flag are cleared before
                // closeMirror is posted to the app.
                mIsPlayingMirrorOnDevice = false;
                MirrorProxy.mIsPlayingMirrorOnDevice = false;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.closeMirror();
                        }
                    }
                });
            }
        });
        proxy.chooseMirrorService(getConnectDeviceName(), WIFI_AP_NOT_SUPPORT_MIRROR, MIRROR_FAIL_TRY_AGAIN_LATER, mPreStartMirrorCount,
                new LaYuMirrorProxy.MirrorStateListener() {
                    @Override
                    public void state(final boolean isConnected) {
                        LogUtil.w(TAG, "openMirror state: " + isConnected);
                        // mirrorStarted runs on the listener's thread before the post, so the
                        // flags are already set when mirrorState reaches the app.
                        if (isConnected) {
                            mirrorStarted();
                        }
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callBack != null) {
                                    // Success sends an empty message; failure sends the text that
                                    // failText picks from the hotspot flag at that moment.
                                    callBack.mirrorState(isConnected ? "" : failText(), isConnected);
                                }
                            }
                        });
                    }
                });
    }

    /** 关闭镜像：渲染器停止播放，不回调 TV 端断开 */
    public void closeMirror() {
        // Removing the TV-off listener first keeps the stopMirror call below from reaching the app
        // as a TV-side close.
        MirrorProxy.getInstance().unRegisterTvOffMirrorListener();
        MirrorProxy.getInstance().stopMirror();
        mIsPlayingMirrorOnDevice = false;
        MirrorProxy.mIsPlayingMirrorOnDevice = false;
        // Clears the pending start and its counter, so the next openMirror passes a count of 1
        // again.
        mStartMirror = false;
        mPreStartMirrorCount = 0;
    }

    /** 设置镜像密码：保存后以新密码重新镜像到已连接的 TV */
    public void setMirrorPassword(String psd, final MirrorPasswordCallBack callBack) {
        // Uses the same device name as openMirror; a connected result goes through mirrorStarted,
        // just as a successful open does.
        MirrorProxy.getInstance().saveMirrorPassword(getConnectDeviceName(), psd, new LaYuMirrorProxy.MirrorStateListener() {
            @Override
            public void state(final boolean isConnected) {
                if (isConnected) {
                    mirrorStarted();
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.state(isConnected);
                        }
                    }
                });
            }
        });
    }

    public void mirrorOnResume() {
        MirrorProxy.getInstance().onResume();
    }

    public void releaseMirrorSource(Activity activity) {
        // Same order as closeMirror, but mStartMirror and mPreStartMirrorCount are left as they
        // are.
        MirrorProxy.getInstance().unRegisterTvOffMirrorListener();
        MirrorProxy.getInstance().destroyMirrorService(activity);
        mIsPlayingMirrorOnDevice = false;
        MirrorProxy.mIsPlayingMirrorOnDevice = false;
    }

    /**
     * Records a start that worked: both playing flags are set, and the pending start and its
     * counter are cleared.
     */
    private void mirrorStarted() {
        mIsPlayingMirrorOnDevice = true;
        MirrorProxy.mIsPlayingMirrorOnDevice = true;
        mStartMirror = false;
        mPreStartMirrorCount = 0;
    }

    private static String failText() {
        return IS_TV_WIFI_AP_ENABLE ? WIFI_AP_NOT_SUPPORT_MIRROR : MIRROR_FAIL_TRY_AGAIN_LATER;
    }
}
