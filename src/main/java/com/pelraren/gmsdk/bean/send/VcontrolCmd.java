/*
 * A command envelope in which cmd selects the nested payload the TV reads, while the other
 * payloads stay null. With a default Gson, null fields are left out, so only the populated payload
 * appears. The three envelope constructors all route through the eight-argument one and differ
 * only in parameter order, so same-typed String arguments must be matched by position. AuthCode is
 * the separate pairing body that GMDeviceProxy serialises for showAuthCode and sendAuthCode.
 */
package com.pelraren.gmsdk.bean.send;

import java.util.List;

/**
 * 通过 sendNormalMsg 发给电视的指令 (Gson 序列化, 字段名即电视端读取的键).
 * cmd: 20000 控制指令(ControlCmd), 30200 自定义播放/推送文件/安装应用(CustomPlay), 30000 第三方视频播放(ThirdPlay)
 */
public class VcontrolCmd {
    public int cmd;
    public String version;
    public String deviceId;
    public String phoneName;
    public String phoneUid;
    public String appVersionName;
    public String packageName;
    public CustomPlay customPlay;
    public ControlCmd controlCmd;
    public ThirdPlay thirdPlay;

    public VcontrolCmd(int cmd, String version, String deviceId, String appVersionName,
                       CustomPlay customPlay, ControlCmd controlCmd, String phoneName, String phoneUid) {
        this.cmd = cmd;
        this.version = version;
        this.deviceId = deviceId;
        this.appVersionName = appVersionName;
        this.customPlay = customPlay;
        this.controlCmd = controlCmd;
        this.phoneName = phoneName;
        this.phoneUid = phoneUid;
    }

    public VcontrolCmd(int cmd, String version, String deviceId, String appVersionName, String packageName,
                       ThirdPlay thirdPlay, CustomPlay customPlay, ControlCmd controlCmd, String phoneName, String phoneUid) {
        // Here appVersionName is fourth and packageName fifth; packageName and thirdPlay are set
        // after delegation.
        this(cmd, version, deviceId, appVersionName, customPlay, controlCmd, phoneName, phoneUid);
        this.packageName = packageName;
        this.thirdPlay = thirdPlay;
    }

    public VcontrolCmd(int cmd, String version, String deviceId, String phoneName, CustomPlay customPlay,
                       ControlCmd controlCmd, ThirdPlay thirdPlay, String phoneUid, String packageName, String appVersionName) {
        // Here phoneName is fourth and appVersionName last. Passing "Pixel 7" fourth and "2.1"
        // tenth fills phoneName and appVersionName. The same positions in the constructor above
        // fill appVersionName and phoneUid instead.
        this(cmd, version, deviceId, appVersionName, customPlay, controlCmd, phoneName, phoneUid);
        this.thirdPlay = thirdPlay;
        this.packageName = packageName;
    }

    /**
     * 控制指令: type 7 为应用, action 1 打开, 2 卸载
     */
    public static class ControlCmd {
        public int type;
        public int action;
        public int flag;
        public String packageName;
        public String className;
        public String extra;

        /**
         * All six values are stored as given, with no check or default; flag, className and extra
         * are passed through to the TV untouched.
         */
        public ControlCmd(int type, int action, int flag, String packageName, String className, String extra) {
            this.type = type;
            this.action = action;
            this.flag = flag;
            this.packageName = packageName;
            this.className = className;
            this.extra = extra;
        }
    }

    /**
     * 自定义播放: type 0 视频, 1 音乐列表, 2 图片, 3 安装应用, 20 推送视频, 22 推送图片/音乐, 23 推送文档
     */
    public static class CustomPlay {
        public int type;
        public int seek;
        public String mediaId;
        public List<PlayList> playList;
        public int index;
        public String packageName;

        /**
         * packageName stays null unless the six-argument form below is used.
         */
        public CustomPlay(int type, int seek, String mediaId, List<PlayList> playList, int index) {
            this.type = type;
            this.seek = seek;
            this.mediaId = mediaId;
            this.playList = playList;
            this.index = index;
        }

        public CustomPlay(int type, int seek, String mediaId, List<PlayList> playList, int index, String packageName) {
            this(type, seek, mediaId, playList, index);
            this.packageName = packageName;
        }

        /**
         * Takes seek last and leaves mediaId null. For example, (2, list, 0, 0) plays a picture
         * list from index 0 at seek 0.
         */
        public CustomPlay(int type, List<PlayList> playList, int index, int seek) {
            this(type, seek, null, playList, index);
        }

        /**
         * 一个播放/推送项; url 为手机 HttpServer 上的地址, title 为文件名
         */
        public static class PlayList {
            public String ext;
            public String packageName;
            public String iconUrl;
            public String url;
            public String title;
            public String artist;
            public String versionCode;

            /**
             * Every field but url stays null.
             */
            public PlayList(String url) {
                this.url = url;
            }

            public PlayList(String ext, String packageName, String iconUrl, String url, String title, String versionCode) {
                this.ext = ext;
                this.packageName = packageName;
                this.iconUrl = iconUrl;
                this.url = url;
                this.title = title;
                this.versionCode = versionCode;
            }

            /**
             * Relative to the six-argument form, title and url swap places, and artist is inserted
             * before url.
             */
            public PlayList(String ext, String packageName, String iconUrl, String title, String artist, String url, String versionCode) {
                this(ext, packageName, iconUrl, url, title, versionCode);
                this.artist = artist;
            }
        }
    }

    /**
     * 第三方视频播放
     */
    public static class ThirdPlay {
        public String name;
        public String videoId;
        public String episode;
        public int position;
        public String sourcePage;
        public String sourceInsight;
        public String sourceInsightLocation;
        public String n;
        public String o;
        public String u;
        public String p;
        public String i;
        public String m;

        /**
         * Every value is copied as given; none is checked or defaulted.
         */
        public ThirdPlay(String name, String videoId, String episode, int position, String sourcePage,
                         String sourceInsight, String sourceInsightLocation, String n, String o, String u,
                         String p, String i, String m) {
            this.name = name;
            this.videoId = videoId;
            this.episode = episode;
            this.position = position;
            this.sourcePage = sourcePage;
            this.sourceInsight = sourceInsight;
            this.sourceInsightLocation = sourceInsightLocation;
            this.n = n;
            this.o = o;
            this.u = u;
            this.p = p;
            this.i = i;
            this.m = m;
        }
    }

    /**
     * 配对请求: (type, phoneName, phoneUid) 请电视显示配对码; (authCode, phoneUid) 提交用户输入的配对码
     */
    public static class AuthCode {
        public int type;
        public String phoneName;
        public String phoneUid;
        public String authCode;
        /** 调用方自己计时的超时(毫秒); 0 则由 SDK 计时 */
        public int timeOut;
        /** 电视 ip, 不发给电视 */
        public transient String ip;

        /**
         * The display-request form: authCode stays null.
         */
        public AuthCode(int type, String phoneName, String phoneUid) {
            this.type = type;
            this.phoneName = phoneName;
            this.phoneUid = phoneUid;
        }

        /**
         * The submit form: type stays 0 and phoneName null.
         */
        public AuthCode(String authCode, String phoneUid) {
            this.authCode = authCode;
            this.phoneUid = phoneUid;
        }

        /**
         * timeOut is not transient, so it is sent to the TV as well. A value above 0 also stops
         * GMDeviceProxy.showAuthCode from starting its own reply timer.
         */
        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
        }

        /**
         * sendAuthCode uses this to pick the TV to connect to; transient keeps it out of Gson
         * output.
         */
        public void setIp(String ip) {
            this.ip = ip;
        }
    }
}
