package com.evmenex.droidsender.delegate;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * Album art of a track from the MediaStore.
 */
public class MusicUtils {
    private static final Uri ARTWORK = Uri.parse("content://media/external/audio/albumart");

    /** The album's art, or null when there is none (allowDefault is not used: no default art). */
    public static Bitmap getArtwork(Context ctx, long songId, long albumId, boolean allowDefault) {
        if (ctx == null || albumId < 0) return null;
        try {
            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(ContentUris.withAppendedId(ARTWORK, albumId), "r");
            if (pfd == null) return null;
            Bitmap b = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
            pfd.close();
            return b;
        } catch (Exception e) {
            return null;
        }
    }
}
