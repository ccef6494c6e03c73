/*
 * Floating menu button for the screen-mirroring page, placed at the middle of root's right edge. A
 * tap toggles a small menu beside it, while a drag moves the button without opening anything. The
 * gravity item flips the status stored through SameManager and informs the page's Handler, and the
 * exit item asks that Handler to finish. The menu view is added to root on its first show and
 * after that is only hidden or shown.
 */
package com.pelraren.gmsdkplugin.samescreen;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelraren.gmsdkplugin.R;

/**
 * 同屏界面上可拖动的菜单按钮. 点一下展开/收起菜单: 打开或关闭重力感应 (发 1990/1991 给界面的 handler,
 * 并记下状态), 退出同屏 (发 1992).
 */
public class DraftButton extends Button {
    /**
     * These are the message what-codes sent to the handler passed in; the receiving page has to
     * handle these values.
     */
    static final int OPEN_GRAVITY = 1990;
    static final int CLOSE_GRAVITY = 1991;
    static final int FINISH_ACTIVITY = 1992;
    /**
     * Side of the button in pixels. It also sets the drag threshold (SIZE / 8 = 15 px) and how far
     * left the menu opens (3 × SIZE = 360 px).
     */
    private static final int SIZE = 120;

    private final Handler mHandler;
    private final RelativeLayout mRoot;
    private final LinearLayout mMenu;
    private final Button mGravityButton;
    private float mDownX;
    private float mDownY;
    private boolean mDragged;

    public DraftButton(Context context, Handler handler, RelativeLayout root) {
        super(context);
        mHandler = handler;
        mRoot = root;
        setText(R.string.same_screen_menu);
        setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SIZE, SIZE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        setLayoutParams(params);

        mMenu = new LinearLayout(context);
        mMenu.setOrientation(LinearLayout.VERTICAL);
        mGravityButton = new Button(context);
        mGravityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored 0 leads to opening: the status becomes 1 and OPEN_GRAVITY is sent. Any
                // other value leads to 0 and CLOSE_GRAVITY. The status is saved before the message
                // goes out.
                boolean open = SameManager.getGravitySenseStatus(getContext()) == 0;
                SameManager.setGravitySenseStatus(getContext(), open ? 1 : 0);
                mHandler.sendEmptyMessage(open ? OPEN_GRAVITY : CLOSE_GRAVITY);
                hideMenu();
            }
        });
        Button close = new Button(context);
        close.setText(R.string.tui_chu_tong_ping);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu hides at once, while the handler runs FINISH_ACTIVITY later on its own
                // looper.
                hideMenu();
                mHandler.sendEmptyMessage(FINISH_ACTIVITY);
            }
        });
        mMenu.addView(mGravityButton);
        mMenu.addView(close);
        mMenu.setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenu.getVisibility() == VISIBLE) {
                    hideMenu();
                } else {
                    showMenu();
                }
            }
        });
    }

    private void showMenu() {
        // The label is refreshed on every open, so it matches the status saved by the last toggle.
        mGravityButton.setText(SameManager.getGravitySenseStatus(getContext()) == 0
                ? R.string.da_kai_zhong_li_gan_ying : R.string.guan_bi_zhong_li_gan_ying);
        // The menu is added to root only once; later opens reuse the same view.
        if (mMenu.getParent() == null) {
            mRoot.addView(mMenu, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        // getX includes the drag translation, so the menu follows the moved button. The result is
        // clamped at 0: a button at x 500 puts the menu at 140, and one at x 200 puts it at 0.
        mMenu.setX(Math.max(0, getX() - SIZE * 3));
        mMenu.setY(getY());
        mMenu.setVisibility(VISIBLE);
        // Bringing it to the front keeps the menu above root's other children, including the
        // button.
        mMenu.bringToFront();
    }

    private void hideMenu() {
        mMenu.setVisibility(GONE);
    }

    /** 拖动时跟着手指走, 没拖动才算点击 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                // Movement of more than 15 px on either axis starts a drag. Once dragging, every
                // move is applied and the reference point is reset, so the translation builds up
                // step by step.
                if (mDragged || Math.abs(dx) > SIZE / 8f || Math.abs(dy) > SIZE / 8f) {
                    mDragged = true;
                    setTranslationX(getTranslationX() + dx);
                    setTranslationY(getTranslationY() + dy);
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                }
                // Moves are consumed here and never reach Button's own handling.
                return true;
            }
            case MotionEvent.ACTION_UP:
                // A drag ends without a click: the pressed look is cleared and the UP is consumed,
                // so Button never calls the click listener.
                if (mDragged) {
                    setPressed(false);
                    return true;
                }
                break;
            default:
                break;
        }
        // DOWN and the UP of a tap reach Button, which tracks the pressed state and calls the
        // click listener that toggles the menu.
        return super.onTouchEvent(event);
    }
}
