/*
 * Binds each video row to its title, its length as minutes and seconds, and a frame that Glide
 * loads from the video file, then adds the shared check box through BaseChooseAdapter.
 */
package com.pelraren.gmsdkplugin.moduletool.adapter.localsource;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.moduletool.bean.file.VideoInfo;

import java.io.File;
import java.util.List;
import java.util.Locale;

/** The phone's videos: a frame, the name and the length. */
public class RecylcerItemVideoFragmentAdapter extends BaseChooseAdapter<VideoInfo> {
    public RecylcerItemVideoFragmentAdapter(int layoutResId, List<VideoInfo> data, Context context, boolean fromTransmission) {
        super(layoutResId, data, context, fromTransmission);
    }

    @Override
    protected void convert(BaseViewHolder helper, VideoInfo item) {
        // The duration is divided by 1000 as milliseconds: 125000 gives 125 s, shown as "02:05".
        // Minutes have no cap, so 3725000 shows "62:05".
        long seconds = item.getDuration() / 1000;
        helper.setText(R.id.tv_video_name, item.getTitle())
                .setText(R.id.tv_video_duration, String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        ImageView frame = helper.getView(R.id.iv_video_item);
        // Glide loads the video file itself to get the frame; dark gray fills the view while
        // loading and if loading fails.
        Glide.with(mContext).load(new File(item.getFilePath()))
                .apply(new RequestOptions().centerCrop().placeholder(new ColorDrawable(Color.DKGRAY)).error(new ColorDrawable(Color.DKGRAY)))
                .into(frame);
        bindChoose(helper, item, R.id.cb_video_choose);
    }

    @Override
    protected boolean isSelected(VideoInfo item) {
        return item.isSelcted;
    }

    @Override
    protected void setSelected(VideoInfo item, boolean selected) {
        item.isSelcted = selected;
    }
}
