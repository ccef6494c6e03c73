/*
 * Holds one document row: display texts, an optional icon, and the file's id, path and byte size.
 * isSelcted keeps the row's check state, which BaseChooseAdapter reads and flips on taps.
 */
package com.pelraren.gmsdkplugin.moduletool.bean.file;

import android.graphics.drawable.Drawable;

/** One document of GlobalConsts.files as the file list shows it. */
public class FileInfo {
    public String name;
    public String sizeText;
    public String timeText;
    public Drawable icon;
    /** Key under which HttpServer serves the file. */
    public String id;
    public String filepath;
    public long size;
    public String versionCode;
    public boolean isSelcted;
    public boolean allChooseTrue;
    public boolean allChooseFalse;

    public FileInfo(String name, String sizeText, String timeText, Drawable icon, String id, String filepath, long size, String versionCode) {
        this.name = name;
        this.sizeText = sizeText;
        this.timeText = timeText;
        this.icon = icon;
        this.id = id;
        this.filepath = filepath;
        this.size = size;
        this.versionCode = versionCode;
    }
}
