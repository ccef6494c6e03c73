package com.pelraren.gmsdkplugin.moduletool.bean.file;

/** One image of the MediaStore; the phone's HttpServer serves it as "image-item-" + id. */
public class ImageInfo {
    private final long id;
    public String url;
    private String time;
    public boolean isSelcted;
    public boolean allChooseTrue;
    public boolean allChooseFalse;

    /** @param url the file's path; @param time "yyyy-MM-dd HH:mm:ss" */
    public ImageInfo(long id, String url, String time) {
        this.id = id;
        this.url = url;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
