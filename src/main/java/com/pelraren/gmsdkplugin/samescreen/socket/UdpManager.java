/*
 * Keeps one process-wide UDP socket for the mirroring control channel. initYipingUdp records the
 * default TV IP and opens the socket. A send before that, or with no target IP, is logged and
 * dropped. Each send queues a task on one background thread, so datagrams leave in call order and
 * address lookup never blocks the caller.
 */
package com.pelraren.gmsdkplugin.samescreen.socket;

import com.pelraren.gmsdkplugin.utils.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 同屏控制通道: 触摸与重力感应事件以 UDP 文本报文发给电视 (每个事件一个报文, 见 RemoteControlListener
 * 与 MyGravityListener). 发送在单独的线程上, 不占主线程.
 */
public class UdpManager {
    private static final String TAG = "UdpManager";
    private static UdpManager sUdpManager;
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private DatagramSocket mSocket;
    private String mIp;

    /** 电视接收同屏控制报文的端口, 设置项 samescreen.udpPort */
    public static int yipingPort() {
        // Read from the system property on every datagram, with 16743 as the default, so a changed
        // property applies from the next send.
        return Integer.getInteger("samescreen.udpPort", 16743);
    }

    public static synchronized UdpManager getInstance() {
        if (sUdpManager == null) {
            sUdpManager = new UdpManager();
        }
        return sUdpManager;
    }

    /** 打开发给 ip 的通道 */
    public synchronized void initYipingUdp(String ip) {
        mIp = ip;
        try {
            // An open socket is reused, so calling this again for another TV only changes the
            // default IP.
            if (mSocket == null || mSocket.isClosed()) {
                mSocket = new DatagramSocket();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "initYipingUdp: " + e.getMessage());
        }
    }

    /** 发送一条报文给 ip (为空时给 initYipingUdp 的 ip) */
    public void send(String ip, final String msg) {
        // A null or empty ip falls back to the IP given to initYipingUdp.
        final String target = ip == null || ip.isEmpty() ? mIp : ip;
        final DatagramSocket socket;
        synchronized (this) {
            // The socket is read under the lock, and the queued task uses the one seen at call
            // time.
            socket = mSocket;
        }
        if (socket == null || target == null) {
            LogUtil.w(TAG, "send: 未初始化 " + msg);
            return;
        }
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = msg.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(target), yipingPort()));
                } catch (Exception e) {
                    LogUtil.e(TAG, "send: " + e.getMessage());
                }
            }
        });
    }
}
