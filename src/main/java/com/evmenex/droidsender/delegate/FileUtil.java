package com.evmenex.droidsender.delegate;

import com.evmenex.droidsender.R;

/**
 * Placeholder icons of the file types, shown until a thumbnail is made.
 */
public class FileUtil {
    public static int filetype_image = R.drawable.ds_filetype_image;
    public static int filetype_video = R.drawable.ds_filetype_video;
}
