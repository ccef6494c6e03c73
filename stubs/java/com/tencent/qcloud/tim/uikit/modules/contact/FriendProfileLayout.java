// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
// The profile of one user: avatar, name, id; for a friend the remark, pin, black list, chat and
// delete controls. The app's fork adds initData's expireId and selfId (its own profile shows no
// friend controls; the expireId account, the one the app keeps for good, cannot be deleted or
// blocked) and the extra button callbacks.
package com.tencent.qcloud.tim.uikit.modules.contact;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.friendship.TIMFriend;
import com.tencent.qcloud.tim.uikit.R;
import com.tencent.qcloud.tim.uikit.base.ITitleBarLayout;
import com.tencent.qcloud.tim.uikit.component.TitleBarLayout;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;

import java.util.Collections;
import java.util.List;

public class FriendProfileLayout extends LinearLayout {
    public interface OnButtonClickListener {
        void onStartConversationClick(ContactItemBean info);

        void onDeleteFriendClick(String id);

        void onSetTop(String id, boolean top);

        void onSetRemark(String id, String remark);

        void onLeftClickListener(View view, ContactItemBean info);

        void onAvatarClick(String avatarUrl);
    }

    private final TitleBarLayout mTitleBar;
    private final ImageView mAvatar;
    private final TextView mName;
    private final TextView mId;
    private final LinearLayout mRemarkRow;
    private final EditText mRemark;
    private final CheckBox mTop;
    private final CheckBox mBlack;
    private final Button mChat;
    private final Button mDelete;
    private ContactItemBean mContactInfo;
    private boolean mFromContact;
    private OnButtonClickListener mListener;

    public FriendProfileLayout(Context context) {
        this(context, null);
    }

    /**
     * This stub builds the profile's rows in code from plain widgets, unlike TUIKit, which
     * inflates the profile from a layout resource.
     */
    public FriendProfileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTitleBar = new TitleBarLayout(context);
        mTitleBar.setTitle("详细资料", ITitleBarLayout.POSITION.MIDDLE);
        mTitleBar.getRightGroup().setVisibility(GONE);
        mTitleBar.setOnLeftClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLeftClickListener(v, mContactInfo);
                }
            }
        });
        addView(mTitleBar);
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        mAvatar = new ImageView(context);
        mAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAvatarClick(mContactInfo.getAvatarUrl());
                }
            }
        });
        addView(mAvatar, new LayoutParams(size, size));
        mName = new TextView(context);
        mName.setTextSize(20);
        addView(mName);
        mId = new TextView(context);
        addView(mId);
        mRemarkRow = new LinearLayout(context);
        mRemark = new EditText(context);
        mRemark.setHint("备注名");
        mRemarkRow.addView(mRemark, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button save = new Button(context);
        save.setText("保存备注");
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRemark(mRemark.getText().toString().trim());
            }
        });
        mRemarkRow.addView(save);
        addView(mRemarkRow);
        mTop = new CheckBox(context);
        mTop.setText("置顶聊天");
        addView(mTop);
        mBlack = new CheckBox(context);
        mBlack.setText("加入黑名单");
        addView(mBlack);
        mChat = new Button(context);
        mChat.setText("发送消息");
        mChat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onStartConversationClick(mContactInfo);
                }
            }
        });
        addView(mChat);
        mDelete = new Button(context);
        mDelete.setText("删除好友");
        mDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFriend();
            }
        });
        addView(mDelete);
    }

    /**
     * Shows the user of content: a ContactItemBean (opened from a contact list) or a ChatInfo
     * (opened from its chat).
     */
    public void initData(Object content, String expireId, String selfId) {
        String id;
        if (content instanceof ContactItemBean) {
            mFromContact = true;
            id = ((ContactItemBean) content).getId();
        } else if (content instanceof ChatInfo) {
            mFromContact = false;
            id = ((ChatInfo) content).getId();
        } else {
            return;
        }
        mContactInfo = new ContactItemBean(id);
        TIMFriend friend = TIMFriendshipManager.getInstance().queryFriend(id);
        if (friend != null) {
            mContactInfo.fromFriend(friend).setFriend(true);
        } else {
            TIMUserProfile profile = TIMFriendshipManager.getInstance().queryUserProfile(id);
            mContactInfo.fromProfile(profile);
        }
        showName();
        mId.setText("ID: " + id);
        mRemark.setText(mContactInfo.getRemark());
        Glide.with(getContext()).load(mContactInfo.getAvatarUrl()).placeholder(R.drawable.default_head)
                .error(R.drawable.default_head).into(mAvatar);
        boolean self = id.equals(selfId);
        boolean kept = id.equals(expireId);
        mRemarkRow.setVisibility(self || !mContactInfo.isFriend() ? GONE : VISIBLE);
        mDelete.setVisibility(self || kept || !mContactInfo.isFriend() ? GONE : VISIBLE);
        mBlack.setVisibility(self || kept ? GONE : VISIBLE);
        mChat.setVisibility(self ? GONE : VISIBLE);
        mTop.setVisibility(self ? GONE : VISIBLE);
        mTop.setChecked(ConversationManagerKit.getInstance().isTopConversation(id));
        mTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mListener != null) {
                    mListener.onSetTop(mContactInfo.getId(), isChecked);
                }
            }
        });
        TIMFriendshipManager.getInstance().getBlackList(new TIMValueCallBack<List<TIMFriend>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(List<TIMFriend> list) {
                for (TIMFriend blocked : list) {
                    if (blocked.getIdentifier().equals(mContactInfo.getId())) {
                        mContactInfo.setBlackList(true);
                    }
                }
                mBlack.setChecked(mContactInfo.isBlackList());
                mBlack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setBlackList(isChecked);
                    }
                });
            }
        });
    }

    private void showName() {
        mName.setText(mContactInfo.getShowName());
    }

    private void saveRemark(final String remark) {
        TIMFriendshipManager.getInstance().modifyFriendRemark(mContactInfo.getId(), remark, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                ToastUtil.toastShortMessage("Error code = " + code + ", desc = " + desc);
            }

            @Override
            public void onSuccess() {
                mContactInfo.setRemark(remark);
                showName();
                if (mListener != null) {
                    mListener.onSetRemark(mContactInfo.getId(), remark);
                }
            }
        });
    }

    private void setBlackList(final boolean black) {
        List<String> ids = Collections.singletonList(mContactInfo.getId());
        TIMCallBack callBack = new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                ToastUtil.toastShortMessage("Error code = " + code + ", desc = " + desc);
            }

            @Override
            public void onSuccess() {
                mContactInfo.setBlackList(black);
            }
        };
        if (black) {
            TIMFriendshipManager.getInstance().addBlackList(ids, callBack);
        } else {
            TIMFriendshipManager.getInstance().deleteBlackList(ids, callBack);
        }
    }

    private void deleteFriend() {
        TIMFriendshipManager.getInstance().deleteFriends(Collections.singletonList(mContactInfo.getId()), new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                ToastUtil.toastShortMessage("Error code = " + code + ", desc = " + desc);
            }

            @Override
            public void onSuccess() {
                mContactInfo.setFriend(false);
                if (mListener != null) {
                    mListener.onDeleteFriendClick(mContactInfo.getId());
                }
            }
        });
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    /** True when the profile was opened from a contact list (not from a chat). */
    public boolean isFromContact() {
        return mFromContact;
    }

    public ContactItemBean getmContactInfo() {
        return mContactInfo;
    }
}
