// Stand-in for the Weex runtime (uni-app's host engine, served by no registry here): something the
// instance destroys with itself.
package com.taobao.weex.common;

public interface Destroyable {
    void destroy();
}
