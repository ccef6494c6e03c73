/*
 * Stand-in for AutoLayout's log helper (com.zhy.autolayout.utils.L), which no registry here
 * serves: only the member the app calls, writing to android.util.Log under the library's tag.
 */
package com.zhy.autolayout.utils;

import android.util.Log;

public class L {
    private static final String TAG = "AUTO_LAYOUT";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
