// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
package com.tencent.qcloud.tim.uikit.modules.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.friendship.TIMFriend;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/** The signed-in user's friends or black list, one row a contact (remark, else nickname, else id). */
public class ContactListView extends LinearLayout {
    public interface OnItemClickListener {
        void onItemClick(int position, ContactItemBean contact);
    }

    public static class DataSource {
        public static final int FRIEND_LIST = 1;
        public static final int BLACK_LIST = 2;
    }

    private final List<ContactItemBean> mData = new ArrayList<>();
    private final ArrayAdapter<ContactItemBean> mAdapter;
    private OnItemClickListener mListener;

    public ContactListView(Context context) {
        this(context, null);
    }

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        ListView list = new ListView(context);
        // This stub shows each contact as one line of text from getShowName, unlike TUIKit, whose
        // contact list is a RecyclerView of rows with avatars beside a letter index bar.
        mAdapter = new ArrayAdapter<ContactItemBean>(context, android.R.layout.simple_list_item_1, mData) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getShowName());
                return view;
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.onItemClick(position, mData.get(position));
                }
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /** Reloads the rows from DataSource.FRIEND_LIST or BLACK_LIST. */
    public void loadDataSource(final int dataSource) {
        TIMValueCallBack<List<TIMFriend>> callBack = new TIMValueCallBack<List<TIMFriend>>() {
            @Override
            public void onError(int code, String desc) {
                ToastUtil.toastShortMessage("Error code = " + code + ", desc = " + desc);
            }

            @Override
            public void onSuccess(List<TIMFriend> friends) {
                mData.clear();
                for (TIMFriend friend : friends) {
                    ContactItemBean bean = new ContactItemBean(friend.getIdentifier()).fromFriend(friend);
                    bean.setFriend(dataSource == DataSource.FRIEND_LIST || TIMFriendshipManager.getInstance().queryFriend(friend.getIdentifier()) != null);
                    bean.setBlackList(dataSource == DataSource.BLACK_LIST);
                    mData.add(bean);
                }
                mAdapter.notifyDataSetChanged();
            }
        };
        if (dataSource == DataSource.BLACK_LIST) {
            TIMFriendshipManager.getInstance().getBlackList(callBack);
        } else {
            TIMFriendshipManager.getInstance().getFriendList(callBack);
        }
    }
}
