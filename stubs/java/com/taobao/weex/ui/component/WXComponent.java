// Stand-in for the Weex runtime (uni-app's host engine, served by no registry here): base of a
// native component; it makes its host view once and sets each attribute through the method marked
// @WXComponentProp with that name.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final WXVContainer mParent;
    private final BasicComponentData mData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mParent = parent;
        mData = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        if (mHost == null) {
            mHost = initComponentHostView(getContext());
        }
    }

    public void updateProperties(Map<String, Object> attrs) {
        for (Map.Entry<String, Object> attr : attrs.entrySet()) {
            for (Method method : getClass().getMethods()) {
                WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
                if (prop != null && prop.name().equals(attr.getKey()) && method.getParameterTypes().length == 1) {
                    try {
                        Object value = TypeUtils.cast(attr.getValue(), method.getGenericParameterTypes()[0], ParserConfig.getGlobalInstance());
                        method.invoke(this, value);
                    } catch (Exception e) {
                        // A setter that fails here throws out of updateProperties, naming the
                        // component type and prop; Weex itself logs such a failure and goes on
                        // with the other attributes.
                        throw new RuntimeException("component " + mData.getComponentType() + " prop " + attr.getKey(), e);
                    }
                }
            }
        }
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public T getHostView() {
        return mHost;
    }

    public WXSDKInstance getInstance() {
        return mInstance;
    }

    public WXVContainer getParent() {
        return mParent;
    }

    public String getRef() {
        return mData.getRef();
    }

    public void onActivityCreate() {
    }

    public void onActivityStart() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
    }
}
