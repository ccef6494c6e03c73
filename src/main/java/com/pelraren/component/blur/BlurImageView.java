/*
 * Weex component that shows an ImageView and loads the image given by its url property in blurred
 * form through ImageLoader.
 */
package com.pelraren.component.blur;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.ImageView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.pelraren.uttils.ImageLoader;

public class BlurImageView extends WXComponent<ImageView> {

    private ImageLoader imageLoader;

    public BlurImageView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected ImageView initComponentHostView(Context context) {

        // setUrl uses this loader together with the host view, so both are created here.
        imageLoader = new ImageLoader(context);

        ImageView imageView = new ImageView(context);
        // FIT_XY stretches the image to the view's bounds without keeping its aspect ratio; the
        // black background shows wherever no image pixels cover the view.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(Color.BLACK);
        return imageView;
    }

    @WXComponentProp(name = "url")
    public void setUrl(String url) {
        Log.e("BlurImageView", "拿到图片地址：" + url);
        // Each new url value starts a fresh blurred load into the same host view.
        imageLoader.loadImageByBlur(getContext(), getHostView(), url);
    }

    /**
     * The lifecycle overrides only pass through to WXComponent.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

}
