/*
 * Static helpers over one SharedPreferences file named "config", opened in private mode. Every
 * method first calls generateSp, which fills the shared sp field on first use. After that, sp
 * keeps the preferences from the first non-null context for the rest of the process. Writes use
 * apply(), so they return before the data is on disk.
 */
package com.pelraren.gmsdkplugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SpUtils {

    /**
     * Shared by all methods; stays null until some call passes a non-null context.
     */
    private static SharedPreferences sp;
    public static final String SHOW_GUID_VIEW = "show_guid_view"; // 用户是否显示新手页
    public static void putLong(Context context, String key, long value) {
        generateSp(context);
        // apply() updates the in-memory values at once and writes to disk in the background.
        sp.edit().putLong(key, value).apply();
    }
    private static void generateSp(Context context) {
        Log.e("generateSp", "generateSp:111 "+ context);
        // Precondition: at least one call must have passed a non-null context, otherwise sp is
        // still null when the calling method uses it.
        if (context == null) {
            Log.e("generateSp", "generateSp:222222 "+ context);
            return;
        } else {
            if (sp == null)
                sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);

        }
        Log.e("generateSp", "generateSp: 333333"+ context);
    }

    public static long getLong(Context context, String key, long defValue) {
        generateSp(context);
        return sp.getLong(key, defValue);
    }

    public static void putBoolean(Context context, String key, Boolean value) {
        generateSp(context);
        sp.edit().putBoolean(key, value).apply();

    }

    public static Boolean getBoolean(Context context, String key, Boolean defValue) {
        generateSp(context);
        return sp.getBoolean(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        generateSp(context);
        sp.edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        generateSp(context);
        return sp.getString(key, defValue);
    }


    public static void remove(Context context, String key) {
        generateSp(context);
        sp.edit().remove(key).apply();
    }

    public static void removeAll(Context context) {
        generateSp(context);
        sp.edit().clear().apply();
    }

}
