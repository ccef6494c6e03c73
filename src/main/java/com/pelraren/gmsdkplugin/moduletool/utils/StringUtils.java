package com.pelraren.gmsdkplugin.moduletool.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Text helpers of the moduletool screens. */
public class StringUtils {
    /** millis as "yyyy-MM-dd HH:mm:ss" (the form LocalImageActivity sorts by). */
    public static String getfullTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
