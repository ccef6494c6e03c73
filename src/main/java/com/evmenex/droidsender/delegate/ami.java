package com.evmenex.droidsender.delegate;

import android.graphics.Bitmap;

/**
 * Audio tags of one file as MediaMeta caches them: duration, the AudioInfo texts and the cover.
 */
public class ami extends AudioInfo {
    public int duration;
    public Bitmap cover;

    public ami(int duration, String title, String album, String artist, Bitmap cover) {
        this.duration = duration;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.cover = cover;
    }
}
