// Stand-in for the Weex runtime (uni-app's host engine, served by no registry here): the registry
// of native modules and components by the name the JS side uses for them.
package com.taobao.weex;

import com.taobao.weex.common.Destroyable;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    private static final Map<String, Class<? extends WXModule>> sModules = new HashMap<>();
    private static final Map<String, Class<? extends WXComponent>> sComponents = new HashMap<>();

    public static synchronized boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) {
        sModules.put(moduleName, moduleClass);
        return true;
    }

    public static synchronized boolean registerComponent(String type, Class<? extends WXComponent> componentClass) {
        sComponents.put(type, componentClass);
        return true;
    }

    static synchronized Class<? extends WXModule> getModuleClass(String moduleName) {
        return sModules.get(moduleName);
    }

    static synchronized Class<? extends WXComponent> getComponentClass(String type) {
        return sComponents.get(type);
    }

    /** A module that is told when its instance is destroyed. */
    public abstract static class DestroyableModule extends WXModule implements Destroyable {
    }
}
