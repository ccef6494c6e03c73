// Stand-in for the Tencent IM SDK (served by no registry; its native libraries and sign-in server
// do not run here), client side of the in-memory service standin.im.ImService.
// Profiles, friends (remarks) and the black list of the signed-in user.
package com.tencent.imsdk;

import com.tencent.imsdk.friendship.TIMFriend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.im.ImService;

public class TIMFriendshipManager {
    private static final String NICK = "Tag_Profile_IM_Nick";
    private static final String FACE_URL = "Tag_Profile_IM_Image";
    private static final String GENDER = "Tag_Profile_IM_Gender";

    private static final TIMFriendshipManager sInstance = new TIMFriendshipManager();

    public static TIMFriendshipManager getInstance() {
        return sInstance;
    }

    private final TIMManager manager = TIMManager.getInstance();

    /** Sets the signed-in user's nick, face and gender from the Tag_Profile_IM_* keys given. */
    public void modifySelfProfile(HashMap<String, Object> profileMap, TIMCallBack callBack) {
        try {
            ImService service = ImService.get();
            synchronized (service) {
                ImService.User self = manager.self();
                for (Map.Entry<String, Object> entry : profileMap.entrySet()) {
                    if (NICK.equals(entry.getKey())) {
                        self.nick = String.valueOf(entry.getValue());
                    } else if (FACE_URL.equals(entry.getKey())) {
                        self.face = String.valueOf(entry.getValue());
                    } else if (GENDER.equals(entry.getKey())) {
                        self.gender = ((Number) entry.getValue()).intValue();
                    } else {
                        // Any key other than nick, face and gender fails here with 40001. The real
                        // SDK also accepts its other Tag_Profile_IM_* fields and custom
                        // Tag_Profile_Custom_* keys.
                        throw new ImService.ImException(40001, "unknown profile key " + entry.getKey());
                    }
                }
            }
            manager.post(callBack, 0, null);
        } catch (ImService.ImException e) {
            manager.post(callBack, e.code, e.getMessage());
        }
    }

    /** The profile of any user, null for an unknown id. */
    public TIMUserProfile queryUserProfile(String identifier) {
        ImService service = ImService.get();
        synchronized (service) {
            // This reads the service directly, so any registered user is found. The real SDK's
            // queryUserProfile reads only its local cache and gives null for a user it has not
            // fetched before.
            ImService.User user = service.user(identifier);
            return user == null ? null : new TIMUserProfile(user);
        }
    }

    /** The signed-in user's friend with this id, null when it is none (or no one is signed in). */
    public TIMFriend queryFriend(String identifier) {
        ImService service = ImService.get();
        synchronized (service) {
            try {
                ImService.User self = manager.self();
                return self.friends.containsKey(identifier) ? friend(service, identifier, self.friends.get(identifier)) : null;
            } catch (ImService.ImException e) {
                return null;
            }
        }
    }

    public void getFriendList(TIMValueCallBack<List<TIMFriend>> callBack) {
        ImService service = ImService.get();
        try {
            List<TIMFriend> list = new ArrayList<>();
            synchronized (service) {
                for (Map.Entry<String, String> entry : manager.self().friends.entrySet()) {
                    list.add(friend(service, entry.getKey(), entry.getValue()));
                }
            }
            manager.post(callBack, list, null);
        } catch (ImService.ImException e) {
            manager.post(callBack, null, e);
        }
    }

    /** The black list, each with the remark it has as a friend (if it is one). */
    public void getBlackList(TIMValueCallBack<List<TIMFriend>> callBack) {
        ImService service = ImService.get();
        try {
            List<TIMFriend> list = new ArrayList<>();
            synchronized (service) {
                ImService.User self = manager.self();
                for (String id : self.black) {
                    list.add(friend(service, id, self.friends.get(id)));
                }
            }
            manager.post(callBack, list, null);
        } catch (ImService.ImException e) {
            manager.post(callBack, null, e);
        }
    }

    /** Sets the remark the signed-in user gives a friend. */
    public void modifyFriendRemark(String identifier, String remark, TIMCallBack callBack) {
        ImService service = ImService.get();
        try {
            synchronized (service) {
                ImService.User self = manager.self();
                if (!self.friends.containsKey(identifier)) {
                    throw new ImService.ImException(ImService.ERR_NOT_FRIEND, identifier + " is not a friend");
                }
                self.friends.put(identifier, remark == null ? "" : remark);
            }
            manager.post(callBack, 0, null);
        } catch (ImService.ImException e) {
            manager.post(callBack, e.code, e.getMessage());
        }
    }

    /** Ends the friendship on both sides. */
    public void deleteFriends(List<String> identifiers, TIMCallBack callBack) {
        ImService service = ImService.get();
        try {
            synchronized (service) {
                ImService.User self = manager.self();
                for (String id : identifiers) {
                    if (self.friends.remove(id) == null) {
                        // The first id that is not a friend fails the whole call, and ids before
                        // it stay removed. The real SDK reports a result for each id instead.
                        throw new ImService.ImException(ImService.ERR_NOT_FRIEND, id + " is not a friend");
                    }
                    service.user(id).friends.remove(self.id);
                }
            }
            manager.post(callBack, 0, null);
        } catch (ImService.ImException e) {
            manager.post(callBack, e.code, e.getMessage());
        }
    }

    public void addBlackList(List<String> identifiers, TIMCallBack callBack) {
        changeBlackList(identifiers, true, callBack);
    }

    public void deleteBlackList(List<String> identifiers, TIMCallBack callBack) {
        changeBlackList(identifiers, false, callBack);
    }

    private void changeBlackList(List<String> identifiers, boolean add, TIMCallBack callBack) {
        ImService service = ImService.get();
        try {
            synchronized (service) {
                ImService.User self = manager.self();
                for (String id : identifiers) {
                    if (service.user(id) == null) {
                        // An unknown id fails the whole call, and changes made for earlier ids are
                        // kept. The real SDK gives a result for each id.
                        throw new ImService.ImException(ImService.ERR_NO_USER, "no such user: " + id);
                    }
                    if (add) {
                        self.black.add(id);
                    } else {
                        self.black.remove(id);
                    }
                }
            }
            manager.post(callBack, 0, null);
        } catch (ImService.ImException e) {
            manager.post(callBack, e.code, e.getMessage());
        }
    }

    private static TIMFriend friend(ImService service, String id, String remark) {
        return new TIMFriend(id, remark, new TIMUserProfile(service.user(id)));
    }
}
