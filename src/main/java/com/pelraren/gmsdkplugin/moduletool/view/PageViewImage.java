/*
 * Shows the images of one folder from GlobalConsts.mImgMap in a full-screen dialog holding a
 * ViewPager and keeps the TV on the same picture. show builds the pager, jumps to the start
 * position without animation and sends that position to the TV. After that, each page selection
 * sends a new command. Every command carries the whole folder as a list of URLs served by the
 * phone's HttpServer, plus the selected index.
 */
package com.pelraren.gmsdkplugin.moduletool.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelraren.gmsdk.bean.send.VcontrolCmd;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdkplugin.control.HttpServer;
import com.pelraren.gmsdkplugin.http.App;
import com.pelraren.gmsdkplugin.http.HttpManager;
import com.pelraren.gmsdkplugin.moduletool.bean.file.ImageInfo;
import com.pelraren.gmsdkplugin.moduletool.constant.GlobalConsts;
import com.pelraren.gmsdkplugin.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over the images of one folder, starting at position; the image shown is also
 * shown on the TV (CustomPlay type 2, the folder as the play list).
 */
public class PageViewImage {
    private final Activity mActivity;
    private final List<ImageInfo> mImages;
    private final int mPosition;

    public PageViewImage(Activity activity, String folderPath, int position) {
        mActivity = activity;
        List<ImageInfo> images = GlobalConsts.mImgMap.get(folderPath);
        // An unknown folder gives an empty pager instead of a null list; otherwise the map's own
        // list is used, not a copy.
        mImages = images == null ? new ArrayList<ImageInfo>() : images;
        mPosition = position;
    }

    public void show() {
        ViewPager pager = new ViewPager(mActivity);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mImages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page's key is the ImageView itself, as returned by instantiateItem.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView image = new ImageView(mActivity);
                // getUrl is treated as a local file path; Glide loads it into the view
                // asynchronously.
                Glide.with(mActivity).load(new File(mImages.get(position).getUrl())).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showOnTv(position);
            }
        });
        Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(pager);
        // With position 0 no page change fires, so the start page reaches the TV only through the
        // call after show.
        pager.setCurrentItem(mPosition, false);
        dialog.show();
        showOnTv(mPosition);
    }

    private void showOnTv(int position) {
        // An out-of-range position, including any position in an empty folder, sends nothing.
        if (position < 0 || position >= mImages.size()) {
            return;
        }
        List<VcontrolCmd.CustomPlay.PlayList> playList = new ArrayList<>();
        for (ImageInfo image : mImages) {
            playList.add(new VcontrolCmd.CustomPlay.PlayList("http://" + App.mPhoneIP + ":" + HttpServer.PORT
                    + "/image-item-" + image.getId() + "#" + image.getUrl()));
        }
        try {
            // The command is serialised with the shared Gson and sent as a plain message;
            // CustomPlay receives type 2, the full list, the selected index and 0.
            GMDeviceProxyFactory.createDeviceProxy().sendNormalMsg(HttpManager.getInstance().getGson().toJson(
                    new VcontrolCmd(30200, "2", null, null, new VcontrolCmd.CustomPlay(2, playList, position, 0), null, null, null)));
        } catch (Exception e) {
            // Any failure while building or sending is logged and swallowed, so the viewer stays
            // usable.
            LogUtil.e("PageViewImage", "showOnTv: " + e);
        }
    }
}
