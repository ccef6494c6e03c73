/*
 * A touch layer that reports each finger to one listener in relative coordinates. DOWN and
 * POINTER_DOWN become DOWN for the finger that changed. Every MOVE reports all fingers. UP,
 * POINTER_UP and CANCEL become UP. Coordinates are divided by the dw and dh given at construction,
 * not by the view's own size.
 */
package com.pelraren.gmsdkplugin.samescreen;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * 同屏画面上的透明触摸层: 每个手指的按下/移动/抬起按屏幕宽高 (dw, dh) 换成 0~1 的相对坐标交给监听.
 */
public class MultitouchView extends View {
    private final int mWidth;
    private final int mHeight;
    private OnMultitouchListener mListener;

    public interface OnMultitouchListener {
        /** action: MotionEvent.ACTION_DOWN/MOVE/UP; x, y 为相对屏幕的 0~1 坐标 */
        void onTouch(int action, int pointerId, float x, float y);
    }

    public MultitouchView(Context context, int dw, int dh) {
        super(context);
        mWidth = dw;
        mHeight = dh;
    }

    public void setOnMultitouchListener(OnMultitouchListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener == null) {
            // Without a listener the view declines the gesture, so it receives none of that
            // gesture's later events.
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                report(MotionEvent.ACTION_MOVE, event, i);
            }
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            report(MotionEvent.ACTION_DOWN, event, event.getActionIndex());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
            report(MotionEvent.ACTION_UP, event, event.getActionIndex());
        }
        return true;
    }

    private void report(int action, MotionEvent event, int index) {
        float x = mWidth > 0 ? event.getX(index) / mWidth : 0;
        float y = mHeight > 0 ? event.getY(index) / mHeight : 0;
        // Results are clamped to 0..1. For example, with dw 1080, an x of 540 gives 0.5, anything
        // beyond 1080 px gives 1, and a zero size gives 0.
        mListener.onTouch(action, event.getPointerId(index), Math.max(0, Math.min(1, x)), Math.max(0, Math.min(1, y)));
    }
}
