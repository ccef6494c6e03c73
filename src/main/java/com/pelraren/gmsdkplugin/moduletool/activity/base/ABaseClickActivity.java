/*
 * Gives the module's screens a single click entry: onClick forwards every click to the subclass's
 * onClickView, so a subclass registers itself as listener and branches on the view. It also adds a
 * floating remote-control button to the content view the first time it is shown, and after that
 * only toggles it.
 */
package com.pelraren.gmsdkplugin.moduletool.activity.base;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;

/** Base of the moduletool screens: clicks go to onClickView; an optional remote-control button. */
public abstract class ABaseClickActivity extends AppCompatActivity implements View.OnClickListener {
    private FloatingActionButton mFloatActionButton;

    @Override
    public void onClick(View v) {
        onClickView(v);
    }

    protected abstract void onClickView(View view);

    /** Shows or hides a floating button that opens the TV remote control. */
    public void isShowFloatActionButton(boolean show) {
        // The button is built only on the first call with show true; a first call with false
        // creates nothing, and the null check below then skips it.
        if (mFloatActionButton == null && show) {
            mFloatActionButton = new FloatingActionButton(this);
            mFloatActionButton.setOnClickListener(v -> AllUtils.getInstance().startDeviceCtrollerActivity(this));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
            // Converts 16 dp to pixels, so at density 2.0 the margin is 32 px on every side.
            int margin = (int) (16 * getResources().getDisplayMetrics().density);
            lp.setMargins(margin, margin, margin, margin);
            ((ViewGroup) findViewById(android.R.id.content)).addView(mFloatActionButton, lp);
        }
        if (mFloatActionButton != null) {
            mFloatActionButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
