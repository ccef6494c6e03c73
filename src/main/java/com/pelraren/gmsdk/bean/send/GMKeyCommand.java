/*
 * Key-code constants and a one-field body for key commands. Gson skips static fields, so
 * serialising an instance yields only {"key": n}. The up/down state constants are used by
 * GMDeviceProxy.key, which builds its own body with a separate "state" key.
 */
package com.pelraren.gmsdk.bean.send;

/**
 * 按键指令: 电视端按一次该键(按下并抬起)
 */
public class GMKeyCommand {
    public static final int GMKeyEventLeft = 0x0;
    public static final int GMKeyEventRight = 0x1;
    public static final int GMKeyEventUp = 0x2;
    public static final int GMKeyEventDown = 0x3;
    public static final int GMKeyEventOk = 0x4;
    public static final int GMKeyEventHome = 0x5;
    public static final int GMKeyEventBack = 0x6;
    public static final int GMKeyEventVolumeUp = 0x7;
    public static final int GMKeyEventVolumeDown = 0x8;
    public static final int GMKeyEventMenu = 0x9;
    public static final int GMKeyEventFocusLeft = 0xa;
    public static final int GMKeyEventFocusRight = 0xb;
    public static final int GMKeyEventFunction = 0xe;
    public static final int GMKeyEventTurnOff = 0x74;

    public static final int GMKeyEventStateUp = 0;
    public static final int GMKeyEventStateDown = 1;

    /**
     * Defaults to 0, which is GMKeyEventLeft, when setKey is never called.
     */
    private int key;

    public GMKeyCommand() {
    }

    public void setKey(int key) {
        this.key = key;
    }
}
