/*
 * Holds the application context and the phone's LAN address, and scans MediaStore for videos and
 * music. init must run first: the scans and phoneIp read sContext, and mPhoneIP is set there. Each
 * scan queries on ThreadPoolManager's pool and builds fresh lists. It then swaps them into
 * GlobalConsts on the main thread in one post, where HttpServer.findPath and other readers find
 * them. The EventBus post that follows carries the first item found, or a placeholder when none
 * was found.
 */
package com.pelraren.gmsdkplugin.http;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.pelraren.gmsdkplugin.moduletool.bean.file.Mp3Info;
import com.pelraren.gmsdkplugin.moduletool.bean.file.VideoInfo;
import com.pelraren.gmsdkplugin.moduletool.constant.GlobalConsts;
import com.pelraren.gmsdkplugin.utils.LogUtil;
import com.pelraren.gmsdkplugin.utils.ThreadPoolManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's context and address for the plugin, and the scans of the phone's videos and music.
 * A scan runs on the pool, publishes its result in GlobalConsts on the main thread and then posts
 * a VideoInfo / Mp3Info on EventBus to say it is done (the event's content is not used).
 */
public class App {
    private static final String TAG = "App";
    /** The phone's LAN address, where the TV reaches HttpServer. */
    public static String mPhoneIP = "";
    private static Context sContext;

    /** Called by the Application: keeps its context and works out the phone's address. */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
        // A gmsdkplugin.phoneIp system property overrides the detected address. phoneIp is
        // evaluated first either way, because Java evaluates arguments before the call.
        mPhoneIP = System.getProperty("gmsdkplugin.phoneIp", phoneIp(sContext));
    }

    public static Context getContext() {
        return sContext;
    }

    public static Context getGlobalContext() {
        return sContext;
    }

    private static String phoneIp(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WifiManager gives the IPv4 address as an int with the first octet in the low byte; 0
        // means Wi-Fi has no address.
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip != 0) {
            // The low byte comes first, so the int 0x0101A8C0 becomes 192.168.1.1. The & 0xff
            // after each shift drops the sign bits that the arithmetic shift copies in.
            return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
        }
        try {
            // Without a Wi-Fi address, the first site-local IPv4 address on any interface is used;
            // failing that, loopback.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "phoneIp: " + e);
        }
        return "127.0.0.1";
    }

    public static void findVideo() {
        ThreadPoolManager.getThreadPollProxy().execute(() -> {
            String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
            List<VideoInfo> all = new ArrayList<>();
            Map<String, List<VideoInfo>> byFolder = new LinkedHashMap<>();
            try (Cursor c = sContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC")) {
                while (c != null && c.moveToNext()) {
                    // Cursor columns follow the columns array: id, display name, file path,
                    // duration.
                    VideoInfo video = new VideoInfo(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3));
                    all.add(video);
                    // Videos are grouped by parent folder. The query sorts by DATE_MODIFIED
                    // descending and LinkedHashMap keeps insertion order. As a result, folders are
                    // ordered by their newest video, and each folder's list runs newest first.
                    String folder = new File(video.getFilePath()).getParent();
                    if (!byFolder.containsKey(folder)) {
                        byFolder.put(folder, new ArrayList<>());
                    }
                    byFolder.get(folder).add(video);
                }
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "findVideo: " + e);
            }
            // All three fields are set in one main-thread runnable, so main-thread readers see
            // them from the same scan.
            new Handler(Looper.getMainLooper()).post(() -> {
                GlobalConsts.videoList = all;
                GlobalConsts.mVideoKeyList = new ArrayList<>(byFolder.keySet());
                GlobalConsts.mVideoMap = byFolder;
                EventBus.getDefault().post(all.isEmpty() ? new VideoInfo(0, "", "", 0) : all.get(0));
            });
        });
    }

    public static void findMusic() {
        ThreadPoolManager.getThreadPollProxy().execute(() -> {
            String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA};
            List<Mp3Info> all = new ArrayList<>();
            try (Cursor c = sContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null)) {
                while (c != null && c.moveToNext()) {
                    all.add(new Mp3Info(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)));
                }
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "findMusic: " + e);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                GlobalConsts.mp3Infos = all;
                EventBus.getDefault().post(all.isEmpty() ? new Mp3Info(0, "", "", "") : all.get(0));
            });
        });
    }
}
