/*
 * Gathers UI helpers for the app: toasts posted to the main thread, px-to-dp rounding, bold
 * toolbar titles, activity launches, saving a bitmap to the public pictures folder and testing
 * whether an intent resolves. The static texts and mContext stay empty or null until
 * Constants.initHardCode fills them, so the toast overloads without a Context do nothing before
 * then. The static helpers are called directly; the rest go through the lazily created getInstance
 * object.
 */
package com.pelraren.gmsdkplugin.moduletool.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Helpers of the moduletool screens; the texts are set by Constants.initHardCode. */
public class AllUtils {
    private static AllUtils instance;
    /** The application, set by Constants.initHardCode. */
    public static Context mContext;

    public static String PLEASE_CLOSE_MIRROR = "";
    public static String SEND_FILE_FAIL = "";
    public static String TV_NEED_UPDATE = "";
    public static String WAIT_TV_PROGRESS = "";

    /**
     * The method is synchronized so that two threads can't both see null and each create an
     * instance.
     */
    public static synchronized AllUtils getInstance() {
        if (instance == null) {
            instance = new AllUtils();
        }
        return instance;
    }

    public static void showToast(String text) {
        showToast(mContext, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToastLong(String text) {
        showToast(mContext, text, Toast.LENGTH_LONG);
    }

    /**
     * Posting to a main-looper Handler lets any thread call this. The application context keeps
     * the pending toast from holding an Activity. A null context drops the text silently.
     */
    private static void showToast(Context context, String text, int duration) {
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, text, duration).show());
    }

    /**
     * Divides by density and adds 0.5 before the int cast, so the result is rounded. For example,
     * 301 px at density 2.0 is 150.5, plus 0.5 gives 151.0, which casts to 151.
     */
    public int pxToDp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setCollapsingLayoutTextViewBold(CollapsingToolbarLayout layout) {
        layout.setCollapsedTitleTypeface(Typeface.DEFAULT_BOLD);
        layout.setExpandedTitleTypeface(Typeface.DEFAULT_BOLD);
    }

    /** Starts cls with keys[i] = values[i] as String extras. */
    public void startActivityWithParams(Context context, Class<?> cls, String[] keys, String[] values) {
        Intent intent = new Intent(context, cls);
        // Keys and values are paired by index; values must be at least as long as keys, or the
        // loop throws.
        for (int i = 0; i < keys.length; i++) {
            intent.putExtra(keys[i], values[i]);
        }
        context.startActivity(intent);
    }

    /** Back to the app's remote-control screen (the host's entry page). */
    public void startDeviceCtrollerActivity(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "io.dcloud.PandoraEntry");
        // NEW_TASK lets a non-Activity context start it, and CLEAR_TOP drops any activities above
        // an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /** Saves bitmap as a JPEG in the pictures folder, tells the media scanner, returns its path. */
    public String saveImageToGallery(Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "screenshot_" + System.currentTimeMillis() + ".jpg");
        try {
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (IOException e) {
            // A write failure becomes an unchecked exception, so the caller gets either a path or
            // an exception, never null.
            throw new IllegalStateException("cannot save " + file, e);
        }
        // The scan makes the new JPEG appear to gallery apps; it uses mContext, so initHardCode
        // must have run first.
        MediaScannerConnection.scanFile(mContext, new String[]{file.getAbsolutePath()}, null, null);
        return file.getAbsolutePath();
    }

    /** True when no activity can handle intent. */
    public boolean checkStartActivityIsExist(Context context, Intent intent) {
        // The sense is inverted: true means nothing matched, and false means some activity can
        // take the intent.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null;
    }
}
