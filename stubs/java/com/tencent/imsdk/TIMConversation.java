// Stand-in for the Tencent IM SDK (served by no registry; its native libraries and sign-in server
// do not run here), client side of the in-memory service standin.im.ImService.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

import standin.im.ImService;

/** A one-to-one conversation of the signed-in user with peer. */
public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;
    private long unread;
    private TIMMessage lastMsg;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    TIMConversation(ImService.Conversation conversation, String loginUser) {
        this(TIMConversationType.C2C, conversation.peer);
        unread = conversation.unread;
        if (!conversation.messages.isEmpty()) {
            lastMsg = new TIMMessage(conversation.messages.get(conversation.messages.size() - 1), loginUser);
        }
    }

    public String getPeer() {
        return peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public long getUnreadMessageNum() {
        return unread;
    }

    public TIMMessage getLastMsg() {
        return lastMsg;
    }

    /** The last count messages, oldest first (lastMsg, for paging back, is not used here). */
    public void getMessage(int count, TIMMessage lastMsg, TIMValueCallBack<List<TIMMessage>> callBack) {
        TIMManager manager = TIMManager.getInstance();
        List<TIMMessage> list = new ArrayList<>();
        try {
            ImService service = ImService.get();
            synchronized (service) {
                ImService.User self = manager.self();
                ImService.Conversation conversation = self.conversations.get(peer);
                if (conversation != null) {
                    List<ImService.Message> messages = conversation.messages;
                    for (ImService.Message message : messages.subList(Math.max(0, messages.size() - count), messages.size())) {
                        list.add(new TIMMessage(message, self.id));
                    }
                }
            }
            manager.post(callBack, list, null);
        } catch (ImService.ImException e) {
            manager.post(callBack, null, e);
        }
    }

    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> callBack) {
        TIMManager manager = TIMManager.getInstance();
        try {
            ImService.User self = manager.self();
            manager.post(callBack, new TIMMessage(ImService.get().send(self.id, peer, msg.getText()), self.id), null);
        } catch (ImService.ImException e) {
            manager.post(callBack, null, e);
        }
    }

    /** Marks every message of this conversation read. */
    public void setReadMessage(TIMMessage lastRead, TIMCallBack callBack) {
        TIMManager manager = TIMManager.getInstance();
        try {
            ImService service = ImService.get();
            synchronized (service) {
                ImService.Conversation conversation = manager.self().conversations.get(peer);
                if (conversation != null) {
                    // lastRead is ignored and every message counts as read. The real SDK marks
                    // messages read only up to lastRead, and all of them only when lastRead is
                    // null.
                    conversation.unread = 0;
                }
            }
            manager.post(callBack, 0, null);
        } catch (ImService.ImException e) {
            manager.post(callBack, e.code, e.getMessage());
        }
    }
}
