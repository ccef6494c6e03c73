/*
 * A Gson model of the install-finished push; installInfo.packagename names the package, read
 * through getters.
 */
package com.pelraren.gmsdk.bean.reply;

/**
 * 电视端应用安装完成
 */
public class InstallAppDone extends Packet {
    public int action;
    private InstallInfoBean installInfo;

    public InstallInfoBean getInstallInfo() {
        return installInfo;
    }

    public static class InstallInfoBean {
        private String packagename;

        public String getPackagename() {
            return packagename;
        }
    }
}
