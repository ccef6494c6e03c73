/*
 * A plain Gson model of the TV's installed-app list: one Appitem per app, with field names
 * matching the JSON keys.
 */
package com.pelraren.gmsdk.bean.device;

import java.util.List;

/**
 * 电视端已安装应用列表 (电视 16741 端口上的应用列表 JSON, 字段名即 JSON 键)
 */
public class DeviceApp {
    public List<Appitem> appList;

    public static class Appitem {
        public String appName;
        public String packageName;
        public int versionCode;
        public String appVersioncode;
        public boolean systemApp;
        public long length;
    }
}
