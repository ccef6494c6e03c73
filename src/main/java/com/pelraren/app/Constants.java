/*
 * Holds shared string keys for IM account and session values, plus the OSS settings used for image
 * uploads.
 */
package com.pelraren.app;

public class Constants {
    //IM用户名
    public static final String IM_ACCOUNT = "im_account";
    //IM密码
    public static final String IM_PWD = "im_password";
    //IM是否自动登录
    public static final String IM_AUTO_LOGIN = "im_auto_login";
    //IM是否已经退出登录
    public static final String IM_LOGOUT = "im_logout";
    //IM的UserInfo
    public static final String IM_USERINFO = "im_userInfo";
    //IM的默认群ID
    public static final String IM_ROOM = "im_room";
    //IM的ChatInfo
    public static final String IM_CHAT_INFO = "im_chatInfo";
    //IM的头像地址
    public static final String IM_ICON_URL = "im_icon_url";
    /**
     * OssManager uses this STS address and the endpoint below as defaults when no system property
     * overrides them.
     */
    public static final String OSS_STS_SERVER = "https://care.t.vendor.example/api/v1/getSTSToken";// oss密钥的服务器
    public static final String OSS_END_POINT = "https://oss-cn-hangzhou.aliyuncs.com";//oss的服务器
    /**
     * Bucket that OssManager.uploadFile(String, listener) writes every upload into.
     */
    public static final String OSS_BUCKET_NAME = "img02-vendor";
}
