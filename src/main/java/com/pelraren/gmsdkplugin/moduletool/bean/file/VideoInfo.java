/*
 * Holds one scanned video. The id, path and duration are fixed at construction, while the title
 * and the selection flags are public fields that list screens set directly.
 */
package com.pelraren.gmsdkplugin.moduletool.bean.file;

/** One video of the MediaStore; the phone's HttpServer serves it as "video-item-" + id. */
public class VideoInfo {
    private final long id;
    public String title;
    private final String filePath;
    private final long duration;
    /**
     * These flags carry no logic in this class; callers set and read them directly.
     */
    public boolean isSelcted;
    public boolean allChooseTrue;
    public boolean allChooseFalse;

    public VideoInfo(long id, String title, String filePath, long duration) {
        this.id = id;
        this.title = title;
        this.filePath = filePath;
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getDuration() {
        return duration;
    }
}
