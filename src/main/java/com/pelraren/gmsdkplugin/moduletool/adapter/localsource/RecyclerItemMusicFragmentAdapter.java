/*
 * Binds each song row to its title and artist and leaves the check box to BaseChooseAdapter, which
 * keeps the choice in Mp3Info.isSelcted so it survives row recycling.
 */
package com.pelraren.gmsdkplugin.moduletool.adapter.localsource;

import android.content.Context;

import com.chad.library.adapter.base.BaseViewHolder;
import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.moduletool.bean.file.Mp3Info;

import java.util.List;

/** The phone's songs: title and artist. */
public class RecyclerItemMusicFragmentAdapter extends BaseChooseAdapter<Mp3Info> {
    public RecyclerItemMusicFragmentAdapter(int layoutResId, List<Mp3Info> data, Context context, boolean fromTransmission) {
        super(layoutResId, data, context, fromTransmission);
    }

    @Override
    protected void convert(BaseViewHolder helper, Mp3Info item) {
        helper.setText(R.id.tv_music_name, item.getTitle())
                .setText(R.id.tv_music_artist, item.getArtist());
        // Runs on every bind, so a recycled row gets its check state and click listener reset for
        // this song.
        bindChoose(helper, item, R.id.cb_music_choose);
    }

    @Override
    protected boolean isSelected(Mp3Info item) {
        return item.isSelcted;
    }

    @Override
    protected void setSelected(Mp3Info item, boolean selected) {
        item.isSelcted = selected;
    }
}
