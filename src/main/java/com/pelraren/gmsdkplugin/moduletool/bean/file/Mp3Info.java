package com.pelraren.gmsdkplugin.moduletool.bean.file;

/** One song of the MediaStore; the phone's HttpServer serves it as "audio-item-" + id. */
public class Mp3Info {
    private final long id;
    private final String title;
    private final String artist;
    private final String url;
    public boolean isSelcted;
    public boolean allChooseTrue;
    public boolean allChooseFalse;

    /** @param url the file's path */
    public Mp3Info(long id, String title, String artist, String url) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getUrl() {
        return url;
    }
}
