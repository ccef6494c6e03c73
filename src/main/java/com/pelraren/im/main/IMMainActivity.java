/*
 * IM home screen: conversations on top, ContactFragment below, and buttons that open friend search
 * and the black list. The conversation list is reloaded from ConversationManagerKit in every
 * onResume and fully replaced, so coming back from a chat shows current titles and unread counts.
 * Tapping a row builds a ChatInfo from that conversation's id and title and opens ChatActivity
 * with it. Rows keep the order that loadConversation delivers.
 */
package com.pelraren.im.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lxj.matisse.R;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.qcloud.tim.uikit.base.ITitleBarLayout;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.component.TitleBarLayout;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit;
import com.tencent.qcloud.tim.uikit.modules.conversation.base.ConversationInfo;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;
import com.pelraren.app.Constants;
import com.pelraren.app.IMBaseActivity;
import com.pelraren.im.chat.ChatActivity;
import com.pelraren.im.contact.BlackListActivity;
import com.pelraren.im.contact.ContactFragment;
import com.pelraren.im.contact.SearchFriendActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The IM home: the conversation list (pinned first; tap opens the chat) above the contacts
 * (ContactFragment); the title bar leads to friend search and the black list.
 */
public class IMMainActivity extends IMBaseActivity {
    private final List<ConversationInfo> mConversations = new ArrayList<>();
    private ArrayAdapter<ConversationInfo> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_main_activity);
        TitleBarLayout titleBar = findViewById(R.id.im_main_titlebar);
        titleBar.setTitle(getString(R.string.im_conversations), ITitleBarLayout.POSITION.MIDDLE);
        // The right group is hidden, so navigation happens through the two buttons below.
        titleBar.getRightGroup().setVisibility(View.GONE);
        titleBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.im_main_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IMMainActivity.this, SearchFriendActivity.class));
            }
        });
        findViewById(R.id.im_main_blacklist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IMMainActivity.this, BlackListActivity.class));
            }
        });
        // Overriding getView lets the stock one-line layout show composed text, while super still
        // inflates or recycles the TextView.
        mAdapter = new ArrayAdapter<ConversationInfo>(this, android.R.layout.simple_list_item_1, mConversations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                ConversationInfo info = getItem(position);
                // Example: a pinned conversation titled "Team" with 3 unread and last message "ok"
                // shows "Team", then the im_pinned label, then " (3)", with "ok" on a second line.
                // Zero unread adds nothing, and an empty last message leaves a single line.
                String text = info.getTitle() + (info.isTop() ? getString(R.string.im_pinned) : "")
                        + (info.getUnRead() > 0 ? " (" + info.getUnRead() + ")" : "");
                view.setText(TextUtils.isEmpty(info.getLastMessage()) ? text : text + "\n" + info.getLastMessage());
                return view;
            }
        };
        ListView list = findViewById(R.id.im_main_conversations);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is backed by mConversations, so the clicked position indexes it
                // directly.
                ConversationInfo info = mConversations.get(position);
                ChatInfo chatInfo = new ChatInfo();
                // The type is fixed to C2C for every row, and the id and title are taken from the
                // conversation.
                chatInfo.setType(TIMConversationType.C2C);
                chatInfo.setId(info.getId());
                chatInfo.setChatName(info.getTitle());
                Intent intent = new Intent(IMMainActivity.this, ChatActivity.class);
                intent.putExtra(Constants.IM_CHAT_INFO, chatInfo);
                startActivity(intent);
            }
        });
        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // ContactFragment itself, and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.im_main_contacts, new ContactFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConversationManagerKit.getInstance().loadConversation(new IUIKitCallBack() {
            @Override
            public void onSuccess(Object data) {
                // Clear then addAll keeps the same list instance, which the adapter holds by
                // reference, so notifyDataSetChanged shows the new data.
                mConversations.clear();
                // The callback data is cast to List<ConversationInfo>.
                mConversations.addAll((List<ConversationInfo>) data);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ToastUtil.toastShortMessage("Error code = " + errCode + ", desc = " + errMsg);
            }
        });
    }
}
