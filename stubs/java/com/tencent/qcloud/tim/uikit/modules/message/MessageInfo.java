// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
package com.tencent.qcloud.tim.uikit.modules.message;

/** A message as the kit shows it: type (0 text, 275 revoked), what to show, whether it is one's own. */
public class MessageInfo {
    public static final int MSG_TYPE_TEXT = 0;
    public static final int MSG_STATUS_REVOKE = 275;

    private final int msgType;
    private final Object extra;
    private final boolean self;
    private final String fromUser;

    MessageInfo(int msgType, Object extra, boolean self, String fromUser) {
        this.msgType = msgType;
        this.extra = extra;
        this.self = self;
        this.fromUser = fromUser;
    }

    public int getMsgType() {
        return msgType;
    }

    public Object getExtra() {
        return extra;
    }

    public boolean isSelf() {
        return self;
    }

    public String getFromUser() {
        return fromUser;
    }
}
