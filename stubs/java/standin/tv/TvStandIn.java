/*
 * Stand-in for the projector/TV that the app controls (no such device exists here). One program:
 * answers LAN discovery (UDP), accepts the control link (TCP, one JSON message per line, as
 * com.pelraren.gmsdk.connect.GMDeviceProxy speaks it), shows and checks a pairing code, keeps its own
 * state (name, volume, modes, apps, received files), serves its HTTP files on port 16741 and runs
 * the keystone demo's commands ({@link KeystoneServer}, port 9988) and, under the TV's name, the DLNA
 * renderer that phone mirroring plays on ({@link DlnaRendererStandIn}, SSDP on dmc.ssdp.port).
 * Settings are Java system properties, see the README.
 */
package standin.tv;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelraren.gmsdk.bean.reply.ReplySendCmdDealPacket.SendCmdDealBean;
import com.pelraren.gmsdk.bean.send.GMKeyCommand;
import com.pelraren.gmsdk.connect.GMDeviceProxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import standin.dlna.DlnaRendererStandIn;

/**
 * The TV's state is kept in plain fields that control messages change and tests read back. Unlike
 * the device it imitates, nothing here moves a lens, installs an app, writes a file or draws on a
 * screen.
 */
public class TvStandIn {
    private static final String ICON_PATH = "/data/data/com.pelraren.vcontrol/app_appDatas/";
    private static final String LAUNCHER = "com.pelraren.launcher";

    private final Gson gson = new Gson();
    private final long startTime = System.currentTimeMillis();
    private final String pid = System.getProperty("tv.pid", "PP2W");
    private final String productName = System.getProperty("tv.productName", "mangosteen_W1");
    private final String mac = System.getProperty("tv.mac", "02:00:00:00:00:01");
    private final String btMac = System.getProperty("tv.btMac", "02:00:00:00:00:02");
    private final int versionCode = Integer.getInteger("tv.versionCode", 20100);
    private final String fixedAuthCode = System.getProperty("tv.authCode");
    private final String bind = System.getProperty("tv.bind", "127.0.0.1");
    private final int httpPort = Integer.getInteger("tv.httpPort", 16741);

    private volatile boolean verbose;
    private DatagramSocket discovery;
    private ServerSocket control;
    private HttpServer http;
    private KeystoneServer keystone;
    private DlnaRendererStandIn renderer;
    private SameScreenServer sameScreen;
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    private final List<Socket> sessions = Collections.synchronizedList(new ArrayList<>());
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    // the TV's own state
    private String name = System.getProperty("tv.name", "PelrarenTV");
    private int volume = 30;
    private final int maxVolume = 100;
    private boolean musicMode;
    private int threeD;
    private int pictureMode;
    private int focus = 50;
    private int cacheCleans;
    private int autoFocusRuns;
    private String powerOffDelay;
    private String text;
    private String voice;
    private String playing;
    private String shownCode;
    private boolean curtainActive;
    private String currentApp = LAUNCHER;
    private final Set<String> bonded = new HashSet<>();
    private final Map<String, JsonObject> apps = new LinkedHashMap<>();
    private final List<JsonObject> records = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        TvStandIn tv = start();
        tv.verbose = true;
        tv.sameScreen.verbose = true;
        System.out.println("TV stand-in " + tv.name + " (" + tv.productName + "): discovery udp " + GMDeviceProxy.discoveryPort()
                + ", control tcp " + GMDeviceProxy.controlPort() + ", http " + tv.httpPort
                + ", keystone " + Integer.getInteger("tv.keystonePort", 9988) + " on " + tv.bind
                + "; DLNA renderer ssdp " + tv.renderer.getSsdpPort() + ", http " + tv.renderer.getHttpPort() + " on 127.0.0.1");
        Thread.currentThread().join();
    }

    /** starts the TV with the settings from the system properties */
    public static TvStandIn start() throws IOException {
        TvStandIn tv = new TvStandIn();
        tv.app("设置", "com.pelraren.settings", true);
        tv.app("桌面", LAUNCHER, true);
        tv.app("视频", "com.pelraren.video", false);
        tv.discovery = new DatagramSocket(null);
        tv.discovery.setReuseAddress(true);
        tv.discovery.bind(new InetSocketAddress(tv.bind, GMDeviceProxy.discoveryPort()));
        tv.control = new ServerSocket();
        tv.control.setReuseAddress(true);
        tv.control.bind(new InetSocketAddress(tv.bind, GMDeviceProxy.controlPort()));
        tv.http = HttpServer.create(new InetSocketAddress(tv.bind, tv.httpPort), 0);
        tv.http.createContext("/", tv::serve);
        tv.sameScreen = new SameScreenServer(tv.bind).start();
        tv.http.createContext("/samescreen", tv.sameScreen::address);
        tv.http.start();
        tv.keystone = new KeystoneServer(Integer.getInteger("tv.keystonePort", 9988), tv.productName).start();
        tv.renderer = new DlnaRendererStandIn(tv.name, null, Integer.getInteger("dmc.ssdp.port", 1900),
                Integer.getInteger("tv.dlnaHttpPort", 0)).start();
        thread(tv::discover, "tv-discovery");
        thread(tv::accept, "tv-control");
        return tv;
    }

    public void stop() {
        discovery.close();
        try {
            control.close();
        } catch (IOException ignored) {
        }
        synchronized (sessions) {
            for (Socket s : sessions) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
        http.stop(0);
        keystone.stop();
        renderer.stop();
        sameScreen.stop();
        downloads.shutdownNow();
    }

    private static void thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void app(String appName, String packageName, boolean system) {
        JsonObject a = new JsonObject();
        a.addProperty("appName", appName);
        a.addProperty("packageName", packageName);
        a.addProperty("versionCode", 1);
        a.addProperty("appVersioncode", "1.0");
        a.addProperty("systemApp", system);
        a.addProperty("length", 0L);
        apps.put(packageName, a);
    }

    // ---- what tests read ----

    /** the keystone demo's command server */
    public KeystoneServer keystone() {
        return keystone;
    }

    /** the DLNA renderer that mirroring plays on */
    public DlnaRendererStandIn renderer() {
        return renderer;
    }

    /** the same-screen side: live stream and touch/tilt events */
    public SameScreenServer sameScreen() {
        return sameScreen;
    }

    /** every control message received, one JSON line each */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** the pairing code on screen, null when none is shown */
    public synchronized String shownCode() {
        return shownCode;
    }

    public synchronized String name() {
        return name;
    }

    public synchronized int volume() {
        return volume;
    }

    public synchronized String currentApp() {
        return currentApp;
    }

    public synchronized List<String> appPackages() {
        return new ArrayList<>(apps.keySet());
    }

    public synchronized String playing() {
        return playing;
    }

    /** the rest of the TV's state, by name */
    public synchronized Map<String, Object> state() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("threeD", threeD);
        m.put("pictureMode", pictureMode);
        m.put("focus", focus);
        m.put("autoFocusRuns", autoFocusRuns);
        m.put("musicMode", musicMode);
        m.put("cacheCleans", cacheCleans);
        m.put("powerOffDelay", powerOffDelay);
        m.put("text", text);
        m.put("voice", voice);
        m.put("curtainActive", curtainActive);
        m.put("records", records.size());
        return m;
    }

    // ---- discovery ----

    private void discover() {
        byte[] buf = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                discovery.receive(p);
                if (!GMDeviceProxy.SEARCH.equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim())) {
                    continue;
                }
                JsonObject o = device(null);
                byte[] reply = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (!discovery.isClosed()) {
                    System.err.println("TV discovery: " + e);
                }
            }
        }
    }

    private synchronized JsonObject device(String ip) {
        JsonObject o = new JsonObject();
        if (ip != null) {
            o.addProperty("ip", ip);
        }
        o.addProperty("name", name);
        o.addProperty("pid", pid);
        o.addProperty("productName", productName);
        o.addProperty("mac", mac);
        o.addProperty("bluetoothMacAddress", btMac);
        o.addProperty("versionCode", versionCode);
        return o;
    }

    // ---- control link ----

    private void accept() {
        while (!control.isClosed()) {
            try {
                Socket s = control.accept();
                sessions.add(s);
                thread(() -> session(s), "tv-session");
            } catch (IOException e) {
                if (!control.isClosed()) {
                    System.err.println("TV control: " + e);
                }
            }
        }
    }

    /** one phone's control link */
    private final class Session {
        final Socket socket;
        final Writer out;
        boolean paired;
        String phoneUid;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void reply(int action, JsonObject o) {
            o.addProperty("action", action);
            String line = gson.toJson(o);
            synchronized (out) {
                try {
                    out.write(line + "\n");
                    out.flush();
                } catch (IOException e) {
                    System.err.println("TV reply: " + e);
                }
            }
        }

        void state(int action, int state, boolean withDevice) {
            JsonObject status = new JsonObject();
            status.addProperty("state", state);
            if (withDevice) {
                status.add("gmDevice", device(socket.getLocalAddress().getHostAddress()));
            }
            JsonObject o = new JsonObject();
            o.add("status", status);
            reply(action, o);
        }
    }

    private void session(Socket s) {
        try {
            Session session = new Session(s);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                received.add(line);
                if (verbose && !line.contains("\"action\":" + GMDeviceProxy.ACTION_HEARTBEAT + "}")) {
                    System.out.println("[tv] " + line);
                }
                try {
                    handle(session, JsonParser.parseString(line).getAsJsonObject());
                } catch (RuntimeException e) {
                    System.err.println("TV: bad message " + line + ": " + e);
                }
            }
        } catch (SocketException ignored) {
            // closed
        } catch (IOException e) {
            System.err.println("TV session: " + e);
        } finally {
            sessions.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key, int def) {
        try {
            String v = str(o, key);
            return v == null ? def : (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    private void handle(Session session, JsonObject o) throws IOException {
        int action = o.get("action").getAsInt();
        switch (action) {
            case GMDeviceProxy.ACTION_HEARTBEAT:
                session.reply(action, new JsonObject());
                return;
            case GMDeviceProxy.ACTION_CONNECT:
                session.paired = true;
                session.state(action, SendCmdDealBean.CONNECT_DEVICE_SUCCESS, true);
                return;
            case GMDeviceProxy.ACTION_SHOW_AUTH_CODE: {
                session.phoneUid = str(o, "phoneUid");
                boolean known;
                synchronized (this) {
                    known = bonded.contains(session.phoneUid);
                    if (!known) {
                        // A random four-digit code is made for each request, or the fixed
                        // tv.authCode is used. It is printed to the console instead of being shown
                        // on a screen.
                        shownCode = fixedAuthCode != null ? fixedAuthCode : String.format("%04d", new Random().nextInt(10000));
                        System.out.println("TV 显示配对码: " + shownCode + " (" + str(o, "phoneName") + ")");
                    }
                }
                session.paired = known;
                session.state(action, known ? SendCmdDealBean.CONNECT_DEVICE_SUCCESS : SendCmdDealBean.SET_SUCCESS, known);
                return;
            }
            case GMDeviceProxy.ACTION_SEND_AUTH_CODE: {
                boolean ok;
                synchronized (this) {
                    ok = shownCode != null && shownCode.equals(str(o, "authCode"));
                    if (ok) {
                        shownCode = null;
                        session.phoneUid = str(o, "phoneUid");
                        bonded.add(session.phoneUid);
                    }
                }
                session.paired |= ok;
                session.state(action, ok ? SendCmdDealBean.CONNECT_DEVICE_SUCCESS : SendCmdDealBean.SET_FAIL, ok);
                return;
            }
            case GMDeviceProxy.ACTION_CANCEL_AUTH:
                synchronized (this) {
                    shownCode = null;
                }
                return;
            case GMDeviceProxy.ACTION_DISCONNECT:
                session.socket.close();
                return;
            default:
                break;
        }
        if (!session.paired) {
            System.err.println("TV: not paired, ignored action " + action);
            return;
        }
        synchronized (this) {
            control(session, action, o);
        }
    }

    /** a command from a paired phone; runs with the TV's state locked */
    private void control(Session session, int action, JsonObject o) {
        JsonObject r = new JsonObject();
        switch (action) {
            case GMDeviceProxy.ACTION_DEVICE_INFO:
                session.reply(action, deviceInfo());
                break;
            case GMDeviceProxy.ACTION_THREE_D:
            case GMDeviceProxy.ACTION_IMAGE_MODE: {
                int value = num(o, "value", -1);
                boolean ok = value >= 0 && value <= 5;
                if (ok && action == GMDeviceProxy.ACTION_THREE_D) {
                    threeD = value;
                } else if (ok) {
                    pictureMode = value;
                }
                r.addProperty("status", ok ? 1 : 0);
                r.addProperty("msg", ok ? "设置成功" : "不支持此模式");
                session.reply(action, r);
                break;
            }
            case GMDeviceProxy.ACTION_SMOOTH_FOCUS:
                // The focus value is only stored, clamped to 0..100, and no lens moves. A value
                // that cannot be parsed makes num return Integer.MIN_VALUE, which the clamp turns
                // into 0.
                focus = Math.max(0, Math.min(100, num(o, "value", focus)));
                break;
            case GMDeviceProxy.ACTION_AUTO_FOCUS:
                // Auto focus is only counted in autoFocusRuns, and success is reported at once.
                autoFocusRuns++;
                session.state(action, SendCmdDealBean.SET_SUCCESS, false);
                break;
            case GMDeviceProxy.ACTION_CLEAN_CACHE:
                // Cache cleaning is only counted, and no reply is sent.
                cacheCleans++;
                break;
            case GMDeviceProxy.ACTION_USER_TEXT:
                text = str(o, "text");
                break;
            case GMDeviceProxy.ACTION_POWER_OFF_DELAY:
                powerOffDelay = str(o, "time");
                break;
            case GMDeviceProxy.ACTION_VOICE:
                voice = str(o, "msg");
                break;
            case GMDeviceProxy.ACTION_SCREEN_SHOT:
                r.addProperty("url", "http://" + session.socket.getLocalAddress().getHostAddress() + ":" + httpPort + "/screenshot.png");
                session.reply(action, r);
                break;
            case GMDeviceProxy.ACTION_MUSIC_MODE:
                musicMode = true;
                session.state(action, SendCmdDealBean.SET_SUCCESS, false);
                break;
            case GMDeviceProxy.ACTION_SET_NAME: {
                String newName = str(o, "name");
                boolean ok = newName != null && !newName.trim().isEmpty();
                if (ok) {
                    name = newName.trim();
                }
                session.state(action, ok ? SendCmdDealBean.SET_SUCCESS : SendCmdDealBean.SET_FAIL, false);
                break;
            }
            case GMDeviceProxy.ACTION_SET_VOLUME: {
                int v = num(o, "volume", -1);
                boolean ok = v >= 0 && v <= maxVolume;
                if (ok) {
                    volume = v;
                }
                session.state(action, ok ? SendCmdDealBean.SET_SUCCESS : SendCmdDealBean.SET_FAIL, false);
                break;
            }
            case GMDeviceProxy.ACTION_CURTAIN:
                session.reply(action, curtain(num(o, "mode", 0), str(o, "content")));
                break;
            case GMDeviceProxy.ACTION_KEY:
                // Only volume up, volume down and home change any state. Every other key is
                // accepted and dropped.
                key(num(o, "key", -1), o.has("state") ? num(o, "state", 0) : null);
                break;
            case GMDeviceProxy.ACTION_MOUSE:
                // Mouse events are accepted and dropped, so no pointer moves.
                break;
            case GMDeviceProxy.ACTION_NORMAL_MSG:
                command(session, JsonParser.parseString(str(o, "msg")).getAsJsonObject());
                break;
            case GMDeviceProxy.ACTION_FILE_RECORD: {
                JsonArray list = new JsonArray();
                for (JsonObject rec : records) {
                    list.add(rec);
                }
                r.add("filespath", list);
                session.reply(action, r);
                break;
            }
            case GMDeviceProxy.ACTION_APP_LIST:
                r.addProperty("imagePath", "http://" + session.socket.getLocalAddress().getHostAddress() + ":" + httpPort + "/applist");
                session.reply(action, r);
                break;
            default:
                System.err.println("TV: unknown action " + action);
        }
    }

    private JsonObject deviceInfo() {
        JsonObject d = new JsonObject();
        JsonObject app = apps.get(currentApp);
        d.addProperty("packageApp", currentApp);
        d.addProperty("deviceApp", app == null ? "" : str(app, "appName"));
        d.addProperty("runtime", System.currentTimeMillis() - startTime);
        d.addProperty("pid", pid);
        d.addProperty("deviceName", name);
        d.addProperty("deviceMode", productName);
        d.addProperty("mst", "1");
        d.addProperty("tips", "0");
        d.addProperty("wifiAp", false);
        d.addProperty("productName", productName);
        d.addProperty("deviceUpdateInfo", "");
        d.addProperty("bluetoothMacAddress", btMac);
        d.addProperty("bluetoothName", name);
        d.addProperty("isMusicMode", musicMode);
        d.addProperty("maxVolume", maxVolume);
        d.addProperty("currentVolume", volume);
        d.addProperty("temperature", "42");
        d.addProperty("tvVersion", String.valueOf(versionCode));
        d.addProperty("deviceModel", productName);
        d.addProperty("androidVersion", "9");
        d.addProperty("wifiMac", mac);
        d.addProperty("pictureMode", pictureMode);
        d.addProperty("current3DFormat", threeD);
        return d;
    }

    private JsonObject curtain(int mode, String content) {
        int state;
        String msg;
        if (mode == 1) {
            curtainActive = true;
            state = 1;
            msg = "进入幕布对齐";
        } else if (mode == 5) {
            curtainActive = false;
            state = 1;
            msg = "退出幕布对齐";
        } else if (mode != 4) {
            state = 13;
            msg = "不支持的对齐模式";
        } else if (!curtainActive) {
            state = 11;
            msg = "请先进入幕布对齐";
        } else {
            boolean ok;
            try {
                JsonObject data = JsonParser.parseString(content).getAsJsonObject();
                ok = data.size() >= 9;
                for (Map.Entry<String, JsonElement> e : data.entrySet()) {
                    e.getValue().getAsDouble();
                }
            } catch (RuntimeException e) {
                ok = false;
            }
            state = ok ? 1 : 12;
            msg = ok ? "幕布对齐完成" : "校正数据有误";
        }
        JsonObject status = new JsonObject();
        status.addProperty("state", state);
        status.addProperty("msgX", msg);
        JsonObject r = new JsonObject();
        r.add("status", status);
        return r;
    }

    private void key(int key, Integer state) {
        boolean press = state == null || state == GMKeyCommand.GMKeyEventStateDown;
        if (!press) {
            return;
        }
        if (key == GMKeyCommand.GMKeyEventVolumeUp) {
            volume = Math.min(maxVolume, volume + 1);
        } else if (key == GMKeyCommand.GMKeyEventVolumeDown) {
            volume = Math.max(0, volume - 1);
        } else if (key == GMKeyCommand.GMKeyEventHome) {
            currentApp = LAUNCHER;
        }
    }

    /** a VcontrolCmd sent with sendNormalMsg */
    private void command(Session session, JsonObject cmd) {
        int code = num(cmd, "cmd", 0);
        if (code == 20000 && cmd.has("controlCmd")) {
            JsonObject c = cmd.getAsJsonObject("controlCmd");
            String pkg = str(c, "packageName");
            int what = num(c, "action", 0);
            if (num(c, "type", 0) == 7 && what == 1 && apps.containsKey(pkg)) {
                currentApp = pkg;
            } else if (num(c, "type", 0) == 7 && what == 2 && apps.containsKey(pkg) && !apps.get(pkg).get("systemApp").getAsBoolean()) {
                apps.remove(pkg);
                if (pkg.equals(currentApp)) {
                    currentApp = LAUNCHER;
                }
            }
        } else if (code == 30200 && cmd.has("customPlay")) {
            JsonObject play = cmd.getAsJsonObject("customPlay");
            JsonArray list = play.getAsJsonArray("playList");
            int type = num(play, "type", -1);
            if (type == 3 || type == 20 || type == 22 || type == 23) {
                List<JsonObject> items = new ArrayList<>();
                for (JsonElement e : list) {
                    items.add(e.getAsJsonObject());
                }
                downloads.execute(() -> receive(session, type, items));
            } else if (list != null && list.size() > 0) {
                int index = Math.max(0, Math.min(list.size() - 1, num(play, "index", 0)));
                playing = str(list.get(index).getAsJsonObject(), "url");
            }
        } else if (code == 30000 && cmd.has("thirdPlay")) {
            playing = gson.toJson(cmd.get("thirdPlay"));
        }
    }

    /** downloads pushed files (or an APK) from the phone, reporting progress from the bytes got */
    private void receive(Session session, int type, List<JsonObject> items) {
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i);
            String title = str(item, "title");
            String url = str(item, "url");
            if (title == null && url != null) {
                title = url.substring(url.lastIndexOf('/') + 1);
            }
            String pkg = str(item, "packageName");
            String savepath = "/sdcard/pelraren/" + title;
            int queue = items.size() - i;
            long size = -1;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                long total = c.getContentLengthLong();
                progress(session, queue, title, 0, savepath, pkg);
                long got = 0;
                int last = 0;
                // Downloaded bytes are counted and then discarded. The savepath reported to the
                // phone is never written.
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        got += n;
                        int p = total > 0 ? (int) (got * 100 / total) : 0;
                        if (p >= last + 10 && p < 100) {
                            last = p;
                            progress(session, queue, title, p, savepath, pkg);
                        }
                    }
                }
                if (total > 0 && got != total) {
                    throw new IOException("got " + got + " of " + total + " bytes");
                }
                size = got;
            } catch (IOException | RuntimeException e) {
                System.err.println("TV download " + url + ": " + e);
            }
            if (size < 0) {
                progress(session, queue, title, -1, savepath, pkg);
                continue;
            }
            // a TV may report a finished file more than once (tv.doneReports, 1 unless set)
            for (int n = Integer.getInteger("tv.doneReports", 1); n > 0; n--) {
                progress(session, queue, title, 100, savepath, pkg);
            }
            synchronized (this) {
                if (type == 3 && pkg != null) {
                    // The APK is not installed. It only joins the app list under its title, with
                    // the downloaded byte count as its length.
                    app(title, pkg, false);
                    apps.get(pkg).addProperty("length", size);
                    String version = str(item, "versionCode");
                    if (version != null && version.matches("\\d+")) {
                        apps.get(pkg).addProperty("versionCode", Integer.parseInt(version));
                    }
                } else {
                    JsonObject rec = new JsonObject();
                    rec.addProperty("Filepath", savepath);
                    rec.addProperty("Type", type == 20 ? "video" : type == 23 ? "document" : "image/music");
                    rec.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    rec.addProperty("Imagepath", type == 22 ? savepath : "");
                    records.add(rec);
                }
            }
            if (type == 3 && pkg != null) {
                JsonObject info = new JsonObject();
                info.addProperty("packagename", pkg);
                JsonObject r = new JsonObject();
                r.add("installInfo", info);
                session.reply(GMDeviceProxy.ACTION_INSTALL_DONE, r);
            }
        }
    }

    private void progress(Session session, int queue, String filename, int progress, String savepath, String pkg) {
        JsonObject info = new JsonObject();
        info.addProperty("queueCount", queue);
        info.addProperty("filename", filename);
        info.addProperty("progress", progress);
        info.addProperty("savepath", savepath);
        info.addProperty("packagename", pkg);
        JsonObject r = new JsonObject();
        r.add("downloadInfo", info);
        session.reply(GMDeviceProxy.ACTION_TRANSFER_PROGRESS, r);
    }

    // ---- HTTP on 16741: app list, icons, screenshot ----

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        String type = "image/png";
        synchronized (this) {
            if (path.equals("/applist")) {
                JsonObject o = new JsonObject();
                JsonArray list = new JsonArray();
                for (JsonObject a : apps.values()) {
                    list.add(a);
                }
                o.add("appList", list);
                body = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else if (path.startsWith(ICON_PATH) && path.endsWith(".pelraren")) {
                String pkg = path.substring(ICON_PATH.length(), path.length() - ".pelraren".length());
                if (apps.containsKey(pkg)) {
                    // The icon is a generated one-colour square whose colour comes from the
                    // package name's hash, not the app's real icon.
                    body = png(96, 96, new Color(0x3366CC ^ (pkg.hashCode() & 0x7F7F7F)));
                }
            } else if (path.equals("/screenshot.png")) {
                // The screenshot is a single colour: dark grey while the launcher is current,
                // green otherwise. It never shows real screen contents.
                body = png(320, 180, currentApp.equals(LAUNCHER) ? Color.DARK_GRAY : new Color(0x2E7D32));
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** a plain one-colour picture */
    private static byte[] png(int w, int h, Color color) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
