/*
 * Caches per-path media extras (image thumbnails, video thumbnails and audio tag records of type
 * ami) in three TreeMaps keyed by lower-cased path, each guarded by its own static lock. The build
 * methods clear a map and refill it on a background thread from the MediaStore content provider.
 * The ViaObj methods fill entries one at a time on request: they first store a shared placeholder
 * so that only the first request for a path starts work, then a Runnable replaces the placeholder
 * and posts message 24579 to the Handler set for that media type. The plain getters only read the
 * maps. Audio tags for remote files are parsed from a temporary local copy whose path comes from
 * GeneratePathUri.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Pattern;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

// Media types: 3 = local storage, 1 = UPnP/DLNA server, 2 = SMB share
public class MediaMeta {
    /**
     * The three locks are static, so all MediaMeta instances share them, even though each instance
     * owns its maps; every read and write of a map in this class happens inside synchronized on
     * the matching lock.
     */
    public static final Object mapLockImage = new Object();
    public static final Object mapLockAudio = new Object();
    public static final Object mapLockVideo = new Object();
    /**
     * Filled on the first GeneratePathUri call from the native ge(). If that throws or gives null,
     * the list becomes empty, no extension can match, and GeneratePathUri then returns null for
     * every name.
     */
    public static ArrayList<String> audioTagFmt = null;

    /**
     * Keys are paths passed through toLowerCase, so every lookup here is case-insensitive. A value
     * may be the default placeholder stored by a ViaObj method while its worker is pending.
     */
    public TreeMap<String, Bitmap> imageThumbnails = new TreeMap<String, Bitmap>();
    public TreeMap<String, Bitmap> videoThumbnails = new TreeMap<String, Bitmap>();
    public TreeMap<String, ami> audioMetadatas = new TreeMap<String, ami>();

    /**
     * Placeholders created on first use. The workers compare map entries to them by identity (==),
     * so each must stay one shared object; a fresh copy would make a pending entry look already
     * filled.
     */
    private Bitmap defaultImageIcon = null;
    private Bitmap defaultVideoIcon = null;
    private ami defaultAudioMeta = null;

    /**
     * 32 KiB: the most bytes copied from an SMB file, and the size handed to the HTTP request, for
     * tag parsing.
     */
    final int MetaRetrieveSize = 32 * 1024;
    final int ThumbWidth = 96;
    final int ThumbHeight = 96;
    /**
     * A width/height ratio at or below this value (square or portrait) divides the height by
     * ThumbHeight to get the sample size; above it, the width is divided by ThumbWidth.
     */
    private float ThumbRatio = 1.0f;

    private int debugTagLib = 0;
    /**
     * Milliseconds that AudioMetadata_All waits for Global.jni2Loaded. The flag is checked every
     * 100 ms, so at most 100 checks are made.
     */
    private int TaglibLoadTimeout = 10 * 1000;
    /**
     * Set through the setCallback methods. Each may stay null, and the matching worker then
     * finishes without sending anything.
     */
    private Handler myHandlerStor = null;
    private Handler myHandlerUPnP = null;
    private Handler myHandlerSmb = null;

    public Context _context;

    public MediaMeta(Context con) {
        super();
        this._context = con;
        // gtu(null) returns "" at once, and the result is dropped.
        gtu(null);
    }

    public void setCallbackStor(Handler h) {
        myHandlerStor = h;
    }

    public void setCallbackUPnP(Handler h) {
        myHandlerUPnP = h;
    }

    public void setCallbackSmb(Handler h) {
        myHandlerSmb = h;
    }

    /**
     * Turns five entities into characters, with "&nbsp;" becoming a plain space; for example, "a
     * &lt;b&gt;" becomes "a <b>". x must not be null, since contains is called on it.
     */
    public static String ReplaceXmlChars(String x) {
        String chars[] = {
                "&lt;",
                "&quot;",
                "&gt;",
                "&amp;",
                "&nbsp;",
        };
        String tran[] = {
                "<",
                "\"",
                ">",
                "&",
                " ",
        };
        // Entities are replaced one at a time, each over the whole string, with "&amp;" replaced
        // after "&lt;", "&quot;" and "&gt;". So "&amp;lt;" becomes "&lt;", not "<": only one level
        // is decoded. Pattern.quote makes replaceAll match each entity literally.
        for (int i = 0; i < chars.length && i < tran.length; i++) {
            if (x.contains(chars[i])) {
                x = x.replaceAll(Pattern.quote(chars[i]), tran[i]);
            }
        }
        return x;
    }

    /**
     * Decodes the bytes as GBK text, then decodes entities through ReplaceXmlChars. A null array,
     * or a runtime without the GBK charset, gives "".
     */
    public static String gtu(byte s[]) {
        if (s == null) {
            return "";
        }
        try {
            return ReplaceXmlChars(new String(s, "GBK"));
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }


    //****************************** Public Media Interfaces ********************************

    public static String GeneratePathUri(String name, String ext) {
        // Builds a path directly under Global.SYSPATH for a name with a supported audio extension,
        // or returns null. The extension is taken from name when it matches audioTagFmt (ignoring
        // case); otherwise it is taken from ext and appended with a leading dot.
        String file = name;
        String bScript = Global.SYSPATH;
        boolean known = false;
        if (file == null) {
            return null;
        }
        if (audioTagFmt == null) {
            try {
                audioTagFmt = MediaMeta.ge();
            } catch (Throwable t) {
            }
            if (audioTagFmt == null) {
                audioTagFmt = new ArrayList<String>();
            }
        }
        String fext = "";
        int dot = file.lastIndexOf('.');
        // dot > 0 skips a name whose only dot is its first character, and dot < length-1 skips a
        // trailing dot, so ".mp3" and "song." yield no extension.
        if (dot > 0 && dot < file.length() - 1) {
            fext = file.substring(dot + 1);
            for (int i = 0; i < audioTagFmt.size(); i++) {
                if (fext.compareToIgnoreCase(audioTagFmt.get(i)) == 0) {
                    known = true;
                    break;
                }
            }
        }
        if (known) {
            // The name already ends with a supported extension
            fext = "";
        }
        if (!known && ext != null) {
            dot = ext.lastIndexOf('.');
            if (dot > 0 && dot < ext.length() - 1) {
                fext = ext.substring(dot + 1);
                for (int i = 0; i < audioTagFmt.size(); i++) {
                    if (fext.compareToIgnoreCase(audioTagFmt.get(i)) == 0) {
                        fext = "." + fext;
                        known = true;
                        break;
                    }
                }
            }
        }
        if (!known) {
            return null;
        }

        // "%" goes first, so the escapes made for the other characters are not escaped again.
        String chars[] = {"%", " ", "!", "*", "'", "\\", "\"",
                "(", ")", ";", ":", "@", "&", "=", "+", "$", ",", "/", "?", "#", "[", "]"};
        String tran[] = {"%25", "%20", "%21", "%2A", "%27", "%5C", "%22",
                "%28", "%29", "%3B", "%3A", "%40", "%26", "%3D", "%2B", "%24", "%2C", "%2F", "%3F",
                "%23", "%5B", "%5D"};

        for (int i = 0; i < chars.length && i < tran.length; i++) {
            if (file.contains(chars[i])) {
                file = file.replaceAll(Pattern.quote(chars[i]), tran[i]);
            }
        }
        // Example: name "/sdcard/a b.mp3", with "mp3" in audioTagFmt, gives SYSPATH +
        // "/%2Fsdcard%2Fa%20b.mp3". Escaping "/" keeps the whole source path as a single file name
        // directly under SYSPATH.
        bScript = bScript + "/" + file + fext;

        return bScript;
    }

    /**
     * Clears the audio map at once, then refills it on a new thread from every row of the external
     * MediaStore audio table, so readers see a partial map in the meantime. Rows overwrite any
     * placeholder or worker result stored for the same path. Nothing happens when no Context is
     * set.
     */
    public void buildAudioMetainfos() {
        if (this._context == null) return;
        synchronized (MediaMeta.mapLockAudio) {
            audioMetadatas.clear();
        }
        new Thread() {
            public void run() {
                int audio_index;
                int duration_col;
                int id_col;
                int path_col;
                int album_col;
                int album_id_col;
                int title_col;
                int artist_col;
                Cursor cur = null;
                Bitmap bip;

                try {
                    // A null projection returns every column, and rows come in the provider's
                    // default audio sort order.
                    cur = _context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            null,
                            null,
                            null,
                            MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
                    if (cur == null) {
                        return;
                    }

                    // Each row has its own try, so a row lacking _ID or DATA, or failing in any
                    // other way, is skipped without ending the scan. Each optional column also has
                    // its own try, so a missing column leaves only that value at its default (0,
                    // null or -1).
                    while (cur.moveToNext()) {
                        try {
                            id_col = cur.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                            audio_index = cur.getInt(id_col);
                            path_col = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                            String strPath = cur.getString(path_col);
                            String strName = null;
                            String strAlbum = null;
                            String strArtist = null;
                            int album_id = -1;

                            int duration = 0;
                            bip = null;
                            try {
                                duration_col = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                                duration = cur.getInt(duration_col);
                            } catch (Throwable t) {
                            }
                            try {
                                title_col = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                                strName = cur.getString(title_col);
                            } catch (Throwable t) {
                            }
                            try {
                                album_col = cur.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM);
                                strAlbum = cur.getString(album_col);
                            } catch (Throwable t) {
                            }
                            try {
                                artist_col = cur.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
                                strArtist = cur.getString(artist_col);
                            } catch (Throwable t) {
                            }
                            try {
                                album_id_col = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                                album_id = cur.getInt(album_id_col);
                            } catch (Throwable t) {
                            }
                            try {
                                // Artwork is shrunk to 4/5 on both sides per step until its area
                                // is at most 96*96 = 9216 pixels, which keeps the aspect. Example:
                                // 500x500 goes 400, 320, 256, 204, 163, 130, 104, 83 and ends at
                                // 83x83 (6889 pixels). The source is recycled only when a
                                // different bitmap came back, so the kept one is never recycled.
                                bip = MusicUtils.getArtwork(_context, audio_index, album_id, false);
                                if (bip != null) {
                                    int w = bip.getWidth();
                                    int h = bip.getHeight();
                                    int s = 96 * 96;
                                    while (w * h > s) {
                                        w = (w * 4) / 5;
                                        h = (h * 4) / 5;
                                    }
                                    Bitmap bx = Bitmap.createScaledBitmap(bip, w, h, true);
                                    if (bx != bip) {
                                        bip.recycle();
                                        bip = bx;
                                    }
                                }
                            } catch (Throwable t) {
                            }

                            // A row is stored only when at least one field was found. A null DATA
                            // value makes strPath.toLowerCase() throw, and the per-row catch turns
                            // that into a skip.
                            if (duration > 0 ||
                                    strName != null ||
                                    strAlbum != null ||
                                    strArtist != null ||
                                    bip != null
                                    ) {
                                synchronized (MediaMeta.mapLockAudio) {
                                    audioMetadatas.put(strPath.toLowerCase(),
                                            new ami(duration, strName, strAlbum, strArtist, bip));
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        }.start();
    }

    /**
     * Works like buildAudioMetainfos, but for images. It clears the image map, then on a new
     * thread asks MediaStore for the micro thumbnail of each image row and stores each non-null
     * result under the lower-cased DATA path.
     */
    public void buildImageThumbnails() {
        if (this._context == null) return;
        synchronized (MediaMeta.mapLockImage) {
            imageThumbnails.clear();
        }
        new Thread() {
            public void run() {
                int img_index = 0;
                int id_column = 0;
                int data_column = 0;
                Cursor thumbCursor = null;

                String[] thumbColumns = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA};
                try {
                    BitmapFactory.Options bf = new BitmapFactory.Options();
                    // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving the
                    // memory of every cached thumbnail.
                    bf.inPreferredConfig = Bitmap.Config.RGB_565;

                    thumbCursor = _context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            thumbColumns, // Which columns to return
                            null, // Return all images
                            null,
                            null); // Use the default sort order
                    if (thumbCursor != null)
                        while (thumbCursor.moveToNext()) {
                            try {
                                id_column = thumbCursor
                                        .getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                                img_index = thumbCursor.getInt(id_column);
                                data_column = thumbCursor
                                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                String str = thumbCursor
                                        .getString(data_column);


                                Bitmap bp = MediaStore.Images.Thumbnails
                                        .getThumbnail(_context.getContentResolver(),
                                                img_index,
                                                MediaStore.Images.Thumbnails.MICRO_KIND,
                                                bf);

                                if (bp != null) {
                                    synchronized (MediaMeta.mapLockImage) {
                                        imageThumbnails.put(str.toLowerCase(), bp);
                                    }
                                }

                            } catch (Exception e) {
                            }
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (thumbCursor != null) {
                        thumbCursor.close();
                    }
                }
            }
        }.start();
    }

    /**
     * Same flow as buildImageThumbnails, over the external video table, using
     * MediaStore.Video.Thumbnails for the micro thumbnail.
     */
    public void buildVideoThumbnails() {
        if (this._context == null) return;
        synchronized (MediaMeta.mapLockVideo) {
            videoThumbnails.clear();
        }
        new Thread() {
            public void run() {
                int img_index = 0;
                int id_column = 0;
                int data_column = 0;
                Cursor thumbCursor = null;

                String[] thumbColumns = {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA};
                try {
                    BitmapFactory.Options bf = new BitmapFactory.Options();
                    bf.inPreferredConfig = Bitmap.Config.RGB_565;


                    thumbCursor = _context.getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            thumbColumns, // Which columns to return
                            null, // Return all videos
                            null,
                            null); // Use the default sort order
                    if (thumbCursor != null)
                        while (thumbCursor.moveToNext()) {
                            try {
                                id_column = thumbCursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                                img_index = thumbCursor.getInt(id_column);
                                data_column = thumbCursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                                String str = thumbCursor
                                        .getString(data_column);


                                Bitmap bp = MediaStore.Video.Thumbnails
                                        .getThumbnail(_context.getContentResolver(),
                                                img_index,
                                                MediaStore.Images.Thumbnails.MICRO_KIND,
                                                bf);

                                if (bp != null) {
                                    synchronized (MediaMeta.mapLockVideo) {
                                        videoThumbnails.put(str.toLowerCase(), bp);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (thumbCursor != null) {
                        thumbCursor.close();
                    }
                }
            }
        }.start();
        return;
    }

    /**
     * Returns null when there is no entry, or when the entry has no cover, as with the audio
     * placeholder. strFile must not be null.
     */
    public Bitmap getAudioCoverBitmap(String strFile) {
        ami audio;
        synchronized (MediaMeta.mapLockAudio) {
            audio = audioMetadatas.get(strFile.toLowerCase());
        }
        if (audio == null || audio.cover == null) {
            return null;
        }
        return audio.cover;
    }

    /**
     * Returns the first non-empty of title, album and artist. It returns null when there is no
     * entry, and "" when all three are empty, which is what the placeholder gives.
     */
    public String getAudioMetadata(String strFile) {
        ami audio;
        synchronized (MediaMeta.mapLockAudio) {
            audio = audioMetadatas.get(strFile.toLowerCase());
        }
        if (audio == null) {
            return null;
        }
        if (audio.title != null && audio.title.length() > 0) {
            return audio.title;
        }
        if (audio.album != null && audio.album.length() > 0) {
            return audio.album;
        }
        if (audio.artist != null && audio.artist.length() > 0) {
            return audio.artist;
        }
        return "";
    }

    /**
     * Returns the stored record as is, which may be the shared placeholder while a worker is
     * pending.
     */
    public ami getAudioMetadata2(String strFile) {
        ami audio;
        synchronized (MediaMeta.mapLockAudio) {
            audio = audioMetadatas.get(strFile.toLowerCase());
        }
        return audio;
    }


    /**
     * May return the default image icon while a worker for that path is pending, or null when the
     * path was never loaded or requested.
     */
    public Bitmap getImageThumbnail(String strFile) {
        Bitmap bp;
        synchronized (MediaMeta.mapLockImage) {
            bp = imageThumbnails.get(strFile.toLowerCase());
        }
        return bp;
    }


    public Bitmap getVideoThumbnail(String strFile) {
        Bitmap bp;
        synchronized (MediaMeta.mapLockVideo) {
            bp = videoThumbnails.get(strFile.toLowerCase());
        }
        return bp;
    }

    /**
     * The first call for a path stores the placeholder, starts an AudioMetadata_All worker for
     * media types 3, 1 and 2, and returns "" at once. Later calls go through getAudioMetadata, so
     * once the worker has posted its message, asking again gives the parsed text.
     */
    public String getAudioMetadataViaObj(Global.DirentObj fobj) {
        String meta = null;
        if (defaultAudioMeta == null) {
            defaultAudioMeta = new ami(0, "", "", "", null);
        }

        boolean notify = false;
        synchronized (MediaMeta.mapLockAudio) {
            // The check and the put share one lock, so among threads asking for the same path only
            // one sees notify true and starts a worker.
            if (audioMetadatas.get(fobj.pathname.toLowerCase()) == null) {
                audioMetadatas.put(fobj.pathname.toLowerCase(), defaultAudioMeta);
                notify = true;
            }
        }

        if (notify) {
            if (fobj.type == 3 || fobj.type == 1 || fobj.type == 2) {
                Thread th;
                // A UPnP item (type 1) passes the content URI from DelegateUPnP, and an SMB item
                // (type 2) passes the current SMB host's cwd; the argument that does not apply is
                // null.
                th = new Thread(
                        new AudioMetadata_All(fobj.type,
                                fobj.type == 1 ? DelegateUPnP.GetContentUriOfDMS(fobj.instance) : null,
                                fobj.type == 2 ? DelegateSmb.currentHost.cwd : null,
                                fobj.filename,
                                fobj.pathname));
                th.start();
            }
            meta = "";
        } else {
            meta = getAudioMetadata(fobj.pathname);
        }
        return meta;
    }

    /**
     * For local files (type 3) the thumbnail is decoded synchronously on the calling thread. For
     * UPnP or SMB items, when Global._NETIMAGETHUMB is set, an ImageThumbnail_All is started and
     * the default icon is returned. Every later call returns whatever the map holds.
     */
    public Bitmap getImageThumbnailViaObj(Global.DirentObj fobj) {
        if (defaultImageIcon == null) {
            defaultImageIcon = BitmapFactory.decodeResource(_context.getResources(),
                    FileUtil.filetype_image);
        }
        Bitmap thumb = defaultImageIcon;
        boolean notify = false;

        synchronized (MediaMeta.mapLockImage) {
            if (imageThumbnails.get(fobj.pathname.toLowerCase()) == null) {
                imageThumbnails.put(fobj.pathname.toLowerCase(), defaultImageIcon);
                notify = true;
            }
        }

        if (notify) {
            if (fobj.type == 3) {
                try {
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
                    bfo.inJustDecodeBounds = true;
                    bfo.outHeight = -1;
                    bfo.outWidth = -1;

                    // This first pass uses inJustDecodeBounds, which only fills outWidth and
                    // outHeight and allocates no pixels. The -1 presets make an unreadable file
                    // show a non-positive size, which leads to the null return below.
                    BitmapFactory.decodeFile(fobj.pathname, bfo);
                    int realWidth = bfo.outWidth, realHeight = bfo.outHeight;
                    bfo.inJustDecodeBounds = false;
                    bfo.inSampleSize = 1;
                    bfo.inPreferredConfig = Bitmap.Config.RGB_565;
                    int targetWidth = ThumbWidth;
                    int targetHeight = ThumbHeight;
                    if (realWidth > 0 && realHeight > 0) {
                        int idx = 1;
                        // Example: a 1000x600 picture has ratio 1.67, above ThumbRatio, so idx =
                        // 1000/96 = 10. A 600x1000 picture takes 1000/96 = 10 from its height. A
                        // 150x150 picture gives idx 1, so inSampleSize stays 1 and the picture
                        // decodes at full size.
                        if ((((float) realWidth) / realHeight) <= ThumbRatio) {
                            idx = realHeight / targetHeight;
                        } else {
                            idx = realWidth / targetWidth;
                        }
                        if (idx > 1) {
                            bfo.inSampleSize = idx;
                        }
                        // An OutOfMemoryError or exception thrown here is swallowed, and the
                        // default icon is returned.
                        Bitmap btp = BitmapFactory.decodeFile(fobj.pathname, bfo);
                        thumb = btp;
                        synchronized (MediaMeta.mapLockImage) {
                            // If the placeholder was replaced meanwhile, that entry is returned
                            // instead. If decoding gave null, the placeholder stays in the map but
                            // this call returns null.
                            if (imageThumbnails.get(fobj.pathname.toLowerCase()) == defaultImageIcon) {
                                if (btp != null) {
                                    imageThumbnails.put(fobj.pathname.toLowerCase(), btp);
                                }
                            } else {
                                thumb = imageThumbnails.get(fobj.pathname.toLowerCase());
                            }
                        }
                    } else {
                        // Returns null and leaves the placeholder in place, so later calls get the
                        // default icon and no new decode starts.
                        return null;
                    }
                } catch (OutOfMemoryError f) {
                } catch (Exception e) {
                }
            } else if ((fobj.type == 1 || fobj.type == 2) && Global._NETIMAGETHUMB) {
                Thread th;
                th = new Thread(
                        new ImageThumbnail_All(fobj.type,
                                fobj.type == 1 ? DelegateUPnP.GetContentUriOfDMS(fobj.instance) : null,
                                fobj.thumburi,
                                fobj.type == 2 ? DelegateSmb.currentHost.cwd : null,
                                fobj.filename,
                                fobj.pathname));

                th.start();
            }
        } else {
            synchronized (MediaMeta.mapLockImage) {
                thumb = imageThumbnails.get(fobj.pathname.toLowerCase());
            }
        }
        return thumb;
    }

    /**
     * Like getImageThumbnailViaObj, but frames are always extracted on a worker thread. Workers
     * are started for local files and, when Global._NETIMAGETHUMB is set, for UPnP items. SMB
     * items (type 2) start no worker and keep the default icon.
     */
    public Bitmap getVideoThumbnailViaObj(Global.DirentObj fobj) {
        if (defaultVideoIcon == null) {
            defaultVideoIcon = BitmapFactory.decodeResource(_context.getResources(),
                    FileUtil.filetype_video);
        }
        Bitmap thumb = defaultVideoIcon;

        boolean notify = false;
        synchronized (MediaMeta.mapLockVideo) {
            if (videoThumbnails.get(fobj.pathname.toLowerCase()) == null) {
                videoThumbnails.put(fobj.pathname.toLowerCase(), defaultVideoIcon);
                notify = true;
            }
        }
        // A first request starts work only on API level 10 (GINGERBREAD_MR1) or later. On older
        // levels, and on every later request, the map is read instead, and on a first call that
        // returns the placeholder just stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 ? notify : false) {
            if (fobj.type == 3 ||
                    (fobj.type == 1 && Global._NETIMAGETHUMB)) {
                Thread th;
                th = new Thread(
                        new VideoThumbnail_All(fobj.type,
                                fobj.type == 1 ? DelegateUPnP.GetContentUriOfDMS(fobj.instance) : null,
                                fobj.type == 2 ? DelegateSmb.currentHost.cwd : null,
                                fobj.filename,
                                fobj.pathname));
                th.start();
            }
        } else {
            synchronized (MediaMeta.mapLockVideo) {
                thumb = videoThumbnails.get(fobj.pathname.toLowerCase());
            }
        }

        return thumb;
    }

    public static native ArrayList<String> ge();

    private native Object pat(String fname, int debug);

    /**
     * Grabs one frame for the path, stores it only if the map still holds the video placeholder,
     * and then notifies the handler for its media type.
     */
    private class VideoThumbnail_All implements Runnable {
        private int mediaType;
        private String uri;
        private String fpath;
        private String fname;
        private String pathname;

        public VideoThumbnail_All(int mediaType, String uri, String fpath, String fname, String pathname) {
            this.mediaType = mediaType;
            this.uri = uri;
            this.fpath = fpath;
            this.fname = fname;
            this.pathname = pathname;
        }

        @Override
        public void run() {
            Bitmap thumb = null;
            InputStream ins = null;
            MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
            try {
                if (mediaType == 3) {
                    if (pathname != null) {
                        mediaRetriever.setDataSource(pathname);
                        // getFrameAtTime takes microseconds, so the duration in milliseconds is
                        // multiplied by 1000, and the factor 31/160 picks a point about 19% into
                        // the video. Example: a 160000 ms video gives 31,000,000 µs, which asks
                        // for the sync frame closest to 31 s. A missing duration makes parseLong
                        // throw, which leaves thumb null.
                        thumb = mediaRetriever.getFrameAtTime(
                                (Long.parseLong(
                                        mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                                        * 1000 * 31 / 160),
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    }

                } else if (mediaType == 1) {
                    if (uri != null) {
                        mediaRetriever.setDataSource(uri);
                        thumb = mediaRetriever.getFrameAtTime(
                                (Long.parseLong(mediaRetriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                                        * 1000 * 31 / 160),
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    }
                } else if (mediaType == 2) {
                    SmbFile smbf = new SmbFile(fpath, fname);
                    if (smbf.exists() && !smbf.isDirectory()) {
                        smbf.setReadTimeout(7000);
                        ins = new SmbFileInputStream(smbf);
                        ins.close();
                        ins = null;
                    }
                }
            } catch (IllegalArgumentException ex) {
            } catch (RuntimeException ex) {
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            } catch (Throwable t) {
            } finally {
                try {
                    if (ins != null) {
                        ins.close();
                    }
                } catch (IOException e) {
                }
                try {
                    // The retriever is released on every path, whether or not extraction
                    // succeeded, and a failure during release is ignored.
                    mediaRetriever.release();
                } catch (Throwable t) {
                }
            }
            // The check is by identity against defaultVideoIcon. If the placeholder is still
            // there, a non-null frame replaces it; if another entry already filled the path, the
            // handler is still told. A null frame leaves the placeholder in place and sends no
            // message, and later ViaObj calls start no new worker for that path.
            boolean notify = false;
            synchronized (MediaMeta.mapLockVideo) {
                if (videoThumbnails.get(pathname.toLowerCase()) == defaultVideoIcon) {
                    if (thumb != null) {
                        videoThumbnails.put(pathname.toLowerCase(), thumb);
                        notify = true;
                    }
                } else {
                    notify = true;
                }
            }
            if (notify) {
                if (mediaType == 3 && myHandlerStor != null) {
                    myHandlerStor.sendEmptyMessage(24579);
                } else if (mediaType == 1 && myHandlerUPnP != null) {
                    myHandlerUPnP.sendEmptyMessage(24579);
                } else if (mediaType == 2 && myHandlerSmb != null) {
                    myHandlerSmb.sendEmptyMessage(24579);
                }
            }
        }
    }


    /**
     * Parses tags for one path through the native pat, and stores the resulting ami in place of
     * the audio placeholder. Remote sources are first copied, at most MetaRetrieveSize bytes, to
     * the temporary file named by GeneratePathUri.
     */
    private class AudioMetadata_All implements Runnable {
        private int mediaType;
        private String uri;
        private String fpath;
        private String fname;
        private String pathname;

        public AudioMetadata_All(int mediaType, String uri, String fpath, String fname, String pathname) {
            this.mediaType = mediaType;
            this.uri = uri;
            this.fpath = fpath;
            this.fname = fname;
            this.pathname = pathname;
        }

        @Override
        public void run() {
            int sleeptime = TaglibLoadTimeout;
            while (sleeptime > 0 && !Global.jni2Loaded) {
                Global.do_sleep(100);
                sleeptime -= 100;
            }
            // If the native library has not loaded by the end of the wait, the worker ends with no
            // message and the placeholder stays.
            if (!Global.jni2Loaded) return;

            InputStream ins = null;
            File file = null;
            ami aif = null;
            // This runs for every media type. For local files uri is null, so only the extension
            // of pathname decides, and a null result ends the worker before any parsing.
            String path = GeneratePathUri(pathname, uri);
            if (path == null || path.length() == 0) return;
            try {
                if (mediaType == 3) {
                    file = new File(pathname);
                    if (file.exists()) {
                        aif = (ami) pat(pathname, debugTagLib);
                    }
                    // The local file itself must not be deleted below
                    file = null;
                } else if (mediaType == 1) {
                    // The request is given the content URI, MetaRetrieveSize and the temporary
                    // path. Afterwards, whatever file exists at path is parsed, then deleted in
                    // finally.
                    Global.doHttpRequest(null,
                            "GET",
                            "",
                            uri,
                            "",
                            null,
                            null,
                            "",
                            0,
                            MetaRetrieveSize,
                            1,
                            path);
                    file = new File(path);
                    if (file.exists()) {
                        aif = (ami) pat(path, debugTagLib);
                    }
                } else if (mediaType == 2) {
                    SmbFile smbf = new SmbFile(fpath, fname);
                    if (smbf.exists() && !smbf.isDirectory()) {
                        smbf.setReadTimeout(7000);
                        ins = new SmbFileInputStream(smbf);
                        if (ins != null) {
                            byte[] buffer = new byte[MetaRetrieveSize];
                            // This is a single read call, so the copy holds at most 32 KiB and can
                            // hold less when the stream returns fewer bytes at once. A value of rd
                            // at or below zero skips parsing.
                            int rd = ins.read(buffer);
                            if (rd > 0) {
                                file = new File(path);
                                if (!file.exists()) {
                                    file.createNewFile();
                                }

                                if (file.exists()) {
                                    FileOutputStream fos = new FileOutputStream(file);
                                    if (fos != null) {
                                        try {
                                            fos.write(buffer, 0, rd);
                                            fos.flush();
                                        } finally {
                                            fos.close();
                                        }
                                        aif = (ami) pat(path, debugTagLib);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            } finally {
                try {
                    // For UPnP and SMB this removes the temporary copy whether or not parsing
                    // worked, before the map is touched.
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    if (ins != null) {
                        ins.close();
                    }
                } catch (IOException e) {
                }
            }
            boolean notify = false;
            synchronized (MediaMeta.mapLockAudio) {
                // Same rule as the video worker: only a placeholder still in place is replaced,
                // and a null result keeps it and sends no message.
                if (audioMetadatas.get(pathname.toLowerCase()) == defaultAudioMeta) {
                    if (aif != null) {
                        audioMetadatas.put(pathname.toLowerCase(), aif);
                        notify = true;
                    }
                } else {
                    notify = true;
                }
            }
            if (notify) {
                if (mediaType == 3 && myHandlerStor != null) {
                    myHandlerStor.sendEmptyMessage(24579);
                } else if (mediaType == 1 && myHandlerUPnP != null) {
                    myHandlerUPnP.sendEmptyMessage(24579);
                } else if (mediaType == 2 && myHandlerSmb != null) {
                    myHandlerSmb.sendEmptyMessage(24579);
                }
            }
        }
    }


    /**
     * Fetches a network image in two passes, first for its size and then decoded with
     * inSampleSize. UPnP items are read over URLConnection and SMB items over jcifs. The result
     * replaces the image placeholder.
     */
    private class ImageThumbnail_All implements Runnable {
        private int mediaType;
        private String uri;
        private String thumburi;
        private String fpath;
        private String fname;
        private String pathname;

        public ImageThumbnail_All(int mediaType, String uri, String thumburi, String fpath, String fname, String pathname) {
            this.mediaType = mediaType;
            this.uri = uri;
            this.thumburi = thumburi;
            this.fpath = fpath;
            this.fname = fname;
            this.pathname = pathname;
        }

        @Override
        public void run() {
            Bitmap thumb = null;
            InputStream ins = null;
            try {
                if (mediaType == 1) {
                    // A non-empty thumbnail URI from the server is used instead of the content
                    // URI.
                    if (thumburi != null && thumburi.length() > 0) {
                        uri = thumburi;
                    }
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
                    bfo.inJustDecodeBounds = true;
                    bfo.outHeight = -1;
                    bfo.outWidth = -1;
                    URL imgurl = new URL(uri);
                    URLConnection con = imgurl.openConnection();
                    // Connecting and reading each time out after 7 s. A timeout throws an
                    // IOException, which ends the worker with no map change and no message.
                    con.setConnectTimeout(7000);
                    con.setReadTimeout(7000);
                    if (con == null) return;
                    ins = con.getInputStream();
                    if (ins == null) {
                        return;
                    }
                    BitmapFactory.decodeStream(ins, null, bfo);
                    int realWidth = bfo.outWidth;
                    int realHeight = bfo.outHeight;
                    bfo.inJustDecodeBounds = false;
                    bfo.inSampleSize = 1;
                    bfo.inPreferredConfig = Bitmap.Config.RGB_565;
                    int targetWidth = ThumbWidth;
                    int targetHeight = ThumbHeight;
                    if (realWidth > 0 && realHeight > 0) {
                        int idx = 1;
                        if ((((float) realWidth) / realHeight) <= ThumbRatio) {
                            idx = realHeight / targetHeight;
                        } else {
                            idx = realWidth / targetWidth;
                        }
                        if (idx > 1) {
                            bfo.inSampleSize = idx;
                        }
                        // The bounds pass has consumed the stream, so a second connection is
                        // opened to decode the pixels. The sample size is chosen as in
                        // getImageThumbnailViaObj.
                        ins.close();
                        ins = null;
                        con = imgurl.openConnection();
                        con.setConnectTimeout(7000);
                        con.setReadTimeout(7000);
                        if (con == null) return;
                        ins = con.getInputStream();
                        if (ins == null) return;
                        thumb = BitmapFactory.decodeStream(ins, null, bfo);
                    } else {
                        return;
                    }
                } else if (mediaType == 2) {
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
                    bfo.inJustDecodeBounds = true;
                    bfo.outHeight = -1;
                    bfo.outWidth = -1;
                    SmbFile smbf = new SmbFile(fpath, fname);
                    if (smbf.exists() && !smbf.isDirectory()) {
                        smbf.setReadTimeout(7000);
                        ins = new SmbFileInputStream(smbf);
                        if (ins != null) {
                            BitmapFactory.decodeStream(ins, null, bfo);
                            int realWidth = bfo.outWidth;
                            int realHeight = bfo.outHeight;
                            bfo.inJustDecodeBounds = false;
                            bfo.inSampleSize = 1;
                            bfo.inPreferredConfig = Bitmap.Config.RGB_565;
                            int targetWidth = ThumbWidth;
                            int targetHeight = ThumbHeight;
                            if (realWidth > 0 && realHeight > 0) {
                                int idx = 1;
                                if ((((float) realWidth) / realHeight) <= ThumbRatio) {
                                    idx = realHeight / targetHeight;
                                } else {
                                    idx = realWidth / targetWidth;
                                }
                                if (idx > 1) {
                                    bfo.inSampleSize = idx;
                                }
                                ins.close();
                                ins = null;
                                // Same two-pass pattern as the UPnP branch, using a fresh
                                // SmbFileInputStream over the same SmbFile.
                                ins = new SmbFileInputStream(smbf);
                                thumb = BitmapFactory.decodeStream(ins, null, bfo);
                            } else {
                                return;
                            }
                        }
                    }
                }
            } catch (OutOfMemoryError f) {
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            } finally {
                // The early returns inside the try also pass through this block, so any open
                // stream is closed; those returns skip the map update and the message.
                try {
                    if (ins != null) {
                        ins.close();
                    }
                } catch (IOException e) {
                }
            }
            boolean notify = false;
            synchronized (MediaMeta.mapLockImage) {
                if (imageThumbnails.get(pathname.toLowerCase()) == defaultImageIcon) {
                    if (thumb != null) {
                        imageThumbnails.put(pathname.toLowerCase(), thumb);
                        notify = true;
                    }
                } else {
                    notify = true;
                }
            }
            if (notify) {
                // Image workers are started only for types 1 and 2, so no branch sends to the
                // storage handler.
                if (mediaType == 1 && myHandlerUPnP != null) {
                    myHandlerUPnP.sendEmptyMessage(24579);
                } else if (mediaType == 2 && myHandlerSmb != null) {
                    myHandlerSmb.sendEmptyMessage(24579);
                }
            }
        }
    }
}
