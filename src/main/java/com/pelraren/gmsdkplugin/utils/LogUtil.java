/*
 * Wraps android.util.Log so long messages are not cut off. Each level splits the message into
 * chunks of at most LOG_MAXLENGTH characters and logs each chunk under the tag with its chunk
 * index appended. The one-argument forms use the tag "LogUtil", and isPrintLog switches all output
 * off.
 */
package com.pelraren.gmsdkplugin.utils;

import android.util.Log;

public class LogUtil {
    /**
     * Chunk size in characters. With 2000, a 4500-character message logs as TAG0 for characters
     * 0–1999, TAG1 for 2000–3999 and TAG2 for the last 500.
     */
    private static int LOG_MAXLENGTH = 2000;
    public static boolean isPrintLog = true;

    public static void v(String TAG, String msg) {
        if (isPrintLog) {
            int strLength = msg.length();
            int start = 0;
            int end = LOG_MAXLENGTH;
            // At most 100 chunks are written, so text past 100 × LOG_MAXLENGTH characters (200,000
            // with the default) is not logged. A message of exactly 2000 characters fits in one
            // chunk, and an empty message logs one empty chunk under TAG0.
            for (int i = 0; i < 100; i++) {
                //剩下的文本还是大于规定长度
                if (strLength > end) {
                    Log.v(TAG + i, msg.substring(start, end));
                    start = end;
                    end = end + LOG_MAXLENGTH;
                } else {
                    // Even a short message gets an index, so its tag is TAG followed by 0.
                    Log.v(TAG + i, msg.substring(start, strLength));
                    break;
                }
            }
        }
    }

    public static void v(String msg) {
        v("LogUtil", msg);
    }

    public static void d(String TAG, String msg) {
        if (isPrintLog) {
            int strLength = msg.length();
            int start = 0;
            int end = LOG_MAXLENGTH;
            for (int i = 0; i < 100; i++) {
                //剩下的文本还是大于规定长度
                if (strLength > end) {
                    Log.d(TAG + i, msg.substring(start, end));
                    start = end;
                    end = end + LOG_MAXLENGTH;
                } else {
                    Log.d(TAG + i, msg.substring(start, strLength));
                    break;
                }
            }
        }
    }

    public static void d(String msg) {
        d("LogUtil", msg);
    }

    public static void i(String TAG, String msg) {
        if (isPrintLog) {
            int strLength = msg.length();
            int start = 0;
            int end = LOG_MAXLENGTH;
            for (int i = 0; i < 100; i++) {
                //剩下的文本还是大于规定长度
                if (strLength > end) {
                    Log.i(TAG + i, msg.substring(start, end));
                    start = end;
                    end = end + LOG_MAXLENGTH;
                } else {
                    Log.i(TAG + i, msg.substring(start, strLength));
                    break;
                }
            }
        }
    }

    public static void i(String msg) {
        i("LogUtil", msg);
    }

    public static void w(String TAG, String msg) {
        if (isPrintLog) {
            // w alone returns quietly for a null message.
            if (msg==null){
                return;
            }
            int strLength = msg.length();
            int start = 0;
            int end = LOG_MAXLENGTH;
            for (int i = 0; i < 100; i++) {
                //剩下的文本还是大于规定长度
                if (strLength > end) {
                    Log.w(TAG + i, msg.substring(start, end));
                    start = end;
                    end = end + LOG_MAXLENGTH;
                } else {
                    Log.w(TAG + i, msg.substring(start, strLength));
                    break;
                }
            }
        }
    }

    public static void w(String msg) {
        w("LogUtil", msg);
    }

    public static void e(String TAG, String msg) {
        if (isPrintLog) {
            int strLength = msg.length();
            int start = 0;
            int end = LOG_MAXLENGTH;
            for (int i = 0; i < 100; i++) {
                //剩下的文本还是大于规定长度
                if (strLength > end) {
                    Log.e(TAG + i, msg.substring(start, end));
                    start = end;
                    end = end + LOG_MAXLENGTH;
                } else {
                    Log.e(TAG + i, msg.substring(start, strLength));
                    break;
                }
            }
        }
    }

    public static void e(String msg) {
        e("LogUtil", msg);
    }
}
