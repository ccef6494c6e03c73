// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
package com.tencent.qcloud.tim.uikit.modules.conversation.base;

/** One row of the conversation list (also what the pinned list keeps, as JSON). */
public class ConversationInfo {
    private String id;
    private String title;
    private boolean top;
    private long unRead;
    private String lastMessage;

    public ConversationInfo(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public long getUnRead() {
        return unRead;
    }

    public void setUnRead(long unRead) {
        this.unRead = unRead;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Override
    public String toString() {
        return "ConversationInfo{id='" + id + "', title='" + title + "', top=" + top + ", unRead=" + unRead + "}";
    }
}
