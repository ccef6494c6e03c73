/*
 * Full-screen player for the mirrored live stream, built on GSYBaseVideoPlayer.
 */
package com.pelraren.gmsdkplugin.samescreen;

import android.content.Context;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

/**
 * 同屏的全屏直播播放器.
 */
public class SameScreenPlayVideoWithLayout extends GSYBaseVideoPlayer {

    public SameScreenPlayVideoWithLayout(Context context) {
        super(context);
    }

    /** 从头播放直播地址 (每次回到界面都重新拉流) */
    public void startPlayVideo(Context context) {
        // Each call goes through the base player's startPlayLogic.
        startPlayLogic();
    }
}
