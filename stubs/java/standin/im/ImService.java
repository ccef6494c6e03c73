// Stand-in for Tencent's IM cloud service (a sign-in service that cannot be had here): an in-memory
// server holding users with profiles, friends with remarks, black lists and one-to-one
// conversations, seeded from the data file stubs/im-seed.json (-Dim.seed=... for another one). A
// user signs in with the userSig the data file holds for it; a second sign-in of the same user
// pushes the first client offline. The com.tencent.imsdk stand-in classes are its client.
package standin.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Keeps every user, friendship, black list and conversation in memory in one shared instance built
 * from the data file, so nothing outlives reset() or the process, and all calls are synchronized
 * on that instance.
 */
public class ImService {
    public static final int ERR_NOT_LOGGED_IN = 6014;
    public static final int ERR_USER_SIG = 70001;
    public static final int ERR_NO_USER = 70107;
    public static final int ERR_NOT_FRIEND = 31704;
    public static final int ERR_IN_BLACK_LIST = 20007;

    /** A signed-in client: told when it is pushed offline and when its conversations change. */
    public interface Client {
        void onForceOffline();

        void onConversationsChanged();
    }

    public static class User {
        public final String id;
        final String sig;
        public String nick;
        public String face;
        public int gender;
        /** friend id -> remark */
        public final Map<String, String> friends = new LinkedHashMap<>();
        public final LinkedHashSet<String> black = new LinkedHashSet<>();
        public final Map<String, Conversation> conversations = new LinkedHashMap<>();

        User(String id, String sig) {
            this.id = id;
            this.sig = sig;
        }
    }

    public static class Conversation {
        public final String peer;
        public final List<Message> messages = new ArrayList<>();
        public long unread;

        Conversation(String peer) {
            this.peer = peer;
        }
    }

    public static class Message {
        public final String from;
        public final String text;
        public final long time;
        public final long seq;
        public boolean revoked;

        Message(String from, String text, long time, long seq) {
            this.from = from;
            this.text = text;
            this.time = time;
            this.seq = seq;
        }
    }

    /** An error the service answers with. */
    public static class ImException extends Exception {
        public final int code;

        public ImException(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    private static ImService sInstance;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Client> online = new HashMap<>();
    private long nextSeq = 1;

    public static synchronized ImService get() {
        if (sInstance == null) {
            sInstance = new ImService(new File(System.getProperty("im.seed", "stubs/im-seed.json")));
        }
        return sInstance;
    }

    /** Drops all state; the next get() loads the data file again. */
    public static synchronized void reset() {
        sInstance = null;
    }

    private ImService(File seed) {
        JSONObject data;
        try {
            data = JSON.parseObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("IM seed " + seed.getAbsolutePath(), e);
        }
        for (Object o : data.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            User user = new User(u.getString("id"), u.getString("sig"));
            user.nick = u.getString("nick");
            String face = u.getString("face");
            // a face given as a path is relative to the data file
            user.face = face == null || face.contains("://") || new File(face).isAbsolute() ? face
                    : new File(seed.getAbsoluteFile().getParentFile(), face).getAbsolutePath();
            user.gender = u.getIntValue("gender");
            users.put(user.id, user);
        }
        for (Object o : data.getJSONArray("friends")) {
            JSONArray f = (JSONArray) o;
            users.get(f.getString(0)).friends.put(f.getString(1), f.size() > 2 ? f.getString(2) : "");
            users.get(f.getString(1)).friends.put(f.getString(0), f.size() > 3 ? f.getString(3) : "");
        }
        for (Object o : data.getJSONArray("black")) {
            JSONArray b = (JSONArray) o;
            users.get(b.getString(0)).black.add(b.getString(1));
        }
        for (Object o : data.getJSONArray("messages")) {
            JSONArray m = (JSONArray) o;
            deliver(m.getString(0), m.getString(1), m.getString(2), m.getLongValue(3));
        }
    }

    // ---- sign-in ----

    public synchronized void login(String id, String sig, Client client) throws ImException {
        User user = users.get(id);
        if (user == null) {
            throw new ImException(ERR_NO_USER, "no such user: " + id);
        }
        // The userSig is only compared as a string with the one in the data file; the real service
        // checks a signed ticket with an expiry time, so here a sig never expires and any other
        // value fails.
        if (sig == null || !sig.equals(user.sig)) {
            throw new ImException(ERR_USER_SIG, "userSig does not match user " + id);
        }
        Client before = online.put(id, client);
        if (before != null && before != client) {
            before.onForceOffline();
        }
    }

    public synchronized void logout(String id, Client client) throws ImException {
        if (online.get(id) != client) {
            throw new ImException(ERR_NOT_LOGGED_IN, "not logged in");
        }
        online.remove(id);
    }

    /** The user behind a signed-in client. */
    public synchronized User session(String id, Client client) throws ImException {
        if (id == null || online.get(id) != client) {
            throw new ImException(ERR_NOT_LOGGED_IN, "not logged in");
        }
        return users.get(id);
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    // ---- messages ----

    /** from sends text to to: both sides' conversations get it, to's unread count grows. */
    public synchronized Message send(String from, String to, String text) throws ImException {
        if (users.get(to) == null) {
            throw new ImException(ERR_NO_USER, "no such user: " + to);
        }
        if (users.get(to).black.contains(from)) {
            throw new ImException(ERR_IN_BLACK_LIST, from + " is on " + to + "'s black list");
        }
        return deliver(from, to, text, System.currentTimeMillis() / 1000);
    }

    private Message deliver(String from, String to, String text, long time) {
        Message message = new Message(from, text, time, nextSeq++);
        conversation(users.get(from), to).messages.add(message);
        Conversation theirs = conversation(users.get(to), from);
        theirs.messages.add(message);
        theirs.unread++;
        changed(from);
        changed(to);
        return message;
    }

    public synchronized Conversation conversation(User user, String peer) {
        Conversation conversation = user.conversations.get(peer);
        if (conversation == null) {
            conversation = new Conversation(peer);
            user.conversations.put(peer, conversation);
        }
        return conversation;
    }

    public synchronized void changed(String id) {
        Client client = online.get(id);
        if (client != null) {
            client.onConversationsChanged();
        }
    }
}
