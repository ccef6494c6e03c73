/*
 * Builds a centred, full-size TextView as a list's empty state. Its text later changes from the
 * loading string to the no-content string.
 */
package com.pelraren.gmsdkplugin.http;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelraren.gmsdkplugin.R;

/** The view a list shows while it is empty: loading at first, then "no content, pull to refresh". */
public class HttpLoadStateUtilMore {
    private TextView mStateView;

    public View setContextAndInitView(Context context) {
        mStateView = new TextView(context);
        mStateView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mStateView.setGravity(Gravity.CENTER);
        mStateView.setText(R.string.jia_zai_zhong);
        return mStateView;
    }

    public void loadStateChangeNoContentAndPullRefresh() {
        // After destroyListener clears the view, or before setContextAndInitView runs, this call
        // does nothing.
        if (mStateView != null) {
            mStateView.setText(R.string.zan_wu_nei_rong);
        }
    }

    public void destroyListener() {
        mStateView = null;
    }
}
