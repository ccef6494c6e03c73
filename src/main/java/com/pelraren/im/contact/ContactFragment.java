/*
 * Hosts the contact list as a fragment. onCreateView inflates the layout and attaches the
 * item-click handler, and each onResume re-runs the layout's default setup so the list reflects
 * current data. A tapped contact opens FriendProfileActivity with the contact bean under
 * "content".
 */
package com.pelraren.im.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lxj.matisse.R;
import com.tencent.qcloud.tim.uikit.base.BaseApplication;
import com.tencent.qcloud.tim.uikit.base.BaseFragment;
import com.tencent.qcloud.tim.uikit.modules.contact.ContactItemBean;
import com.tencent.qcloud.tim.uikit.modules.contact.ContactLayout;
import com.tencent.qcloud.tim.uikit.modules.contact.ContactListView;
import com.pelraren.cameralibrary.util.LogUtil;

public class ContactFragment extends BaseFragment {
    private static final String TAG = ContactFragment.class.getSimpleName();
    private ContactLayout mContactLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_fragment, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mContactLayout = view.findViewById(R.id.contact_layout);
        mContactLayout.getContactListView().setOnItemClickListener(new ContactListView.OnItemClickListener() {
            @Override
            public void onItemClick(int position, ContactItemBean contact) {
                // The intent is built and started from the application context rather than the
                // fragment's activity, and Android requires FLAG_ACTIVITY_NEW_TASK when starting
                // an activity from a non-activity context.
                Intent intent = new Intent(BaseApplication.getInstance(), FriendProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("content", contact);
                BaseApplication.getInstance().startActivity(intent);
            }
        });
    }

    private void refreshData() {
        // mContactLayout is assigned in onCreateView, which runs before onResume, so it is already
        // set when this is called.
        mContactLayout.initDefault();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.i(TAG, "onResume");
        refreshData();
    }
}
