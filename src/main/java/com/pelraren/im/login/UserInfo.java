package com.pelraren.im.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.qcloud.tim.uikit.base.BaseApplication;

/**
 * The IM sign-in state kept across starts: whether to sign in again by itself and the session
 * token. Kept in the preferences "UserInfo".
 */
public class UserInfo {
    private static final String PREFERENCES = "UserInfo";
    private static UserInfo sUserInfo;

    public static synchronized UserInfo getInstance() {
        if (sUserInfo == null) {
            sUserInfo = new UserInfo();
        }
        return sUserInfo;
    }

    private SharedPreferences preferences() {
        return BaseApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setAutoLogin(boolean autoLogin) {
        preferences().edit().putBoolean("auto_login", autoLogin).apply();
    }

    public void setToken(String token) {
        preferences().edit().putString("token", token).apply();
    }
}
