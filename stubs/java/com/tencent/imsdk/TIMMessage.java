// Stand-in for the Tencent IM SDK (served by no registry; its native libraries and sign-in server
// do not run here), client side of the in-memory service standin.im.ImService.
package com.tencent.imsdk;

import standin.im.ImService;

/** A text message; a new one (setText) is sent with TIMConversation.sendMessage. */
public class TIMMessage {
    private String text;
    private String sender;
    private long timestamp;
    private long seq;
    private boolean self;
    private TIMMessageStatus status = TIMMessageStatus.SendSucc;

    public TIMMessage() {
    }

    TIMMessage(ImService.Message message, String loginUser) {
        text = message.text;
        sender = message.from;
        timestamp = message.time;
        seq = message.seq;
        self = message.from.equals(loginUser);
        status = message.revoked ? TIMMessageStatus.HasRevoked : TIMMessageStatus.SendSucc;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** Seconds. */
    public long timestamp() {
        return timestamp;
    }

    public long getSeq() {
        return seq;
    }

    public String getSender() {
        return sender;
    }

    public boolean isSelf() {
        return self;
    }

    public TIMMessageStatus status() {
        return status;
    }
}
