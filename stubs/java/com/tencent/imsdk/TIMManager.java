// Stand-in for the Tencent IM SDK (served by no registry; its native libraries and sign-in server
// do not run here), client side of the in-memory service standin.im.ImService.
// Callbacks and listeners are delivered on the main looper.
package com.tencent.imsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import standin.im.ImService;

public class TIMManager {
    private static final TIMManager sInstance = new TIMManager();

    private final ImService.Client client = new ImService.Client() {
        @Override
        public void onForceOffline() {
            loginUser = null;
            final TIMUserStatusListener listener = config.userStatusListener;
            if (listener != null) {
                main().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onForceOffline();
                    }
                });
            }
        }

        @Override
        public void onConversationsChanged() {
            final TIMRefreshListener listener = config.refreshListener;
            if (listener != null) {
                main().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRefreshConversation(getConversationList());
                    }
                });
            }
        }
    };
    private volatile String loginUser;
    private volatile TIMUserConfig config = new TIMUserConfig();

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    public static TIMManager getInstance() {
        return sInstance;
    }

    /** Starts the SDK with no one signed in. */
    public void init(Context context) {
        // This stub takes no SDK config and only clears the signed-in user. The real SDK's init
        // also takes a TIMSdkConfig carrying the app id.
        loginUser = null;
    }

    public void setUserConfig(TIMUserConfig config) {
        this.config = config;
    }

    public void login(final String identifier, String userSig, final TIMCallBack callBack) {
        try {
            ImService.get().login(identifier, userSig, client);
            String before = loginUser;
            if (before != null && !before.equals(identifier)) {
                // one user at a time: the one signed in before is signed out
                ImService.get().logout(before, client);
            }
            loginUser = identifier;
            post(callBack, 0, null);
        } catch (ImService.ImException e) {
            post(callBack, e.code, e.getMessage());
        }
    }

    public void logout(TIMCallBack callBack) {
        try {
            ImService.get().logout(loginUser, client);
            loginUser = null;
            post(callBack, 0, null);
        } catch (ImService.ImException e) {
            post(callBack, e.code, e.getMessage());
        }
    }

    /** The signed-in user's id, "" when no one is. */
    public String getLoginUser() {
        String user = loginUser;
        return user == null ? "" : user;
    }

    /** The signed-in user, or ImService's not-logged-in error. */
    ImService.User self() throws ImService.ImException {
        return ImService.get().session(loginUser, client);
    }

    /** Latest message first; empty when no one is signed in. */
    public List<TIMConversation> getConversationList() {
        List<TIMConversation> list = new ArrayList<>();
        try {
            ImService service = ImService.get();
            synchronized (service) {
                for (ImService.Conversation conversation : self().conversations.values()) {
                    list.add(new TIMConversation(conversation, loginUser));
                }
            }
        } catch (ImService.ImException e) {
            // no one signed in: no conversations
        }
        Collections.sort(list, new Comparator<TIMConversation>() {
            @Override
            public int compare(TIMConversation a, TIMConversation b) {
                return Long.compare(key(b), key(a));
            }

            private long key(TIMConversation c) {
                return c.getLastMsg() == null ? Long.MIN_VALUE : c.getLastMsg().timestamp() * 1000000 + c.getLastMsg().getSeq();
            }
        });
        return list;
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        // A fresh object that is not linked to the stored conversation, so its unread count is 0
        // and its last message is null even when messages exist. The real SDK's conversation
        // reports the stored state.
        return new TIMConversation(type, peer);
    }

    /** False when there was no such conversation. */
    public boolean deleteConversation(TIMConversationType type, String peer) {
        try {
            boolean removed;
            ImService service = ImService.get();
            synchronized (service) {
                removed = self().conversations.remove(peer) != null;
            }
            if (removed) {
                service.changed(loginUser);
            }
            return removed;
        } catch (ImService.ImException e) {
            return false;
        }
    }

    void post(final TIMCallBack callBack, final int code, final String desc) {
        main().post(new Runnable() {
            @Override
            public void run() {
                if (desc == null) {
                    callBack.onSuccess();
                } else {
                    callBack.onError(code, desc);
                }
            }
        });
    }

    <T> void post(final TIMValueCallBack<T> callBack, final T value, final ImService.ImException e) {
        main().post(new Runnable() {
            @Override
            public void run() {
                if (e == null) {
                    callBack.onSuccess(value);
                } else {
                    callBack.onError(e.code, e.getMessage());
                }
            }
        });
    }
}
