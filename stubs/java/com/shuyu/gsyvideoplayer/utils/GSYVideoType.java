/*
 * Stand-in for the GSYVideoPlayer library's display settings (not served here): the show type
 * (1 = 16:9, -4 = stretch to fill).
 */
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {
    private static int showType;

    public static void setShowType(int type) {
        showType = type;
    }

    public static int getShowType() {
        return showType;
    }
}
