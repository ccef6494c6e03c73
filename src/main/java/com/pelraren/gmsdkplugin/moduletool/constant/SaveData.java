package com.pelraren.gmsdkplugin.moduletool.constant;

import com.pelraren.gmsdkplugin.moduletool.bean.file.VideoInfo;

import java.util.ArrayList;
import java.util.List;

/** State shared between screens while the app runs. */
public class SaveData {
    private static final SaveData INSTANCE = new SaveData();

    /** The mirroring password the TV reported. */
    public int mirrorPassword;
    /** MAC of the TV last connected. */
    public String deviceMac;
    /** Where a third-party video play started (sent with VcontrolCmd.ThirdPlay). */
    public String mSoucePage = "";
    public String mSouceInsight = "";
    public String mSourceInsightLocation = "";
    /** The local videos as the video list shows them (VideoLocalActivity indexes into it). */
    public List<VideoInfo> myVideoInfo = new ArrayList<>();

    public static SaveData getInstance() {
        return INSTANCE;
    }
}
