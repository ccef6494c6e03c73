/*
 * Stand-in for the TV's side of "same screen" (TV picture to the phone), part of the TV stand-in
 * TvStandIn. Answers the live stream address on the TV's HTTP port (/samescreen), serves that
 * stream (the TV screen as a motion-JPEG stream, one frame every 100 ms, from tv.livePort, a free
 * port when unset) and takes the phone's touch and tilt events on UDP
 * (com.pelraren.gmsdkplugin.samescreen.socket.UdpManager's port), keeping and printing each one.
 */
package standin.tv;

import com.pelraren.gmsdkplugin.samescreen.socket.UdpManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class SameScreenServer {
    private final HttpServer live;
    private final DatagramSocket events;
    private final ExecutorService viewers = Executors.newCachedThreadPool();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger streams = new AtomicInteger();
    volatile boolean verbose;

    SameScreenServer(String bind) throws IOException {
        live = HttpServer.create(new InetSocketAddress(bind, Integer.getInteger("tv.livePort", 0)), 0);
        live.createContext("/live", this::stream);
        live.setExecutor(viewers);
        events = new DatagramSocket(null);
        events.setReuseAddress(true);
        events.bind(new InetSocketAddress(bind, UdpManager.yipingPort()));
    }

    SameScreenServer start() {
        live.start();
        Thread t = new Thread(this::receive, "tv-samescreen-events");
        t.setDaemon(true);
        t.start();
        return this;
    }

    void stop() {
        events.close();
        live.stop(0);
        viewers.shutdownNow();
    }

    /** the touch and tilt events received, one text datagram each */
    public List<String> events() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** how many times the live stream was opened */
    public int streamsOpened() {
        return streams.get();
    }

    /** GET /samescreen on the TV's HTTP port: the live stream address, as the phone reaches it */
    void address(HttpExchange ex) throws IOException {
        String host = ex.getLocalAddress().getAddress().getHostAddress();
        byte[] body = ("http://" + host + ":" + live.getAddress().getPort() + "/live").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(HttpExchange ex) throws IOException {
        int n = streams.incrementAndGet();
        System.out.println("TV 同屏: 直播被打开 (" + n + ") by " + ex.getRemoteAddress());
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int frame = 0; !Thread.currentThread().isInterrupted(); frame++) {
                byte[] jpeg = frame(frame);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the phone closed the stream
        }
    }

    /** the TV screen: a bar that moves with each frame */
    private static byte[] frame(int n) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 320, 180);
        g.setColor(new Color(0x2E7D32));
        g.fillRect((n * 8) % 320, 0, 40, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private void receive() {
        byte[] buf = new byte[512];
        while (!events.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                events.receive(p);
                String event = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                received.add(event);
                if (verbose) {
                    System.out.println("[tv] 同屏事件 " + event);
                }
            } catch (IOException e) {
                if (!events.isClosed()) {
                    System.err.println("TV same-screen events: " + e);
                }
            }
        }
    }
}
