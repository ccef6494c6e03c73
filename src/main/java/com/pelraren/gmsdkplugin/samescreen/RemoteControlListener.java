/*
 * Sends each touch on the mirrored screen to the TV as one "touch,action,pointer,x,y" UDP message.
 */
package com.pelraren.gmsdkplugin.samescreen;

import com.pelraren.gmsdkplugin.samescreen.socket.UdpManager;

import java.util.Locale;

/**
 * 把同屏画面上的触摸发给电视: 报文 "touch,动作,手指,x,y" (动作 0 按下, 1 抬起, 2 移动; x, y 为 0~1).
 */
public class RemoteControlListener implements MultitouchView.OnMultitouchListener {
    private final String mIp;

    public RemoteControlListener(String ip) {
        mIp = ip;
    }

    @Override
    public void onTouch(int action, int pointerId, float x, float y) {
        // Coordinates get four decimals, so x = 0.5 is sent as "0.5000". Locale.US keeps the
        // decimal mark a dot, so it never clashes with the comma separators.
        UdpManager.getInstance().send(mIp, String.format(Locale.US, "touch,%d,%d,%.4f,%.4f", action, pointerId, x, y));
    }
}
