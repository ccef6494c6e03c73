/*
 * Tracks activity lifecycles for the whole app through static state after init registers the
 * callbacks. Each created activity's saved-instance bundle is stored under its simple class name,
 * and each activity is kept in a list until destroyed. Every start triggers the device keep-alive,
 * and when the started count falls back to zero it is stopped. Destroying the last listed
 * activity, other than for a configuration change, releases ToolManager. init also stores the
 * Application that getApp and CommonUtils depend on.
 */
package com.pelraren.gmsdkplugin.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pelraren.gmsdkplugin.ToolManager;
import com.pelraren.gmsdkplugin.control.DeviceKeepAliveManager;
import com.pelraren.gmsdkplugin.moduletool.constant.Constants;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ApplicationUtils {
    /**
     * Keyed by simple class name, so two live instances of one class share an entry, and
     * destroying either removes it. Whether an activity is left is told by sActivityList.
     */
    private static Map<String, Bundle> sStringBundleMap = new HashMap<>();

    static WeakReference<Activity> sTopActivityWeakRef;
    /**
     * Created activities in creation order; entries are removed in onActivityDestroyed.
     */
    static List<Activity> sActivityList = new LinkedList<>();
    /**
     * Starts minus stops; zero means no activity is visible.
     */
    private static int sRefCount;


    // 前后台的计数
    private static Application.ActivityLifecycleCallbacks mCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            String key = activity.getClass().getSimpleName();
            // savedInstanceState is null on a first creation, so a null bundle is stored for that
            // key.
            sStringBundleMap.put(key, savedInstanceState);
            sActivityList.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Runs on every start, even when another activity is already started.
            activityStart();
            sRefCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            sRefCount--;
            // Example: A starts (1), B starts (2), A stops (1), B stops (0), and only the last
            // stop ends the keep-alive.
            if (sRefCount == 0) {
                appIsBackgroundClearResource();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            sStringBundleMap.remove(activity.getClass().getSimpleName());
            sActivityList.remove(activity);
            LogUtil.w("LeBoMirrorProxy", "onActivityDestroyed ----------------- size:" + sStringBundleMap.size());
            // An empty list means no created activity is left; one being recreated (rotation) comes back.
            if (sActivityList.isEmpty() && !activity.isChangingConfigurations()) {
                try {
                    LogUtil.e("LeBoMirrorProxy", "onActivityDestroyed 222  ----------------- size:" + sStringBundleMap.size());
                    ToolManager.release(activity);
                } catch (Throwable e) {
                    e.printStackTrace();
                    LogUtil.w("LeBoMirrorProxy", "onActivityDestroyed error: " + e.getMessage());
                }
            }
        }
    };

    /**
     * Returns null for a name never created or already destroyed, and also for an activity created
     * without saved state.
     */
    public static Bundle getMainActivityBundle(String simpleName) {
        return sStringBundleMap.get(simpleName);
    }

    private static void activityStart() {
        DeviceKeepAliveManager.getInstance().startKeepAliveDeviceConnect();
    }

    private static void appIsBackgroundClearResource() {
        DeviceKeepAliveManager.getInstance().stopKeepAliveDeviceConnect();
    }


    private ApplicationUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    private static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
        sApplication.registerActivityLifecycleCallbacks(mCallbacks);
        // Runs after sApplication is set, because initApp reaches the context through CommonUtils,
        // which reads it back via getApp.
        initApp();
    }

    private static void initApp() {
        ToolManager.preInitMirror(CommonUtils.getApplicationContext());
        Constants.initHardCode(sApplication);
        AllUtils.getInstance();
    }

    /**
     * Return the Application object.
     *
     * @return the Application object
     */
    public static Application getApp() {
        if (sApplication != null) return sApplication;
        // Thrown before init.
        throw new NullPointerException("Application 没有初始化" + " " + " should init first");
    }

    private static void setTopActivityWeakRef(Activity activity) {
        if (sTopActivityWeakRef == null || !activity.equals(sTopActivityWeakRef.get())) {
            sTopActivityWeakRef = new WeakReference<>(activity);
        }
    }


    public void exitApp() {
        if (sActivityList != null && sActivityList.size() > 0) {
            for (Activity activity : sActivityList) {
                activity.finish();
            }
        }
    }

    //释放资源
    public static void release() {
        // Clears only the stored collections; sRefCount and the registered callbacks are left as
        // they are.
        sStringBundleMap.clear();
        if (sTopActivityWeakRef != null) {
            sTopActivityWeakRef.clear();
        }
        sActivityList.clear();
    }
}
