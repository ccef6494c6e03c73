package com.pelraren.gmsdk.bean.reply;

/**
 * 幕布对齐指令的回复: state 1 成功, 其它为失败, msgX 为提示文字
 */
public class ReplyCurtainAlignmentPacket extends Packet {
    public int action;
    public StatusBean status;

    public static class StatusBean {
        public int state;
        public String msgX;
    }
}
