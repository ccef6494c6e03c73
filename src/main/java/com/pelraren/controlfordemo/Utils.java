/*
 * Static helpers for IPv4 validation, string storage in the private "controlfordemo" preferences
 * file, toasts relayed as Handler messages carrying "info", and writing bytes to a path.
 */
package com.pelraren.controlfordemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.util.regex.Pattern;

public class Utils {
    private static final String PREF_NAME = "controlfordemo";
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    // 判断IP是否合法
    public static boolean ipCheck(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getSharedPref(Context ctx, String key) {
        // A missing key reads as an empty string, never null.
        return prefs(ctx).getString(key, "");
    }

    public static void setSharedPref(Context ctx, String key, String value) {
        // apply() writes to disk asynchronously, but the next read already sees the new value.
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static void clearSharedPref(Context ctx) {
        prefs(ctx).edit().clear().apply();
    }

    // 通过 handler 发送提示, data 中 "info" 为提示文字
    public static void toastInfo(Handler handler, int what, String info) {
        if (handler == null) {
            return;
        }
        Message msg = new Message();
        msg.what = what;
        Bundle b = new Bundle();
        b.putString("info", info);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    public static void saveToFile(byte[] data, String path) {
        // Errors are printed and swallowed, so the caller cannot tell whether the file was
        // written.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
