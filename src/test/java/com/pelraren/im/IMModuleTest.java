package com.pelraren.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelraren.im.chat.ChatActivity;
import com.pelraren.im.contact.AvatarPreviewActivity;
import com.pelraren.im.contact.BlackListActivity;
import com.pelraren.im.contact.FriendProfileActivity;
import com.pelraren.im.contact.SearchFriendActivity;
import com.pelraren.im.main.IMMainActivity;
import com.pelraren.start.Screen;
import com.taobao.weex.WXSDKInstance;
import com.tencent.imsdk.TIMFriendshipManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.PandoraEntry;
import standin.im.ImService;

/** The IM jobs from the app's start: JS calls dispatched by name to the registered IMModule. */
@RunWith(RobolectricTestRunner.class)
public class IMModuleTest {
    /**
     * Maps each callback id to every payload received for it, in arrival order; payloads are
     * stored after JSON.toJSON, so they compare equal to parsed JSONObjects.
     */
    private final Map<String, List<Object>> js = new HashMap<>();
    private WXSDKInstance page;

    @Before
    public void start() {
        ImService.reset();
        page = Robolectric.buildActivity(PandoraEntry.class).setup().get().getWXSDKInstance();
        page.setCallbackReceiver((id, data, keepAlive) -> js.computeIfAbsent(id, k -> new ArrayList<>()).add(JSON.toJSON(data)));
    }

    private Object call(String method, Object... args) {
        // The varargs are wrapped as a list and converted to the JSONArray that callModuleMethod
        // takes; the sync result is returned as is after idling.
        Object result = page.callModuleMethod("IMModule", method, (JSONArray) JSON.toJSON(Arrays.asList(args)));
        idle();
        return result;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object last(String callback) {
        List<Object> list = js.get(callback);
        // Gives the newest payload for the id, or null if that id was never called back.
        return list == null ? null : list.get(list.size() - 1);
    }

    private void login(String uid, String sig) {
        // Logs in with callback id "login"; expectId is always "service".
        call("login", JSON.parseObject("{\"uid\":\"" + uid + "\",\"userSig\":\"" + sig + "\",\"expectId\":\"service\"}"), "login");
    }

    private static <T extends Activity> T next(Class<T> cls) {
        // Takes, and so removes, the next activity the application started; if there is none, the
        // next line throws a NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static List<String> texts(Activity activity) {
        return Screen.texts(activity.getWindow().getDecorView());
    }

    /** The visible view showing text (or with it as hint). */
    private static View find(View view, String text) {
        // An invisible view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A TextView matches on its text or its hint; a view without a hint compares as the string
        // "null".
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        // ListView children are not searched; list rows are matched by tapRow through the adapter
        // instead.
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // a title bar's text is clicked through its group
        (view.hasOnClickListeners() ? view : (View) view.getParent()).performClick();
        idle();
    }

    /** Taps the row of the contact list (the last one on the screen) that shows name. */
    private static void tapRow(Activity activity, String name) {
        List<ListView> lists = new ArrayList<>();
        collectLists(activity.getWindow().getDecorView(), lists);
        // Uses the last ListView found in depth-first order, which on these screens is the contact
        // list.
        ListView list = lists.get(lists.size() - 1);
        // Each row is built afresh by the adapter and must be a TextView whose text equals name
        // exactly; the first match is clicked, with its position passed as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().equals(name)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void collectLists(View view, List<ListView> out) {
        if (view instanceof ListView) {
            out.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLists(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void friendListRemarkPinAndDeleteReachJs() {
        login("alice", "alice-usersig");
        assertEquals(JSON.parseObject("{\"success\":true}"), last("login"));
        // Registers JS callbacks for the remark, top and deleteFriend changes, each with a
        // callback id equal to its change name.
        call("onChange", "remark", "remark");
        call("onChange", "top", "top");
        call("onChange", "deleteFriend", "deleteFriend");
        // showFriendList starts IMMainActivity; it is built straight from the queued intent
        // instead of through next, so its controller can be kept for pause and resume later.
        call("showFriendList");
        ActivityController<IMMainActivity> main = Robolectric.buildActivity(IMMainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        idle();
        List<String> shown = texts(main.get());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("鲍勃", "卡卡", "客服")));

        tapRow(main.get(), "鲍勃");
        FriendProfileActivity profile = next(FriendProfileActivity.class);
        ((EditText) find(profile.getWindow().getDecorView(), "备注名")).setText("B哥");
        click(profile, "保存备注");
        // Saving the remark reports the new remark together with bob's user ID to JS.
        assertEquals(JSON.parseObject("{\"remark\":\"B哥\",\"userID\":\"bob\"}"), last("remark"));
        ((CheckBox) find(profile.getWindow().getDecorView(), "置顶聊天")).setChecked(true);
        idle();
        assertEquals(JSON.parseObject("{\"top\":true,\"userID\":\"bob\"}"), last("top"));
        // Pinning leaves C2Cbob as the only pinned conversation; the sync result is an array.
        assertEquals(Arrays.asList("C2Cbob"), Arrays.asList((Object[]) call("topConversationList")));
        // Pausing and resuming makes the main screen reload, so the new remark and the pin are
        // shown.
        main.pause().resume();
        idle();
        shown = texts(main.get());
        assertTrue(shown.toString(), shown.contains("B哥") && !shown.contains("鲍勃"));
        // The screen text at index 5 is expected to be bob's row, now shown under its remark with
        // the pinned marker after it.
        assertTrue(shown.toString(), shown.get(5).startsWith("B哥[置顶]"));

        tapRow(main.get(), "卡卡");
        profile = next(FriendProfileActivity.class);
        // Deleting reports carol's conversation ID to JS, finishes the profile and starts
        // PandoraEntry.
        click(profile, "删除好友");
        assertEquals(JSON.parseObject("{\"conversationID\":\"C2Ccarol\"}"), last("deleteFriend"));
        assertTrue(profile.isFinishing());
        assertEquals(PandoraEntry.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        main.pause().resume();
        idle();
        assertFalse(texts(main.get()).contains("卡卡"));
    }

    @Test
    public void loginLogoutKickOutAndConversationEvents() throws Exception {
        login("alice", "wrong");
        JSONObject refused = (JSONObject) last("login");
        assertEquals(false, refused.get("success"));
        assertEquals(ImService.ERR_USER_SIG, refused.getIntValue("code"));
        login("alice", "alice-usersig");
        assertEquals(true, ((JSONObject) last("login")).get("success"));
        // Subscribes to the kick-out and conversation-list events under callback ids kicked and
        // updated.
        call("on", "TIM.EVENT.KICKED_OUT", "kicked");
        call("on", "TIM.EVENT.CONVERSATION_LIST_UPDATED", "updated");

        // A message from bob to alice pushes an update whose first conversation is bob's, carrying
        // the message text and bob's nickname.
        ImService.get().send("bob", "alice", "七点见");
        idle();
        JSONObject first = ((JSONObject) last("updated")).getJSONObject("data").getJSONArray("conversationList").getJSONObject(0);
        assertEquals("C2Cbob", first.getString("conversationID"));
        assertEquals("七点见", first.getJSONObject("lastMessage").getString("messageForShow"));
        assertEquals("鲍勃", first.getJSONObject("userProfile").getString("nick"));

        // alice signs in on another device: this one is pushed out and its logout is refused
        ImService.get().login("alice", "alice-usersig", new ImService.Client() {
            @Override
            public void onForceOffline() {
            }

            @Override
            public void onConversationsChanged() {
            }
        });
        idle();
        assertEquals(JSON.parseObject("{\"name\":\"TIM.EVENT.KICKED_OUT\"}"), last("kicked"));
        // After the kick-out the module is no longer logged in, so logout fails with
        // ERR_NOT_LOGGED_IN.
        call("logout", "logout");
        assertEquals(ImService.ERR_NOT_LOGGED_IN, ((JSONObject) last("logout")).getIntValue("code"));

        // A fresh login restores the session; logout then succeeds, and logging in once more
        // succeeds again.
        login("alice", "alice-usersig");
        call("logout", "logout");
        assertEquals(JSON.parseObject("{\"success\":true}"), last("logout"));
        login("alice", "alice-usersig");
        assertEquals(JSON.parseObject("{\"success\":true}"), last("login"));
    }

    @Test
    public void updateProfileAndDeleteConversation() {
        login("alice", "alice-usersig");
        // Gender is given as 2; the profile callback answers with the plain string success.
        call("updateProfile", JSON.parseObject("{\"name\":\"小丽\",\"gender\":2}"), "profile");
        assertEquals("success", last("profile"));
        // Reads the new name back through TIMFriendshipManager, showing that the update reached
        // the profile store.
        assertEquals("小丽", TIMFriendshipManager.getInstance().queryUserProfile("alice").getNickName());

        // After bob's conversation is deleted, only the service conversation is left, so alice
        // starts with exactly these two.
        call("deleteConversation", "C2Cbob", "deleted");
        assertEquals(JSON.parseObject("{\"success\":true}"), last("deleted"));
        call("getConversationList", "list");
        JSONArray list = ((JSONObject) last("list")).getJSONObject("data").getJSONArray("conversationList");
        assertEquals(1, list.size());
        assertEquals("C2Cservice", list.getJSONObject(0).getString("conversationID"));
    }

    @Test
    public void chatSearchBlackListAndAvatarScreens() {
        login("alice", "alice-usersig");
        call("showChat", JSON.parseObject("{\"conversationId\":\"C2Cbob\",\"name\":\"鲍勃\"}"));
        ChatActivity chat = next(ChatActivity.class);
        // The chat opens with bob's earlier message shown as sender name, colon and text.
        assertTrue(texts(chat).contains("鲍勃: 晚上一起看电影吗？"));
        ((EditText) chat.findViewById(com.lxj.matisse.R.id.chat_input)).setText("八点吧");
        click(chat, "发送");
        assertTrue(texts(chat).contains("我: 八点吧"));
        assertEquals("八点吧", ImService.get().user("bob").conversations.get("alice").messages.get(2).text);

        // the chat's profile goes back to the chat; its avatar opens the preview
        click(chat, "资料");
        FriendProfileActivity profile = next(FriendProfileActivity.class);
        // The back key on a profile opened from a chat starts ChatActivity again.
        profile.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), back.getComponent().getClassName());
        ((ViewGroup) profile.findViewById(com.lxj.matisse.R.id.friend_profile)).getChildAt(1).performClick();
        AvatarPreviewActivity preview = next(AvatarPreviewActivity.class);
        assertTrue(preview.getIntent().getStringExtra("avatarUrl").endsWith("im-avatar-bob.png"));
        preview.findViewById(com.lxj.matisse.R.id.btn_back).performClick();
        assertTrue(preview.isFinishing());

        call("showSearchFriend");
        SearchFriendActivity search = next(SearchFriendActivity.class);
        ((EditText) search.findViewById(com.lxj.matisse.R.id.search_input)).setText("nobody");
        // An unknown ID shows the not-found text; a known ID opens that user's profile.
        click(search, "搜索");
        assertTrue(texts(search).contains("用户不存在"));
        ((EditText) search.findViewById(com.lxj.matisse.R.id.search_input)).setText("dave");
        click(search, "搜索");
        profile = next(FriendProfileActivity.class);
        assertTrue(texts(profile).contains("大卫"));
        // dave's profile has no visible delete button.
        assertNull(find(profile.getWindow().getDecorView(), "删除好友"));
        profile.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(profile.isFinishing());

        // showChatList also starts IMMainActivity, whose black-list entry opens BlackListActivity;
        // that controller is kept so the list can be reloaded by pause and resume.
        call("showChatList");
        click(next(IMMainActivity.class), "黑名单");
        ActivityController<BlackListActivity> black = Robolectric.buildActivity(BlackListActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        idle();
        assertTrue(texts(black.get()).contains("大卫"));
        tapRow(black.get(), "大卫");
        profile = next(FriendProfileActivity.class);
        // dave starts out blocked; unchecking the box takes him off the black list, and the
        // reloaded screen no longer shows him.
        CheckBox blocked = (CheckBox) find(profile.getWindow().getDecorView(), "加入黑名单");
        assertTrue(blocked.isChecked());
        blocked.setChecked(false);
        idle();
        black.pause().resume();
        idle();
        assertFalse(texts(black.get()).contains("大卫"));
    }
}
