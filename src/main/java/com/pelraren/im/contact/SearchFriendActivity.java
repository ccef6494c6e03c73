/*
 * Looks up a typed user id and, when a profile is found, opens FriendProfileActivity. It passes a
 * ContactItemBean built from that profile and sets the "searchFriend" flag. An empty id or an
 * unknown user shows the not-found text instead and stays on this screen.
 */
package com.pelraren.im.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lxj.matisse.R;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.qcloud.tim.uikit.base.ITitleBarLayout;
import com.tencent.qcloud.tim.uikit.component.TitleBarLayout;
import com.tencent.qcloud.tim.uikit.modules.contact.ContactItemBean;
import com.pelraren.app.IMBaseActivity;

/**
 * Finds a user by id and opens its profile (marked as opened from search); an unknown id is
 * reported on the screen.
 */
public class SearchFriendActivity extends IMBaseActivity {
    private EditText mInput;
    private TextView mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_search_friend_activity);
        TitleBarLayout titleBar = findViewById(R.id.search_titlebar);
        titleBar.setTitle(getString(R.string.im_search_friend), ITitleBarLayout.POSITION.MIDDLE);
        // The right group of the title bar is hidden, so only back and the title are shown.
        titleBar.getRightGroup().setVisibility(View.GONE);
        titleBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mInput = findViewById(R.id.search_input);
        mResult = findViewById(R.id.search_result);
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is trimmed, so surrounding spaces do not affect the lookup.
                search(mInput.getText().toString().trim());
            }
        });
    }

    private void search(String id) {
        // Empty input skips the SDK call and counts as not found. The lookup is a direct call made
        // from the click handler on the UI thread.
        TIMUserProfile profile = id.isEmpty() ? null : TIMFriendshipManager.getInstance().queryUserProfile(id);
        if (profile == null) {
            mResult.setText(R.string.im_user_not_found);
            return;
        }
        // Clears any earlier not-found text before leaving, so it is gone when the user comes
        // back.
        mResult.setText("");
        Intent intent = new Intent(this, FriendProfileActivity.class);
        intent.putExtra("content", new ContactItemBean(id).fromProfile(profile));
        // Tells the profile screen that this contact came from search.
        intent.putExtra("searchFriend", true);
        startActivity(intent);
    }
}
