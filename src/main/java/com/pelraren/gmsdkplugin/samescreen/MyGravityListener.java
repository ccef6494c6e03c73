/*
 * Turns each gravity reading into a "gravity,x,y,z" UDP message for the TV whose address is fixed
 * at construction.
 */
package com.pelraren.gmsdkplugin.samescreen;

import com.pelraren.gmsdkplugin.samescreen.socket.UdpManager;

import java.util.Locale;

/**
 * 把手机的倾斜发给电视: 报文 "gravity,x,y,z".
 */
public class MyGravityListener implements GravitySense.GravitySensorListener {
    private final String mIp;

    public MyGravityListener(String ip) {
        mIp = ip;
    }

    @Override
    public void onGravityChanged(float x, float y, float z) {
        // Locale.US keeps a dot as the decimal mark, so 9.81 is sent as "9.810" and never as
        // "9,810", which would add a comma-separated field.
        UdpManager.getInstance().send(mIp, String.format(Locale.US, "gravity,%.3f,%.3f,%.3f", x, y, z));
    }
}
