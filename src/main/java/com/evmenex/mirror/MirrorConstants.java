package com.evmenex.mirror;

/**
 * Mirroring settings shared by the proxies.
 */
public class MirrorConstants {
    /**
     * 镜像画质：100 画质优先，200 中等画质，300 流畅优先
     */
    public static int CURRENT_SELECTED_MIRROR_QUALITY = 200;
}
