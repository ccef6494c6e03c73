package com.evmenex.droidsender.delegate;

/**
 * Title, album and artist of an audio file, as the DIDL of a played track carries them.
 */
public class AudioInfo {
    public String title;
    public String album;
    public String artist;
}
