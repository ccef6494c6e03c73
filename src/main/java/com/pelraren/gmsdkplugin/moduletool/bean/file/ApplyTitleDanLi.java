package com.pelraren.gmsdkplugin.moduletool.bean.file;

import java.util.ArrayList;
import java.util.List;

/** The music queue last sent to the TV and where it started. */
public class ApplyTitleDanLi {
    private static final ApplyTitleDanLi INSTANCE = new ApplyTitleDanLi();
    public List<Mp3Info> mp3s = new ArrayList<>();
    public List<Mp3Info> guangList = new ArrayList<>();
    public int musicPostion;

    public static ApplyTitleDanLi getInstance() {
        return INSTANCE;
    }
}
