package com.pelraren.gmsdk.bean.reply;

/**
 * 应用列表回复: imagePath 为电视端应用列表 JSON 的地址
 */
public class AppListReply extends Packet {
    public int action;
    private String imagePath;

    public String getImagePath() {
        return imagePath;
    }
}
