/*
 * Sends a play command to a connected TV so it opens a media file from the phone. openFileOnTv
 * picks a handler from a numeric file type. Each handler stores the file's path in a shared
 * GlobalConsts map under a typed key, builds an HTTP URL to the phone's HttpServer that carries
 * that key, and wraps the URL in a one-item playlist. The playlist goes into a VcontrolCmd that
 * Gson serializes and the device proxy sends. Video and music share videoMapGroup, and images use
 * imageMapGroup.
 */
package com.pelraren.gmsdkplugin.utils;

import android.util.Log;

import com.pelraren.gmsdk.bean.send.VcontrolCmd;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdkplugin.control.HttpServer;
import com.pelraren.gmsdkplugin.http.App;
import com.pelraren.gmsdkplugin.http.HttpManager;
import com.pelraren.gmsdkplugin.moduletool.constant.GlobalConsts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no state of its own; the only state it touches is the GlobalConsts path maps, which the
 * open methods fill.
 */
public class OpenFileOnTv {
    /**
     * 文件类型
     **/
    private static final int GMFileTypeUnKnown = 0;
    private static final int GMFileTypeVideo = 1;
    private static final int GMFileTypeImage = 2;
    private static final int GMFileTypeMusic = 3;
    private static final int GMFileTypeApk = 4;
    private static final int GMFileTypeTXT = 5;
    private static final int GMFileTypeDOC = 6;
    private static final int GMFileTypePPT = 7;
    private static final int GMFileTypeXLS = 8;
    private static final int GMFileTypePDF = 9;

    /**
     * Only video (1), image (2) and music (3) send anything. Every other type, and any value
     * outside 0..9, returns without effect.
     */
    public static void openFileOnTv(String id, String path, int type) {
        switch (type) {
            case GMFileTypeUnKnown:
                break;
            case GMFileTypeVideo:
                //视频
                openVideo(id, path);
                break;
            case GMFileTypeImage:
                openImage(id, path);
                //图片
                break;
            case GMFileTypeMusic:
                //音乐
                openMusic(id, path);
                break;
            case GMFileTypeApk:
                //安装包
                break;
            case GMFileTypeTXT:
                //文本
                break;
            case GMFileTypeDOC:
                break;
            case GMFileTypePPT:
                break;
            case GMFileTypeXLS:
                break;
            case GMFileTypePDF:
                break;
        }


    }

    /**
     * 在电视上打开图片
     */
    public static void openImage(String id, String path) {
        Log.w("playLocalMedia", " 发送数据 openImage-------------: result " );

        List<VcontrolCmd.CustomPlay.PlayList> playlistGroup = new ArrayList<VcontrolCmd.CustomPlay.PlayList>();
        String key = "image-item-" + id;
        // The path is stored before the command goes out, so the key is already registered when
        // the TV requests the URL; a repeated id overwrites the earlier path.
        GlobalConsts.imageMapGroup.put(key, path);
        String url = "http://" + App.mPhoneIP + ":" + HttpServer.PORT + "/" + key + "#" + path;
        playlistGroup.add(new VcontrolCmd.CustomPlay.PlayList(url));
        try {
            // Command 30200 with CustomPlay type 2, built through a different CustomPlay
            // constructor than video and music use; the package field is the running app's package
            // name.
            GMDeviceProxyFactory.createDeviceProxy().sendNormalMsg(HttpManager.getInstance().getGson().toJson(new VcontrolCmd(30200,
                    "2",
                    null,
                    null,
                    new VcontrolCmd.CustomPlay(2, playlistGroup, 0, 0),
                    null,
                    null,
                    null,
                    App.getContext().getPackageName(),
                    DeviceUtils.getappVersion(App.getContext()))));
        } catch (Exception e) {
            // Any exception from building or sending is only printed, so the caller gets no signal
            // and the map entry stays.
            e.printStackTrace();
        }
    }

    /**
     * 在电视上播放音乐: 同视频, 键 "audio-item-<id>" (手机的 HttpServer 按键在两个表里找文件), CustomPlay 类型 1
     */
    public static void openMusic(String id, String path) {
        Log.w("playLocalMedia", " 发送数据 openMusic-------------: result " );
        String key = "audio-item-" + id;
        // Music shares videoMapGroup with video; the "audio-item-" and "video-item-" prefixes keep
        // equal ids apart there.
        GlobalConsts.videoMapGroup.put(key, path);
        File musicFile = new File(path);
        String url = "http://" + App.mPhoneIP + ":" + HttpServer.PORT + "/" + key + "#" + musicFile.getName();
        ArrayList<VcontrolCmd.CustomPlay.PlayList> playListGroup = new ArrayList<VcontrolCmd.CustomPlay.PlayList>();
        // The file name fills the fourth slot and the URL the sixth; video fills only the URL.
        playListGroup.add(new VcontrolCmd.CustomPlay.PlayList(null, null, null, musicFile.getName(), null, url, null));
        try {
            GMDeviceProxyFactory.createDeviceProxy().sendNormalMsg(HttpManager.getInstance().getGson().toJson(new VcontrolCmd(30200,
                    "2",
                    null,
                    null,
                    new VcontrolCmd.CustomPlay(1, 0, null, playListGroup, 0),
                    null,
                    null,
                    null,
                    App.getContext().getPackageName(),
                    DeviceUtils.getappVersion(App.getContext()))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在电视上打开视频
     */
    public static void openVideo(String id, String path) {
        Log.w("playLocalMedia", " 发送数据 openVideo-------------: result " );
        String key = "video-item-" + id;
        GlobalConsts.videoMapGroup.put(key, path);
        File videoFile = new File(path);
        String url = "http://" + App.mPhoneIP + ":" + HttpServer.PORT + "/" + key + "#" + videoFile.getName();
        ArrayList<VcontrolCmd.CustomPlay.PlayList> playListGroup = new ArrayList<VcontrolCmd.CustomPlay.PlayList>();
        playListGroup.add(new VcontrolCmd.CustomPlay.PlayList(
                null,
                null,
                null,
                null,
                null,
                url,
                null));


        try {
            // Same as the music command except that CustomPlay's first argument is 0 and the
            // package field is a fixed string rather than the running app's package name.
            GMDeviceProxyFactory.createDeviceProxy().sendNormalMsg(HttpManager.getInstance().getGson().toJson(new VcontrolCmd(30200,
                    "2",
                    null,
                    null,
                    new VcontrolCmd.CustomPlay(0, 0, null, playListGroup, 0),
                    null,
                    null,
                    null,
                    "com.pelraren.zhushou",
                    DeviceUtils.getappVersion(App.getContext()))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
