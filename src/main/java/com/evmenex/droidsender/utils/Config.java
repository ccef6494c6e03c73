package com.evmenex.droidsender.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the sender kept across starts: the last renderer used and the encoder mode.
 */
public class Config {
    /** Hostname of the last renderer used, "" when none. */
    public static String _LAST_DEVICE = "";
    public static int _ENC_MODE = 2;

    private final SharedPreferences sp;

    public Config(Context ctx) {
        sp = ctx == null ? null : ctx.getSharedPreferences("droidsender_config", Context.MODE_PRIVATE);
        if (sp != null) {
            _LAST_DEVICE = sp.getString("last_device", _LAST_DEVICE);
            _ENC_MODE = sp.getInt("enc_mode", _ENC_MODE);
        }
    }

    public void setLastDevice(String name) {
        _LAST_DEVICE = name == null ? "" : name;
        if (sp != null) sp.edit().putString("last_device", _LAST_DEVICE).apply();
    }

    public void setEncMode(int mode) {
        _ENC_MODE = mode;
        if (sp != null) sp.edit().putInt("enc_mode", mode).apply();
    }
}
