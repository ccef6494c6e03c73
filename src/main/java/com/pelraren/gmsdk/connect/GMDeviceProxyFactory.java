/*
 * Lazily creates one GMDeviceProxy on the first call and returns it to every caller. The volatile
 * field and the recheck inside the lock make concurrent first calls build just one.
 */
package com.pelraren.gmsdk.connect;

/**
 * 整个应用共用一个设备连接
 */
public class GMDeviceProxyFactory {
    private static volatile IGMDeviceProxy sProxy;

    public static IGMDeviceProxy createDeviceProxy() {
        if (sProxy == null) {
            synchronized (GMDeviceProxyFactory.class) {
                if (sProxy == null) {
                    sProxy = new GMDeviceProxy();
                }
            }
        }
        return sProxy;
    }
}
