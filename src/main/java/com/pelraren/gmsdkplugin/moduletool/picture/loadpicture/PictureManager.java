/*
 * Fetches an image over HTTP and decodes it into a Bitmap through one shared instance. The work
 * runs synchronously on the calling thread, so it blocks until the download ends or fails.
 */
package com.pelraren.gmsdkplugin.moduletool.picture.loadpicture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelraren.gmsdkplugin.moduletool.listener.OnSendObjectListener;
import com.pelraren.gmsdkplugin.utils.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads pictures by URL. */
public class PictureManager {
    private static final PictureManager INSTANCE = new PictureManager();

    public static PictureManager getInstance() {
        return INSTANCE;
    }

    /** Downloads url on the calling thread and hands the Bitmap (null when it fails) to listener. */
    public void loadBitmap(String url, Context context, OnSendObjectListener listener) {
        Bitmap bitmap = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are in milliseconds: 5 s to connect and 10 s per read, so a dead host
            // gives null instead of hanging.
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            LogUtil.e("PictureManager", "loadBitmap " + url + ": " + e);
        }
        // This is reached after success and after any caught failure; decodeStream also returns
        // null for data that is not an image.
        listener.getObject(bitmap);
    }
}
