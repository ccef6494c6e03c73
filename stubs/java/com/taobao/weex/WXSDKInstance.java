// Stand-in for the Weex runtime (uni-app's host engine, served by no registry here): one page of
// the host. It plays the JS side's calls by name (callModuleMethod: a registered module's
// @JSMethod with JSON arguments, on the main looper when uiThread), creates registered components
// into its container view, forwards its Activity's lifecycle, and hands callback payloads to the
// receiver that stands for the JS side.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.SimpleJSCallback;
import com.taobao.weex.common.Destroyable;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class WXSDKInstance {
    /** The JS side: receives what native code passes to a JSCallback. */
    public interface CallbackReceiver {
        void onCallback(String callbackId, Object data, boolean keepAlive);
    }

    private final Context mContext;
    private final WXVContainer<FrameLayout> mRoot;
    private final Map<String, WXModule> mModules = new HashMap<>();
    private CallbackReceiver mReceiver;
    private int mNextRef;

    public WXSDKInstance(Context context) {
        mContext = context;
        mRoot = new WXVContainer<FrameLayout>(this, null, new BasicComponentData("_root", "div", null, new HashMap<String, Object>())) {
            @Override
            protected FrameLayout initComponentHostView(Context context) {
                return new FrameLayout(context);
            }
        };
        // In Weex the root component and its view come from rendering a JS page; this stub builds
        // an empty root at once and renders nothing.
        mRoot.createView();
    }

    public Context getContext() {
        return mContext;
    }

    public Context getUIContext() {
        return mContext;
    }

    public View getContainerView() {
        return mRoot.getHostView();
    }

    public void setCallbackReceiver(CallbackReceiver receiver) {
        mReceiver = receiver;
    }

    public void deliverCallback(String callbackId, Object data, boolean keepAlive) {
        CallbackReceiver receiver = mReceiver;
        if (receiver != null) {
            receiver.onCallback(callbackId, data, keepAlive);
        }
    }

    /**
     * Calls module.method as the JS side does. args are the JS arguments in order (fastjson values);
     * a JSCallback parameter gets a callback named by the string at its place (or module.method#i).
     * A uiThread method is posted to the main looper and gives null; another runs here and gives
     * its return value.
     */
    public Object callModuleMethod(String moduleName, String methodName, JSONArray args) {
        final WXModule module = getModule(moduleName);
        final Method method = findMethod(module, methodName);
        Type[] types = method.getGenericParameterTypes();
        Class<?>[] classes = method.getParameterTypes();
        final Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args != null && i < args.size() ? args.get(i) : null;
            if (classes[i] == JSCallback.class) {
                values[i] = new SimpleJSCallback(this, arg instanceof String ? (String) arg : moduleName + "." + methodName + "#" + i);
            } else if (arg == null && classes[i].isPrimitive()) {
                values[i] = Array.get(Array.newInstance(classes[i], 1), 0);
            } else {
                values[i] = TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
            }
        }
        if (method.getAnnotation(JSMethod.class).uiThread()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    invoke(module, method, values);
                }
            });
            return null;
        }
        return invoke(module, method, values);
    }

    /** Creates a registered component with these attributes and puts its view into the page. */
    public WXComponent createComponent(String type, Map<String, Object> attrs) {
        Class<? extends WXComponent> clazz = WXSDKEngine.getComponentClass(type);
        if (clazz == null) {
            throw new IllegalArgumentException("no component registered as " + type);
        }
        try {
            WXComponent component = clazz.getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                    .newInstance(this, mRoot, new BasicComponentData(String.valueOf(++mNextRef), type, "_root", attrs));
            component.createView();
            mRoot.addChild(component);
            component.updateProperties(attrs);
            return component;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("component " + type, e);
        }
    }

    private synchronized WXModule getModule(String moduleName) {
        WXModule module = mModules.get(moduleName);
        if (module == null) {
            Class<? extends WXModule> clazz = WXSDKEngine.getModuleClass(moduleName);
            if (clazz == null) {
                throw new IllegalArgumentException("no module registered as " + moduleName);
            }
            try {
                module = clazz.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("module " + moduleName, e);
            }
            module.mWXSDKInstance = this;
            mModules.put(moduleName, module);
        }
        return module;
    }

    private static Method findMethod(WXModule module, String methodName) {
        for (Method method : module.getClass().getMethods()) {
            // Matches the Java method name only; in Weex a @JSMethod alias can give the method
            // another name on the JS side.
            if (method.getName().equals(methodName) && method.getAnnotation(JSMethod.class) != null) {
                return method;
            }
        }
        throw new IllegalArgumentException("no @JSMethod " + methodName + " in " + module.getClass().getName());
    }

    private static Object invoke(WXModule module, Method method, Object[] values) {
        try {
            return method.invoke(module, values);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(method.getName() + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(method.getName(), e);
        }
    }

    /**
     * This stub has no onActivityStart or onActivityStop, so those module and component hooks
     * never run here; Weex's instance forwards both.
     */
    public synchronized void onActivityCreate() {
        for (WXModule module : mModules.values()) {
            module.onActivityCreate();
        }
    }

    public synchronized void onActivityResume() {
        for (WXModule module : mModules.values()) {
            module.onActivityResume();
        }
        mRoot.onActivityResume();
    }

    public synchronized void onActivityPause() {
        for (WXModule module : mModules.values()) {
            module.onActivityPause();
        }
        mRoot.onActivityPause();
    }

    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : mModules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public synchronized void onActivityDestroy() {
        for (WXModule module : mModules.values()) {
            module.onActivityDestroy();
            if (module instanceof Destroyable) {
                ((Destroyable) module).destroy();
            }
        }
        mRoot.onActivityDestroy();
        mModules.clear();
    }
}
