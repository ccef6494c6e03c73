/*
 * Shows one conversation, given by the ChatInfo extra, as plain text rows, and sends text
 * messages. onCreate makes the conversation handle and the views, and onResume reloads on every
 * return. A successful send clears the box and reloads, so rows are always rebuilt from the SDK
 * and never appended. After a non-empty load, the last returned message is marked read. The title
 * bar's right action opens the peer profile and closes this screen.
 */
package com.pelraren.im.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.lxj.matisse.R;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.qcloud.tim.uikit.base.ITitleBarLayout;
import com.tencent.qcloud.tim.uikit.component.TitleBarLayout;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfoUtil;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;
import com.pelraren.app.Constants;
import com.pelraren.app.IMBaseActivity;
import com.pelraren.cameralibrary.util.LogUtil;
import com.pelraren.im.contact.FriendProfileActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation, given as the ChatInfo extra "im_chatInfo": its messages, oldest first, and a
 * box to send a text. The title bar's right action opens the peer's profile.
 */
public class ChatActivity extends IMBaseActivity {
    private static final String TAG = "ChatActivity";
    /**
     * At most this many messages are fetched, so older history is not shown.
     */
    private static final int PAGE = 50;

    private ChatInfo mChatInfo;
    private TIMConversation mConversation;
    private final List<String> mRows = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private EditText mInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_chat_activity);
        // The extra must be present, because the next line dereferences it.
        mChatInfo = (ChatInfo) getIntent().getSerializableExtra(Constants.IM_CHAT_INFO);
        mConversation = TIMManager.getInstance().getConversation(mChatInfo.getType(), mChatInfo.getId());
        TitleBarLayout titleBar = findViewById(R.id.chat_titlebar);
        titleBar.setTitle(mChatInfo.getChatName(), ITitleBarLayout.POSITION.MIDDLE);
        titleBar.setTitle(getString(R.string.im_profile), ITitleBarLayout.POSITION.RIGHT);
        titleBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the profile's back key opens this chat again
                Intent intent = new Intent(ChatActivity.this, FriendProfileActivity.class);
                intent.putExtra("content", mChatInfo);
                startActivity(intent);
                finish();
            }
        });
        // The adapter is backed by mRows, so rows change only by editing mRows and then calling
        // notifyDataSetChanged.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mRows);
        ((ListView) findViewById(R.id.chat_messages)).setAdapter(mAdapter);
        mInput = findViewById(R.id.chat_input);
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(mInput.getText().toString().trim());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMessages();
    }

    private void loadMessages() {
        // Fetches up to PAGE messages; rows keep the order the SDK returns them in.
        mConversation.getMessage(PAGE, null, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
                LogUtil.e(TAG, "getMessage err code = " + code + ", desc = " + desc);
                ToastUtil.toastShortMessage("Error code = " + code + ", desc = " + desc);
            }

            @Override
            public void onSuccess(List<TIMMessage> messages) {
                // Clearing first makes each load a full replacement, so repeated onResume calls
                // and post-send reloads never duplicate rows.
                mRows.clear();
                for (TIMMessage message : messages) {
                    // One TIMMessage can convert to several MessageInfo items, and each becomes
                    // its own row.
                    for (MessageInfo info : MessageInfoUtil.TIMMessage2MessageInfo(message, false)) {
                        mRows.add(row(info));
                    }
                }
                mAdapter.notifyDataSetChanged();
                if (!messages.isEmpty()) {
                    // Marks the conversation read up to the last element of the returned list. A
                    // failure here is only logged and does not affect the rows.
                    mConversation.setReadMessage(messages.get(messages.size() - 1), new TIMCallBack() {
                        @Override
                        public void onError(int code, String desc) {
                            LogUtil.e(TAG, "setReadMessage err code = " + code + ", desc = " + desc);
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                }
            }
        });
    }

    private String row(MessageInfo info) {
        // A revoked message shows a fixed notice instead of its content, worded by whether it was
        // sent from this side.
        if (info.getMsgType() == MessageInfo.MSG_STATUS_REVOKE) {
            return info.isSelf() ? "你撤回了一条消息" : "对方撤回了一条消息";
        }
        // Other rows read "label: text". Own messages use the im_me string and the peer's use the
        // chat name, e.g. "<chat name>: hi".
        return (info.isSelf() ? getString(R.string.im_me) : mChatInfo.getChatName()) + ": " + info.getExtra();
    }

    private void send(String text) {
        // The caller trims the input, so whitespace-only text is never sent.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TIMMessage message = new TIMMessage();
        message.setText(text);
        mConversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                LogUtil.e(TAG, "sendMessage err code = " + code + ", desc = " + desc);
                ToastUtil.toastShortMessage("Error code = " + code + ", desc = " + desc);
            }

            @Override
            public void onSuccess(TIMMessage sent) {
                // The box is cleared only after the SDK confirms, so a failed send leaves the text
                // in place to retry.
                mInput.setText("");
                loadMessages();
            }
        });
    }
}
