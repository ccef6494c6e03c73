/*
 * Binds the rows of one document category chosen by mItem, the same index TransmissionFileActivity
 * uses (0 ppt through 5 apk). The type label comes from TYPE_NAMES at that index, and an apk row
 * with an icon shows the icon in place of the label.
 */
package com.pelraren.gmsdkplugin.moduletool.adapter.localsource;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.moduletool.bean.file.FileInfo;

import java.util.List;

/** Rows of one document category: type (an apk's own icon), name, size, time. */
public class RecylcerItemFileDetailAdapter extends BaseChooseAdapter<FileInfo> {
    private static final int[] TYPE_NAMES = {R.string.file_ppt_name, R.string.file_pdf_name, R.string.file_doc_name,
            R.string.file_xls_name, R.string.file_txt_name, R.string.file_apk_name};
    private final int mItem;

    public RecylcerItemFileDetailAdapter(int layoutResId, List<FileInfo> data, Context context, boolean fromTransmission, int item) {
        super(layoutResId, data, context, fromTransmission);
        mItem = item;
    }

    @Override
    protected void convert(BaseViewHolder helper, FileInfo item) {
        // Only category 5 with a loaded icon swaps the label for the image; an apk whose archive
        // gave no icon keeps the text label.
        boolean apkIcon = mItem == 5 && item.icon != null;
        helper.setText(R.id.tv_file_name, item.name)
                .setText(R.id.tv_file_size, item.sizeText)
                .setText(R.id.tv_file_time, item.timeText)
                .setText(R.id.tv_file_type, mItem >= 0 && mItem < TYPE_NAMES.length ? mContext.getString(TYPE_NAMES[mItem]) : "")
                .setVisible(R.id.tv_file_type, !apkIcon)
                .setVisible(R.id.iv_file_icon, apkIcon);
        // The drawable is set only when the image view is visible; otherwise the view stays
        // hidden.
        if (apkIcon) {
            ((ImageView) helper.getView(R.id.iv_file_icon)).setImageDrawable(item.icon);
        }
        bindChoose(helper, item, R.id.cb_file_choose);
    }

    @Override
    protected boolean isSelected(FileInfo item) {
        return item.isSelcted;
    }

    @Override
    protected void setSelected(FileInfo item, boolean selected) {
        item.isSelcted = selected;
    }
}
