package com.pelraren.gmsdkplugin.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {
    public static FileUtils mFileUtils;

    private FileUtils() {
    }

    /**
     * Created lazily on first call; the class lock guards creation.
     */
    public static FileUtils getInstance() {
        if (mFileUtils == null) {
            synchronized (FileUtils.class) {
                if (mFileUtils == null) {
                    mFileUtils = new FileUtils();

                }
            }
        }

        return mFileUtils;
    }

    /**
     * java删除一个文件的扩展名名
     */
    public String getFileNameNoEx(String filename) {
        // Cuts at the last dot: "a.tar.gz" gives "a.tar" and ".nomedia" gives "". A null, empty or
        // dot-less name is returned unchanged.
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * Needs both a "/" and a "." and returns the text between them: "/sdcard/a.mp4" gives "a".
     * "a.mp4" gives null, and so does a name without a dot in a folder with one ("/a.b/c").
     */
    public String getFileName(String filepath) {
        int lastSlash = filepath.lastIndexOf("/");
        int lastDot = filepath.lastIndexOf(".");
        if (lastSlash != -1 && lastDot > lastSlash) {
            return filepath.substring(lastSlash + 1, lastDot);
        }
        return null;
    }

    public String getHouZhui(String path) {
        // A name without a dot has no suffix (""). "x/b.mp4" gives "mp4".
        String pathHouZhui = path.lastIndexOf(".") > path.lastIndexOf("/") ? path.substring(path.lastIndexOf(".") + 1) : "";
        LogUtil.w("后缀", "   " + pathHouZhui);
        return pathHouZhui;
    }

    //删除幕布获取的图片
    public void deleteCurtainAlignmentPic(Context context) {
        // Deletes only plain files in the external cache dir whose names start with "capturepic_".
        // Does nothing when external cache is unavailable. Delete results and errors are ignored.
        try {
            File cacheDir = context.getExternalCacheDir();
            String fileName = "capturepic_";

            //删除上次截屏的图
            if (cacheDir != null) {
                File[] files = cacheDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file1 : files) {
                        if (!file1.isDirectory()) {
                            if (file1.getName().startsWith(fileName)) {
                                file1.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
