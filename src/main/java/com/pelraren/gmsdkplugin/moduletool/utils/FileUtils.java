package com.pelraren.gmsdkplugin.moduletool.utils;

import java.util.Locale;

/** File helpers of the moduletool screens. */
public class FileUtils {
    /** e.g. 0 B, 512 B, 1.5 KB, 2.3 MB, 1.1 GB */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
