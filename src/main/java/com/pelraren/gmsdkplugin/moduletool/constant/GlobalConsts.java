package com.pelraren.gmsdkplugin.moduletool.constant;

import com.pelraren.gmsdkplugin.moduletool.bean.file.ImageInfo;
import com.pelraren.gmsdkplugin.moduletool.bean.file.Mp3Info;
import com.pelraren.gmsdkplugin.moduletool.bean.file.VideoInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The phone's media as last scanned, and the keys under which HttpServer serves files. */
public class GlobalConsts {
    /**
     * Documents by category (0 ppt, 1 pdf, 2 doc, 3 xls, 4 txt, 5 apk); each entry has "filepath",
     * "id", "name" (String), "size" (Long), "package" (String, apk version) and, for apks, "icon".
     */
    public static List<List<Map<String, Object>>> files = new CopyOnWriteArrayList<>();
    /** Image folders (paths) and their images. */
    public static List<String> mImgKeyList = new CopyOnWriteArrayList<>();
    public static Map<String, List<ImageInfo>> mImgMap = new ConcurrentHashMap<>();
    /** Every video, and the videos by folder. */
    public static List<VideoInfo> videoList = new CopyOnWriteArrayList<>();
    public static List<String> mVideoKeyList = new CopyOnWriteArrayList<>();
    public static Map<String, List<VideoInfo>> mVideoMap = new ConcurrentHashMap<>();
    /** Every song (sorted in place by the music list). */
    public static List<Mp3Info> mp3Infos = new ArrayList<>();
    /** Keys ("image-item-<id>", "video-item-<id>") of files opened on the TV, to their paths. */
    public static Map<String, String> imageMapGroup = new ConcurrentHashMap<>();
    public static Map<String, String> videoMapGroup = new ConcurrentHashMap<>();
}
