// Stand-in for the Weex runtime (uni-app's host engine, served by no registry here): a JS function
// handed to native code. invoke calls it once (JS drops it after), invokeAndKeepAlive keeps it.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
