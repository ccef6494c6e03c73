/*
 * Adds a clear button to an EditText. The right compound drawable, or R.drawable.edit_delete when
 * none is set, is shown only while the field has focus and holds text, and a touch released over
 * it empties the field. Focus changes and text changes both feed setClearIconVisible, which swaps
 * only the right drawable slot.
 */
package com.evmenex.mirror;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelraren.gmsdkplugin.R;

/**
 * 复写的输入框, 右侧不需要图标的时候不显示
 */
public class MyEditText extends AppCompatEditText implements
        View.OnFocusChangeListener, TextWatcher {

    /**
     * 删除按钮的引用
     */
    private Drawable mClearDrawable;
    /**
     * 控件是否有焦点
     */
    private boolean hasFoucs;
    private Context mcontext;

    public MyEditText(Context context) {
        this(context, null);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
        this.mcontext = context;
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //获取EditText的DrawableRight,假如没有设置我们就使用默认的图片,获取图片的顺序是左上右下（0,1,2,3,）
        init();
    }

    private void init() {
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(
                    R.drawable.edit_delete);
        }

        // setCompoundDrawables uses the drawable's own bounds, unlike the WithIntrinsicBounds
        // variant, so the bounds are set once here to the icon's natural size.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
                mClearDrawable.getIntrinsicHeight());
        //默认设置不可见
        setClearIconVisible(false);
        //设置焦点改变的监听
        setOnFocusChangeListener(this);
        //设置输入框里面内容发生改变的监听
        addTextChangedListener(this);
    }


    /**
     * 因为我们不能直接给EditText设置点击事件，所以我们用记住我们抬起的位置来模拟点击事件 当抬起的位置 在
     * EditText的宽度 - 图标到控件右边的间距 - 图标的宽度 和EditText的宽度 -
     * 图标到控件右边的间距之间，并且竖直方向在图标范围内，我们就算点击了图标
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The right drawable is null while the icon is hidden, so a tap on that area does
                // nothing then.
                if (getCompoundDrawables()[2] == null) {
                    break;
                }
                //获取X坐标
                int x = (int) event.getX();
                int y = (int) event.getY();

                // The icon is treated as vertically centred. For example, a 100 px tall view with
                // a 40 px icon gives startY 30, so y must lie strictly between 30 and 70.
                int h = getCompoundDrawables()[2].getBounds().height();
                int fontHeight = getHeight() - h;
                int startY = fontHeight / 2;
                boolean isInnerHeight = (y > startY) && (y < (startY + h));

                // 判断是否点击了红叉
                boolean touchable = x > (getWidth() - getTotalPaddingRight())
                        && (x < (getWidth() - getPaddingRight()));

                // The horizontal hit zone runs from the start of the full right padding, which
                // includes the icon and its gap, to the inner edge of the plain right padding.
                // Both bounds are exclusive.
                if (touchable && isInnerHeight) {
                    this.setText("");
                }
                break;

            default:
                break;
        }
        // The event is always passed on to the superclass, so normal cursor and keyboard handling
        // still runs after clearing.
        return super.onTouchEvent(event);
    }

    //判断是否有焦点
    @Override
    public void onFocusChange(View v, boolean has) {
        // The focus state is kept because onTextChanged shows the icon only while the field is
        // focused.
        this.hasFoucs = has;
        if (has) {
            //如果有焦点显示右侧图标
            setClearIconVisible(getText().length() > 0);
        } else {
            //没有焦点不显示右侧图标
            setClearIconVisible(false);
        }
    }

    /**
     * 主要要设置右侧图片的显示和隐藏
     */
    protected void setClearIconVisible(boolean visible) {
        // The other three drawables are read again and passed back unchanged, so only the right
        // slot changes.
        Drawable right = visible ? mClearDrawable : null;
        //设置右侧图标显示，左上右下
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right,
                getCompoundDrawables()[3]);

    }

    /**
     * 监听文本输入的变化
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int count,
                              int after) {
        //如果有焦点显示右侧图标
        if (hasFoucs) {
            // Clearing through the icon tap also arrives here with length 0, which hides the icon.
            setClearIconVisible(s.length() > 0);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
