/*
 * Loads each image's thumbnail with Glide, center-cropped, light gray while loading and gray on
 * error, and leaves the check box to BaseChooseAdapter, with the choice kept in
 * ImageInfo.isSelcted.
 */
package com.pelraren.gmsdkplugin.moduletool.adapter.localsource;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.moduletool.bean.file.ImageInfo;

import java.io.File;
import java.util.List;

/** Thumbnails of the phone's images. */
public class RecylcerItemImagelAdapter extends BaseChooseAdapter<ImageInfo> {
    public RecylcerItemImagelAdapter(int layoutResId, List<ImageInfo> data, Activity activity, boolean fromTransmission) {
        super(layoutResId, data, activity, fromTransmission);
    }

    @Override
    protected void convert(BaseViewHolder helper, ImageInfo item) {
        ImageView image = helper.getView(R.id.iv_image_item);
        // getUrl holds a file path, so it is loaded as a File; the request is tied to mContext,
        // the Activity passed to the constructor.
        Glide.with(mContext).load(new File(item.getUrl()))
                .apply(new RequestOptions().centerCrop().placeholder(new ColorDrawable(Color.LTGRAY)).error(new ColorDrawable(Color.GRAY)))
                .into(image);
        bindChoose(helper, item, R.id.cb_image_choose);
    }

    @Override
    protected boolean isSelected(ImageInfo item) {
        return item.isSelcted;
    }

    @Override
    protected void setSelected(ImageInfo item, boolean selected) {
        item.isSelcted = selected;
    }
}
