// Stand-in for the Weex runtime (uni-app's host engine, served by no registry here): what the JS
// side says about a component it creates: its ref, type, parent and attributes.
package com.taobao.weex.ui.action;

import java.util.Map;

public class BasicComponentData {
    private final String ref;
    private final String componentType;
    private final String parentRef;
    private final Map<String, Object> attrs;

    public BasicComponentData(String ref, String componentType, String parentRef, Map<String, Object> attrs) {
        this.ref = ref;
        this.componentType = componentType;
        this.parentRef = parentRef;
        this.attrs = attrs;
    }

    public String getRef() {
        return ref;
    }

    public String getComponentType() {
        return componentType;
    }

    public String getParentRef() {
        return parentRef;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }
}
