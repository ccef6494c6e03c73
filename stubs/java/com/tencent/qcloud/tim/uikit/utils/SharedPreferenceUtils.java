// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
package com.tencent.qcloud.tim.uikit.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.LinkedList;
import java.util.List;

/** Lists kept in preferences as a JSON array. */
public class SharedPreferenceUtils {
    public static <T> void putListData(SharedPreferences preferences, String key, List<T> list) {
        preferences.edit().putString(key, new Gson().toJson(list)).apply();
    }

    /** The list stored under key, empty when there is none. */
    public static <T> LinkedList<T> getListData(SharedPreferences preferences, String key, Class<T> cls) {
        LinkedList<T> list = new LinkedList<>();
        String json = preferences.getString(key, null);
        if (json != null) {
            Gson gson = new Gson();
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                list.add(gson.fromJson(element, cls));
            }
        }
        return list;
    }
}
