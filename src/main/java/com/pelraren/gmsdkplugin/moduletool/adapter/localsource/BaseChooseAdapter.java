package com.pelraren.gmsdkplugin.moduletool.adapter.localsource;

import android.content.Context;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelraren.gmsdkplugin.moduletool.listener.OnDeleteChooseAllChangeListener;

import java.util.List;

/**
 * The part the four local-media lists share: in choose mode (opened for sending) every row has a
 * check box, a tap on the row flips it, and the screen learns whether all rows are now chosen.
 */
public abstract class BaseChooseAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> {
    protected final Context mContext;
    protected final boolean mChooseMode;
    /** Every row chosen (set by the screen's select all / none, kept up to date by row taps). */
    private boolean mChooseAll;
    private OnDeleteChooseAllChangeListener mListener;

    BaseChooseAdapter(int layoutResId, List<T> data, Context context, boolean chooseMode) {
        super(layoutResId, data);
        mContext = context;
        mChooseMode = chooseMode;
    }

    protected abstract boolean isSelected(T item);

    protected abstract void setSelected(T item, boolean selected);

    public void setOnDeleteChooseAllChangeListener(OnDeleteChooseAllChangeListener listener) {
        mListener = listener;
    }

    public void setChooseAll(boolean chooseAll) {
        mChooseAll = chooseAll;
    }

    /** Binds the row's check box checkBoxId to item's selection. */
    protected void bindChoose(final BaseViewHolder helper, final T item, final int checkBoxId) {
        helper.setVisible(checkBoxId, mChooseMode);
        if (!mChooseMode) {
            return;
        }
        helper.setChecked(checkBoxId, isSelected(item));
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(item, !isSelected(item));
                helper.setChecked(checkBoxId, isSelected(item));
                mChooseAll = true;
                for (T t : getData()) {
                    mChooseAll &= isSelected(t);
                }
                if (mListener != null) {
                    if (mChooseAll) {
                        mListener.showChooseAllFalseTitle();
                    } else {
                        mListener.showChooseAllTrueTitle();
                    }
                }
            }
        });
    }
}
