// Stand-in for TUIKit, Tencent's IM UI kit with the members this app adds to it (served by no
// registry), working on the IM SDK stand-in com.tencent.imsdk.
package com.tencent.qcloud.tim.uikit.modules.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.qcloud.tim.uikit.base.ITitleBarLayout;
import com.tencent.qcloud.tim.uikit.component.TitleBarLayout;

/** The contacts tab: a title bar over the friend list. */
public class ContactLayout extends LinearLayout {
    private final TitleBarLayout mTitleBar;
    private final ContactListView mContactListView;

    public ContactLayout(Context context) {
        this(context, null);
    }

    public ContactLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTitleBar = new TitleBarLayout(context);
        mTitleBar.getLeftGroup().setVisibility(View.GONE);
        addView(mTitleBar);
        mContactListView = new ContactListView(context);
        addView(mContactListView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Titles the tab and loads the friends. */
    public void initDefault() {
        mTitleBar.setTitle("通讯录", ITitleBarLayout.POSITION.MIDDLE);
        mContactListView.loadDataSource(ContactListView.DataSource.FRIEND_LIST);
    }

    public TitleBarLayout getTitleBar() {
        return mTitleBar;
    }

    public ContactListView getContactListView() {
        return mContactListView;
    }
}
