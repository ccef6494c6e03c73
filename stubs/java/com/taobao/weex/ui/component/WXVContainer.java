// Stand-in for the Weex runtime (uni-app's host engine, served by no registry here): a component
// that holds other components and puts their views into its own.
package com.taobao.weex.ui.component;

import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.ArrayList;
import java.util.List;

public abstract class WXVContainer<T extends ViewGroup> extends WXComponent<T> {
    private final List<WXComponent> mChildren = new ArrayList<>();

    public WXVContainer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    public void addChild(WXComponent child) {
        mChildren.add(child);
        // Real Weex only records the child in addChild and adds its view later; this stub adds the
        // view at once, filling the parent.
        getHostView().addView(child.getHostView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public List<WXComponent> getChildren() {
        return mChildren;
    }

    @Override
    public void onActivityResume() {
        for (WXComponent child : mChildren) {
            child.onActivityResume();
        }
    }

    @Override
    public void onActivityPause() {
        for (WXComponent child : mChildren) {
            child.onActivityPause();
        }
    }

    @Override
    public void onActivityDestroy() {
        for (WXComponent child : mChildren) {
            child.onActivityDestroy();
        }
    }
}
