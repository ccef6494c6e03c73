/*
 * Fetches the list of apps on the connected device in two hops: the device proxy first returns an
 * AppListReply, then the reply's image path is posted through HttpManager, and the response body
 * is parsed into a DeviceApp and saved back through the proxy. One overload does this silently.
 * The other reports success or failure to a listener and shares a static queue of listeners that
 * are all notified together on the next successful fetch. The remaining methods read the local
 * IPv4 address, the app's version name and code, and the Android release string.
 */
package com.pelraren.gmsdkplugin.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelraren.gmsdk.bean.device.DeviceApp;
import com.pelraren.gmsdk.bean.reply.AppListReply;
import com.pelraren.gmsdk.callback.MsgCallBack;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdkplugin.http.HttpManager;
import com.pelraren.gmsdkplugin.http.ServerCallBack;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class DeviceUtils {
    /**
     * Listeners land here only while QUEUE_APP_LIST_LISTENERS is true. They are notified and
     * the list is cleared after the next successful fetch. Failures leave them queued.
     */
    public static List<OnGetDeviceAppListListener> sOnGetDeviceAppListListenerList = new ArrayList<>();
    /**
     * Read only when a call starts. Turning it off later does not empty the queue, and any later
     * successful fetch through the listener overload still notifies and clears whatever was queued
     * before.
     */
    public static boolean QUEUE_APP_LIST_LISTENERS = false;

    /**
     * Fire-and-forget fetch: nothing is reported to the caller, and the listener queue is neither
     * read nor cleared. Failures inside the callbacks are only logged or printed and never reach
     * the caller.
     */
    public static void getDeviceAppList() throws Exception {
        GMDeviceProxyFactory.createDeviceProxy().getDeviceAppList(new MsgCallBack.IOnGetDeviceAppListener() {
            @Override
            public void onGetDeviceAppList(AppListReply data) {
                LogUtil.w("获取TV应用:11111111   ");
                if (data == null) {
                    return;
                }
                // data.getImagePath() is handed to the post. The response body, not the
                // AppListReply itself, is what gets parsed into a DeviceApp.
                HttpManager.getInstance().postFromServerNoEncrypt("", data.getImagePath(), null, new ServerCallBack() {
                    @Override
                    public void responseSuccessful(String result) {
                        try {
                            DeviceApp deviceApp = JsonConvertUtils.json2Class(result, DeviceApp.class);
                            // A null parse result or a missing appList is dropped without saving.
                            // json2Class already returns null for a body it cannot parse.
                            if (deviceApp !=null && deviceApp.appList !=null){
                                GMDeviceProxyFactory.createDeviceProxy().saveDeviceApp(deviceApp);
                                LogUtil.w("获取TV应用", "      responseSuccessful  " + result);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void responseClientFailure(String result, int code) {
                        LogUtil.w("获取TV应用", "      responseClientFailure  " + result);
                    }

                    @Override
                    public void responseServerFailure(String result, int code) {
                        LogUtil.w("获取TV应用", "      responseServerFailure  " + result);
                    }

                    @Override
                    public void netWorkFailure(String s) {
                        LogUtil.w("获取TV应用", "      netWorkFailure  ");
                    }
                }, "");

            }
        });
    }

    /**
     * Same fetch, reporting to listListener. When the flag is true the listener is queued instead,
     * and gets onGetDeviceAppListDone once, from the list.
     */
    public static void getDeviceAppList(final OnGetDeviceAppListListener listListener) throws Exception {
        // Queued before the request is made, so the listener is already in the list when the
        // success callback checks contains, and it is not told twice.
        if (QUEUE_APP_LIST_LISTENERS) {
            sOnGetDeviceAppListListenerList.add(listListener);
        }
        GMDeviceProxyFactory.createDeviceProxy().getDeviceAppList(new MsgCallBack.IOnGetDeviceAppListener() {


            @Override
            public void onGetDeviceAppList(AppListReply data) {
                // A null reply is a failure.
                if (data == null) {
                    if (listListener != null) {
                        listListener.onGetDeviceAppListFail();
                    }
                    return;
                }
                HttpManager.getInstance().postFromServerNoEncrypt("", data.getImagePath(), null, new ServerCallBack() {
                    @Override
                    public void responseSuccessful(String result) {
                        try {
                            DeviceApp deviceApp = JsonConvertUtils.json2Class(result, DeviceApp.class);
                            // An unparsable body or a missing appList is a failure; queued
                            // listeners stay queued.
                            if (deviceApp ==null || deviceApp.appList ==null){
                                if (listListener != null) {
                                    listListener.onGetDeviceAppListFail();
                                }
                                return;
                            }
                            // Saving happens before any Done callback runs.
                            GMDeviceProxyFactory.createDeviceProxy().saveDeviceApp(deviceApp);
                            LogUtil.w("获取TV应用11111", "      responseSuccessful  " + result);
                            // Direct notification is skipped when the listener is queued, because
                            // the loop below reaches it. Example: flag true and listener L queued;
                            // on success L gets Done once, from the loop, not here.
                            if (listListener != null && !sOnGetDeviceAppListListenerList.contains(listListener)) {
                                listListener.onGetDeviceAppListDone();
                            }
                            // Every queued listener is notified, including ones queued by earlier
                            // calls whose own fetch failed, and then the list is emptied.
                            if (sOnGetDeviceAppListListenerList != null && sOnGetDeviceAppListListenerList.size() > 0) {
                                for (OnGetDeviceAppListListener onGetDeviceAppListListener : sOnGetDeviceAppListListenerList) {
                                    onGetDeviceAppListListener.onGetDeviceAppListDone();
                                }
                                sOnGetDeviceAppListListenerList.clear();
                            }
                        } catch (Exception e) {
                            // Any exception from the block above lands here, including one from
                            // saveDeviceApp or from a Done callback. Only listListener is told
                            // Fail, so it can hear Done and then Fail for the same response. The
                            // queue is left uncleared if the throw came before clear.
                            e.getMessage();
                            if (listListener != null) {
                                listListener.onGetDeviceAppListFail();
                            }
                        }

                    }

                    // Client, server and network failures all end in the same Fail callback. The
                    // result text and code go only to the log.
                    @Override
                    public void responseClientFailure(String result, int code) {
                        LogUtil.w("获取TV应用1111", "      responseClientFailure  " + result);
                        if (listListener != null) {
                            listListener.onGetDeviceAppListFail();
                        }
                    }

                    @Override
                    public void responseServerFailure(String result, int code) {
                        if (listListener != null) {
                            listListener.onGetDeviceAppListFail();
                        }
                        LogUtil.w("获取TV应用111", "      responseServerFailure  " + result);
                    }

                    @Override
                    public void netWorkFailure(String s) {

                        if (listListener != null) {
                            listListener.onGetDeviceAppListFail();
                        }
                        LogUtil.w("获取TV应用 111", "      netWorkFailure  ");
                    }
                }, "");

            }
        });
    }

    /**
     * 获取本地IP
     */
    public static String getLocalIPAddress() {
        // Returns the first non-loopback IPv4 address in the order the interfaces and their
        // addresses are enumerated, passing over IPv6 addresses. If none is found, or enumeration
        // throws, control falls through to the empty-string return.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en
                         .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Version name of the package the context belongs to. If the package manager cannot find that
     * package, the stack trace is printed and "0.0.0" is returned.
     */
    public static String getappVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "0.0.0";
    }

    /**
     * Same lookup for the integer version code, returning 999 when the package is not found.
     */
    public static int getappVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 999;
    }

    /**
     * 获取安卓系统版本号
     */
    public static String getandroidVersion() {
        return Build.VERSION.RELEASE + "";

    }

    /**
     * Callbacks for the listener overload of getDeviceAppList. Done follows a saved app list. Fail
     * follows a null reply, an unusable body, an HTTP or network failure, or an exception while
     * handling success.
     */
    public interface OnGetDeviceAppListListener {
        void onGetDeviceAppListDone();

        void onGetDeviceAppListFail();
    }
}
