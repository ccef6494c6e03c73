/*
 * Shows one avatar full-screen in a zoomable view. The URL arrives as the "avatarUrl" intent extra
 * and is loaded through the shared loadAvatar helper at a fixed size, and the back button closes
 * the screen.
 */
package com.pelraren.im.contact;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lxj.matisse.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.component.picture.imageEngine.impl.CornerTransform;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class AvatarPreviewActivity extends AppCompatActivity implements ImageViewTouch.OnImageViewTouchSingleTapListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_preview);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() only schedules the close, so the click is still recorded for analytics
                // on the next line.
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        String url = getIntent().getStringExtra("avatarUrl");
        ImageViewTouch imageView = findViewById(R.id.image_view);
        // FIT_TO_SCREEN scales the loaded image to fit the view before any zoom is applied.
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setSingleTapListener(this);
        // 800 by 800 is the requested size, and with centerCrop in loadAvatar a non-square picture
        // is cropped to a square: 1600x1200 scales by max(800/1600, 800/1200) to about 1067x800,
        // then is trimmed to 800x800.
        loadAvatar(imageView, url, 800, 800);
    }

    @Override
    public void onSingleTapConfirmed() {
    }

    /**
     * Loads url into imageView at the given target size. The placeholder shows while loading, and
     * the same default head image replaces it if the load fails. Glide is bound to the application
     * context, so the request follows the app's lifecycle rather than the calling activity's.
     */
    public static void loadAvatar(ImageView imageView, String url, int width, int height) {
        CornerTransform transformation = new CornerTransform(TUIKit.getAppContext(), 0.0F);
        RequestOptions options = new RequestOptions()
                .override(width, height)
                .centerCrop()
                .placeholder(com.tencent.qcloud.tim.uikit.R.drawable.default_head)
                .error(com.tencent.qcloud.tim.uikit.R.drawable.default_head)
                .transform(transformation);
        Glide.with(TUIKit.getAppContext()).load(url).apply(options).into(imageView);
    }
}
