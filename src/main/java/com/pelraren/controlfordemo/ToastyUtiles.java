/*
 * Builds a custom toast from a padded white-on-colour TextView and shows it. The work is posted to
 * the main looper, so callers on any thread can use it.
 */
package com.pelraren.controlfordemo;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 带类型的提示: 2 成功 (绿), 4 失败 (红), 其它为普通 (灰); 可在任意线程调用
 */
public class ToastyUtiles {
    public static void showToastWithType(final int type, final Context context, final String msg,
                                         final int duration, final boolean withIcon) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TextView text = new TextView(context);
                text.setPadding(32, 16, 32, 16);
                text.setTextColor(Color.WHITE);
                // Type 2 is green, type 4 is red and any other type is grey. With withIcon, a
                // check or a cross is prefixed only for types 2 and 4.
                text.setBackgroundColor(type == 2 ? 0xFF2E7D32 : type == 4 ? 0xFFC62828 : 0xFF616161);
                text.setText(withIcon ? (type == 2 ? "✔ " : type == 4 ? "✖ " : "") + msg : msg);
                Toast toast = new Toast(context.getApplicationContext());
                toast.setView(text);
                // Any duration other than LENGTH_LONG, including a millisecond count, becomes
                // LENGTH_SHORT.
                toast.setDuration(duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
