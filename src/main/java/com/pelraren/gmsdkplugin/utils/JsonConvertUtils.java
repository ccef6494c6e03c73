/*
 * Parses a JSON string into the given class using HttpManager's shared Gson, or a new default Gson
 * if that is null. Any parse error is logged and returned as null.
 */
package com.pelraren.gmsdkplugin.utils;

import com.google.gson.Gson;
import com.pelraren.gmsdkplugin.http.HttpManager;

public class JsonConvertUtils {

    public static <T> T json2Class(String jsonString, Class<T> tClass) {
        try {
            Gson gson = HttpManager.getInstance().getGson();
            if (gson == null) {
                gson = new Gson();
            }

            return gson.fromJson(jsonString, tClass);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.w("ArtModeActivity", "加载数据异常：    " + e.getMessage());
            return null;
        }
    }
}
