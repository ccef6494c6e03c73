/*
 * Keeps device information and the logged-in user's data as strings in one private
 * SharedPreferences file, reached through a single eagerly created instance. Until init is called
 * with a Context, setters do nothing and getters return a fallback. Accessors are synchronized on
 * the instance, and writes use apply, so they return before the value reaches disk.
 */
package com.pelraren.app;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreference {
    private static final String KEY_DEVICE_INFO = "KEY_DEVICE_INFO";
    private final String PREFERENCES_NAME = "pelraren_data.xml";
    private static AppPreference mInstance = new AppPreference();
    String TAG = "PreferenceModule";
    private SharedPreferences mDataPreference;
    private static final String PER_USER_MODEL = "per_user_model";


    private AppPreference() {
    }

    public void init(Context context) {
        // Later init calls are ignored, so the first Context passed decides which preferences
        // object is used.
        if (mDataPreference == null) {
            mDataPreference = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }

    public static AppPreference getInstance() {
        return mInstance;
    }

    /**
     * 获取设备信息
     */
    public synchronized String getDeviceInfo() {
        if (mDataPreference != null) {
            return mDataPreference.getString(KEY_DEVICE_INFO, "");
        }
        // Before init this returns null, while getIMUserInfo returns an empty string in the same
        // case.
        return null;
    }

    /**
     * 设置设备信息
     *
     * @param keyValue 设备信息
     */
    public synchronized void setDeviceInfo(String keyValue) {
        if (mDataPreference != null) {
            SharedPreferences.Editor editor = mDataPreference.edit();
            editor.putString(KEY_DEVICE_INFO, keyValue);
            editor.apply();
        }
    }

    /**
     * 获取登录成功后的用户信息
     */
    public synchronized String getIMUserInfo() {
        if (mDataPreference != null) {
            return mDataPreference.getString(PER_USER_MODEL, "");
        }
        return "";
    }

    /**
     * 存入登录成功后的用户信息
     */
    public synchronized void setIMUserInfo(String userInfo) {
        if (mDataPreference != null) {
            SharedPreferences.Editor editor = mDataPreference.edit();
            editor.putString(PER_USER_MODEL, userInfo);
            editor.apply();
        }
    }
}
