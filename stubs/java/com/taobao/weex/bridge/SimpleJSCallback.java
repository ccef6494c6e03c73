// Stand-in for the Weex runtime (uni-app's host engine, served by no registry here): the JSCallback
// the host hands to a module for a JS function argument; payloads go to the instance's receiver,
// the JS side of this host.
package com.taobao.weex.bridge;

import com.taobao.weex.WXSDKInstance;

public class SimpleJSCallback implements JSCallback {
    private final WXSDKInstance instance;
    private final String callbackId;
    private boolean released;

    public SimpleJSCallback(WXSDKInstance instance, String callbackId) {
        this.instance = instance;
        this.callbackId = callbackId;
    }

    @Override
    public void invoke(Object data) {
        deliver(data, false);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        deliver(data, true);
    }

    private void deliver(Object data, boolean keepAlive) {
        synchronized (this) {
            // After a one-shot invoke the JS function is gone; later calls reach nobody.
            if (released) {
                return;
            }
            released = !keepAlive;
        }
        instance.deliverCallback(callbackId, data, keepAlive);
    }
}
