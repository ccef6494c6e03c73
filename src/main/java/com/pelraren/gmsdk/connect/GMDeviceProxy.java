/*
 * Runs the phone side of the TV protocol on background threads and reports results on the main
 * looper. A search re-sends its probe every second on a throwaway UDP socket and posts each new
 * sender once. One Link owns the TCP control socket and its reader thread, and all writes go
 * through the single io thread. Requests park their listener under their action number until
 * onLine gets the reply with that action, or a failure or timeout delivers the failure value. A
 * heartbeat timer closes a silent link, and linkLost clears state and may reconnect.
 */
package com.pelraren.gmsdk.connect;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelraren.gmsdk.bean.device.DeviceApp;
import com.pelraren.gmsdk.bean.device.DeviceInfo;
import com.pelraren.gmsdk.bean.device.DeviceThreeDSettingSateInfo;
import com.pelraren.gmsdk.bean.device.GMDevice;
import com.pelraren.gmsdk.bean.reply.AppListReply;
import com.pelraren.gmsdk.bean.reply.FileSendRecord;
import com.pelraren.gmsdk.bean.reply.FileTransferProgress;
import com.pelraren.gmsdk.bean.reply.InstallAppDone;
import com.pelraren.gmsdk.bean.reply.ReceiveDeviceInfoPacket;
import com.pelraren.gmsdk.bean.reply.ReplyCurtainAlignmentPacket;
import com.pelraren.gmsdk.bean.reply.ReplySendCmdDealPacket;
import com.pelraren.gmsdk.bean.reply.ReplySendCmdDealPacket.SendCmdDealBean;
import com.pelraren.gmsdk.bean.send.GMKeyCommand;
import com.pelraren.gmsdk.bean.send.VcontrolCmd;
import com.pelraren.gmsdk.callback.AGMReceivedDeviceInfoListener;
import com.pelraren.gmsdk.callback.IGMDeviceConnectedListener;
import com.pelraren.gmsdk.callback.IGMDeviceFoundListener;
import com.pelraren.gmsdk.callback.IGMReceivedScreenShotResultListener;
import com.pelraren.gmsdk.callback.MsgCallBack;
import com.pelraren.gmsdk.callback.OnThreeDSettingSateListener;
import com.pelraren.gmsdkplugin.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The device link. Discovery: a UDP datagram {@link #SEARCH} sent to the discovery address, each TV
 * answers with one JSON object (name, pid, productName, mac, bluetoothMacAddress, leboNfcUid,
 * versionCode). Control: one TCP connection to the TV's control port; each message is one line of
 * JSON whose "action" field names it; a reply carries the action of its request.
 * Settings (Java system properties): gmsdk.discovery.host (255.255.255.255), gmsdk.discovery.port
 * (16740), gmsdk.control.port (16742), gmsdk.connect.timeout ms (5000), gmsdk.heartbeat.interval ms
 * (3000).
 */
public class GMDeviceProxy implements IGMDeviceProxy {
    private static final String TAG = "GMDeviceProxy";

    /**
     * Sent as UTF-8 bytes; replies arrive on the same socket that sent it.
     */
    public static final String SEARCH = "GMSDK_SEARCH";

    /**
     * A request and its reply carry the same number, and onLine routes replies by it alone.
     * Actions 53 and 54 are pushes with no request of their own.
     */
    public static final int ACTION_CONNECT = 10;
    public static final int ACTION_SHOW_AUTH_CODE = 11;
    public static final int ACTION_SEND_AUTH_CODE = 12;
    public static final int ACTION_CANCEL_AUTH = 13;
    public static final int ACTION_DISCONNECT = 14;
    public static final int ACTION_HEARTBEAT = 15;
    public static final int ACTION_DEVICE_INFO = 20;
    public static final int ACTION_THREE_D = 21;
    public static final int ACTION_IMAGE_MODE = 22;
    public static final int ACTION_SMOOTH_FOCUS = 23;
    public static final int ACTION_AUTO_FOCUS = 24;
    public static final int ACTION_CLEAN_CACHE = 25;
    public static final int ACTION_USER_TEXT = 26;
    public static final int ACTION_POWER_OFF_DELAY = 27;
    public static final int ACTION_SCREEN_SHOT = 28;
    public static final int ACTION_VOICE = 29;
    public static final int ACTION_MUSIC_MODE = 30;
    public static final int ACTION_SET_NAME = 31;
    public static final int ACTION_SET_VOLUME = 32;
    public static final int ACTION_CURTAIN = 33;
    public static final int ACTION_KEY = 40;
    public static final int ACTION_MOUSE = 41;
    public static final int ACTION_NORMAL_MSG = 50;
    public static final int ACTION_FILE_RECORD = 51;
    public static final int ACTION_APP_LIST = 52;
    public static final int ACTION_TRANSFER_PROGRESS = 53;
    public static final int ACTION_INSTALL_DONE = 54;

    /**
     * Read on every probe, so changing the property takes effect even during a running search.
     */
    public static String discoveryHost() {
        return System.getProperty("gmsdk.discovery.host", "255.255.255.255");
    }

    /**
     * Integer.getInteger falls back to the default when the property is missing or is not a valid
     * integer.
     */
    public static int discoveryPort() {
        return Integer.getInteger("gmsdk.discovery.port", 16740);
    }

    public static int controlPort() {
        return Integer.getInteger("gmsdk.control.port", 16742);
    }

    /**
     * Also the delay after which a pending connect or show-auth reply is given up.
     */
    private static int connectTimeout() {
        return Integer.getInteger("gmsdk.connect.timeout", 5000);
    }

    /**
     * Also sets the staleness limit: three intervals without any incoming line closes the link.
     */
    private static int heartbeatInterval() {
        return Integer.getInteger("gmsdk.heartbeat.interval", 3000);
    }

    private final Gson gson = new Gson();
    /**
     * A single thread, so connects and writes never overlap and lines are written in the order
     * they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> daemon(r, "gmsdk-io"));
    /**
     * Also runs the delayed reconnect after a lost link.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "gmsdk-heartbeat"));
    /** one pending listener per request action */
    private final Map<Integer, Object> listeners = new ConcurrentHashMap<>();
    private Handler mainHandler;
    /**
     * The current control link, or null. It is replaced only on the io thread in linkTo and
     * cleared by disconnect, closeAllSocket or linkLost.
     */
    private volatile Link link;
    /**
     * Set true only by a successful connect or auth reply in onLine, and cleared whenever the link
     * is dropped.
     */
    private volatile boolean connected;
    private volatile GMDevice connectedDevice;
    /**
     * Marks the live search. A search thread keeps looping only while this still holds its own
     * socket.
     */
    private volatile DatagramSocket searchSocket;
    private volatile MsgCallBack.IFileTranserListener fileListener;
    private volatile DeviceApp deviceApp;
    /**
     * Set through setNetChangeIsConnectToDevice and read only when a handshaken link is lost.
     */
    private volatile boolean reconnectOnNetChange;
    private volatile IGMDeviceConnectedListener connectedListener;
    /**
     * At most one pending reply timer, shared by connect and show-auth requests and guarded by
     * this object's monitor.
     */
    private Runnable connectTimeoutRunnable;
    /**
     * Never reset once true, so the heartbeat task is scheduled once for the proxy's life and
     * idles while no link exists.
     */
    private boolean heartbeatStarted;

    GMDeviceProxy() {
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        // Daemon threads never keep the process alive on their own.
        t.setDaemon(true);
        return t;
    }

    /** the main looper's handler; made again when the main looper was replaced */
    private synchronized Handler handler() {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    // ---- search ----

    @Override
    public void searchDevice(IGMDeviceFoundListener listener) {
        // No deadline: the search runs until stopSearchDevice or another searchDevice call.
        searchDevice(listener, 0, false);
    }

    @Override
    public void searchDevice(IGMDeviceFoundListener listener, boolean phoneHotspotOn) {
        searchDevice(listener, 0, phoneHotspotOn);
    }

    @Override
    public void searchDevice(final IGMDeviceFoundListener listener, final long timeoutMs, boolean phoneHotspotOn) {
        // Closing the previous socket makes the previous thread leave its loop, so only one search
        // is live at a time.
        stopSearchDevice();
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            // The 200 ms receive timeout wakes the loop regularly to check for cancellation, the
            // deadline and the next probe time, even when no TV answers.
            socket.setSoTimeout(200);
        } catch (IOException e) {
            LogUtil.e(TAG, "searchDevice: " + e);
            return;
        }
        searchSocket = socket;
        LogUtil.d(TAG, "searchDevice " + discoveryHost() + ":" + discoveryPort() + " timeout " + timeoutMs + " hotspot " + phoneHotspotOn);
        daemon(new Runnable() {
            @Override
            public void run() {
                // A timeoutMs of 0 or less means no deadline. With 3000 started at t, probes go
                // out near t, t+1000 and t+2000, and the loop ends at t+3000.
                long end = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
                long nextSend = 0;
                // The ips already reported in this search, so a TV that answers every probe is
                // posted only once.
                Set<String> found = new HashSet<>();
                byte[] request = SEARCH.getBytes(StandardCharsets.UTF_8);
                // A datagram longer than 4096 bytes is cut to that length and then fails JSON
                // parsing.
                byte[] buf = new byte[4096];
                try {
                    while (searchSocket == socket && System.currentTimeMillis() < end) {
                        if (System.currentTimeMillis() >= nextSend) {
                            socket.send(new DatagramPacket(request, request.length,
                                    InetAddress.getByName(discoveryHost()), discoveryPort()));
                            nextSend = System.currentTimeMillis() + 1000;
                        }
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        // The ip comes from the packet's source address, not from the reply body.
                        String ip = packet.getAddress().getHostAddress();
                        // A reply that is not a JSON object throws out of the loop and ends this
                        // search.
                        JsonObject o = JsonParser.parseString(new String(packet.getData(), 0,
                                packet.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
                        // Missing string keys give null, and a missing versionCode gives 0.
                        final GMDevice device = new GMDevice(ip, str(o, "name"), str(o, "pid"),
                                str(o, "productName"), str(o, "mac"), str(o, "bluetoothMacAddress"),
                                str(o, "leboNfcUid"), o.has("versionCode") ? o.get("versionCode").getAsInt() : 0);
                        if (listener != null && found.add(ip)) {
                            // Posted so that callbacks never run on the search thread.
                            handler().post(() -> listener.onDeviceFound(device));
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // Closing the socket from stopSearchDevice makes receive throw. That expected
                    // case is not logged, because searchSocket no longer points at this socket.
                    if (searchSocket == socket) {
                        LogUtil.e(TAG, "search: " + e);
                    }
                }
                boolean timedOut;
                // Uses the same monitor as stopSearchDevice, so a stop cannot interleave with this
                // check-and-clear. timedOut is true only when the search ended on its own, by
                // deadline or by an error.
                synchronized (GMDeviceProxy.this) {
                    timedOut = searchSocket == socket;
                    if (timedOut) {
                        searchSocket = null;
                    }
                }
                socket.close();
                // onTimeOut runs only for searches with a positive timeout that the caller did not
                // stop.
                if (timedOut && timeoutMs > 0 && listener != null) {
                    handler().post(listener::onTimeOut);
                }
            }
        }, "gmsdk-search").start();
    }

    private static String str(JsonObject o, String key) {
        // An absent key and JSON null both give null; a number becomes its text, so 7 gives "7".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    @Override
    public synchronized void stopSearchDevice() {
        DatagramSocket socket = searchSocket;
        searchSocket = null;
        if (socket != null) {
            socket.close();
        }
    }

    // ---- link ----

    /** the control connection to one TV and the thread that reads its replies */
    private final class Link implements Runnable {
        final String ip;
        /**
         * Created unconnected so that open() can apply the connect timeout.
         */
        final Socket socket = new Socket();
        Writer out;
        /**
         * Starts at construction, giving the heartbeat check a base before the first reply.
         */
        volatile long lastSeen = System.currentTimeMillis();

        Link(String ip) {
            this.ip = ip;
        }

        void open() throws IOException {
            // Blocks the io thread for up to connectTimeout() and throws on refusal or timeout.
            socket.connect(new InetSocketAddress(ip, controlPort()), connectTimeout());
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // The reader thread starts only after the writer exists and is named after the ip for
            // logs.
            daemon(this, "gmsdk-read-" + ip).start();
        }

        /**
         * synchronized keeps two callers from interleaving characters of different lines; each
         * line ends with '\n' and is flushed at once.
         */
        synchronized void write(String line) throws IOException {
            out.write(line);
            out.write('\n');
            out.flush();
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    // Any line, heartbeats included, counts as a sign of life for the heartbeat
                    // check.
                    lastSeen = System.currentTimeMillis();
                    // A bad line is logged and skipped instead of ending the link. For example, a
                    // line without "action" throws NullPointerException in onLine.
                    try {
                        onLine(line);
                    } catch (RuntimeException e) {
                        LogUtil.e(TAG, "bad reply " + line + ": " + e);
                    }
                }
            } catch (IOException e) {
                LogUtil.w(TAG, "link " + ip + ": " + e);
            }
            // Reached on end of stream, a read error or a local close, so every exit from the loop
            // reports through linkLost.
            linkLost(this);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                LogUtil.w(TAG, "close: " + e);
            }
        }
    }

    /** runs on the io thread: the open link to ip, opening it when there is none */
    private Link linkTo(String ip) throws IOException {
        Link current = link;
        // A link is reused only for the same ip while its socket is open; another ip tears down
        // the current link.
        if (current != null && current.ip.equals(ip) && !current.socket.isClosed()) {
            return current;
        }
        // link is cleared before close, so the old reader's linkLost sees a changed link and does
        // nothing, without reconnecting.
        if (current != null) {
            link = null;
            connected = false;
            connectedDevice = null;
            current.close();
        }
        // link is assigned only after open succeeds, so a failed connect leaves it null and the
        // exception reaches the caller.
        Link next = new Link(ip);
        next.open();
        link = next;
        // Schedules only on the first link ever; later calls return at once.
        startHeartbeat();
        return next;
    }

    private synchronized void startHeartbeat() {
        if (heartbeatStarted) {
            return;
        }
        heartbeatStarted = true;
        final int interval = heartbeatInterval();
        // Fixed delay: each run starts interval ms after the previous one finished, first at
        // interval ms.
        timer.scheduleWithFixedDelay(() -> {
            Link current = link;
            if (current == null) {
                return;
            }
            // With an interval of 3000 and the last line at t=0, checks at 3000, 6000 and 9000
            // send heartbeats, since 9000 is not more than 9000. The check at 12000 closes the
            // socket, and the reader thread then reports the loss.
            if (System.currentTimeMillis() - current.lastSeen > 3L * interval) {
                LogUtil.w(TAG, "heartbeat lost " + current.ip);
                current.close();
            } else {
                send(ACTION_HEARTBEAT, new JsonObject());
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    private void linkLost(Link lost) {
        // Closed first in every case; closing an already closed socket does nothing.
        lost.close();
        boolean wasConnected;
        synchronized (this) {
            // A stale link stops here: one already replaced, disconnected or closed by
            // closeAllSocket. Only the current link's loss clears state or reconnects.
            if (link != lost) {
                return;
            }
            link = null;
            wasConnected = connected;
            connected = false;
            connectedDevice = null;
        }
        // Pending request listeners are dropped without being called.
        listeners.clear();
        LogUtil.w(TAG, "link lost " + lost.ip);
        final IGMDeviceConnectedListener listener = connectedListener;
        // Reconnects only after a link that had completed the handshake, with the flag on and a
        // stored listener. connectDevice then runs on the timer thread after 1 s and calls that
        // same listener with the new outcome.
        if (wasConnected && reconnectOnNetChange && listener != null) {
            timer.schedule(() -> connectDevice(lost.ip, listener), 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Fire-and-forget: no listener and no failure report. With no link the line is only logged and
     * dropped.
     */
    private void send(int action, JsonObject body) {
        final Link current = link;
        if (current == null) {
            LogUtil.w(TAG, "no device link, dropped action " + action);
            return;
        }
        // Adds the action to the caller's own body object.
        body.addProperty("action", action);
        final String line = gson.toJson(body);
        io.execute(() -> {
            try {
                current.write(line);
            } catch (IOException e) {
                LogUtil.w(TAG, "send: " + e);
                // A write error ends the link the same way a read error does.
                linkLost(current);
            }
        });
    }

    /** sends a request whose reply goes to listener; with no link the listener gets the failure value */
    private void request(int action, JsonObject body, Object listener) {
        // The listener is stored before the link check. With no link it is taken back at once and
        // given the failure value on the main looper.
        if (listener != null) {
            // A second request of the same action before the reply replaces the first listener,
            // which is then never called.
            listeners.put(action, listener);
        }
        if (link == null) {
            Object pending = listeners.remove(action);
            if (pending != null) {
                deliver(pending, action, null);
            }
            return;
        }
        send(action, body);
    }

    /** opens the link to ip on the io thread, then sends; a failed connect gives the failure value */
    private void requestTo(final String ip, final int action, final JsonObject body, Object listener) {
        // Unlike request, needs no existing link: linkTo connects, or reuses the link, on the io
        // thread before writing.
        if (listener != null) {
            listeners.put(action, listener);
        }
        body.addProperty("action", action);
        final String line = gson.toJson(body);
        io.execute(() -> {
            try {
                linkTo(ip).write(line);
            } catch (IOException | RuntimeException e) {
                LogUtil.w(TAG, "connect " + ip + ": " + e);
                Object pending = listeners.remove(action);
                if (pending != null) {
                    deliver(pending, action, null);
                }
            }
        });
    }

    private void onLine(String line) {
        // Runs on the link's reader thread; a parse error propagates to run, which logs it.
        JsonObject o = JsonParser.parseString(line).getAsJsonObject();
        int action = o.get("action").getAsInt();
        // Heartbeat replies matter only for refreshing lastSeen, which run has already done.
        if (action == ACTION_HEARTBEAT) {
            return;
        }
        Object listener;
        // Transfer pushes go to the persistent fileListener, which is not removed. Every other
        // reply consumes its one-shot listener, and a reply with none waiting is dropped.
        if (action == ACTION_TRANSFER_PROGRESS || action == ACTION_INSTALL_DONE) {
            listener = fileListener;
        } else {
            listener = listeners.remove(action);
        }
        // Connect and auth replies update connection state even when no listener waits, and each
        // of them, success or not, cancels the reply timer.
        if (action == ACTION_CONNECT || action == ACTION_SHOW_AUTH_CODE || action == ACTION_SEND_AUTH_CODE) {
            SendCmdDealBean bean = gson.fromJson(o, ReplySendCmdDealPacket.class).status;
            if (bean != null && bean.state == SendCmdDealBean.CONNECT_DEVICE_SUCCESS) {
                connectedDevice = bean.getGmDevice();
                connected = true;
            }
            handler().post(this::removeConnectHandler);
        }
        if (listener != null) {
            deliver(listener, action, o);
        }
    }

    /** turns a reply (null = failed) into the listener's value and calls it on the main looper */
    private void deliver(final Object listener, int action, JsonObject o) {
        // A null o means the request failed or could not be sent. Each action turns that into its
        // own failure value.
        final Object value;
        switch (action) {
            // A GMDevice only when state is CONNECT_DEVICE_SUCCESS; any other state, or a failure,
            // gives null.
            case ACTION_CONNECT:
                SendCmdDealBean connect = o == null ? null : gson.fromJson(o, ReplySendCmdDealPacket.class).status;
                value = connect != null && connect.state == SendCmdDealBean.CONNECT_DEVICE_SUCCESS ? connect.getGmDevice() : null;
                break;
            case ACTION_DEVICE_INFO:
                value = o == null ? null : toDeviceInfo(gson.fromJson(o, ReceiveDeviceInfoPacket.class));
                break;
            case ACTION_THREE_D:
            case ACTION_IMAGE_MODE:
                value = o == null ? null : gson.fromJson(o, DeviceThreeDSettingSateInfo.class);
                break;
            case ACTION_SCREEN_SHOT:
                value = o == null ? null : str(o, "url");
                break;
            case ACTION_CURTAIN:
                value = o == null ? null : gson.fromJson(o, ReplyCurtainAlignmentPacket.class).status;
                break;
            case ACTION_FILE_RECORD:
                value = o == null ? null : gson.fromJson(o, FileSendRecord.class);
                break;
            case ACTION_APP_LIST:
                value = o == null ? null : gson.fromJson(o, AppListReply.class);
                break;
            // These two are reached only from onLine, so o is always a parsed reply here.
            case ACTION_TRANSFER_PROGRESS:
                value = gson.fromJson(o, FileTransferProgress.class);
                break;
            case ACTION_INSTALL_DONE:
                value = gson.fromJson(o, InstallAppDone.class);
                break;
            // Covers the auth actions, auto focus, music mode, name, volume and any other action.
            // A missing status or a failed request becomes a SET_FAIL bean, so these listeners
            // never get null.
            default:
                SendCmdDealBean bean = o == null ? null : gson.fromJson(o, ReplySendCmdDealPacket.class).status;
                value = bean != null ? bean : new SendCmdDealBean(SendCmdDealBean.SET_FAIL);
                break;
        }
        // Decoding stays on the calling thread; only the callback moves to the main looper.
        handler().post(() -> call(listener, value));
    }

    /**
     * The first matching interface in this order wins, so the value must fit that interface's
     * parameter type. A listener of none of these types is silently ignored.
     */
    private static void call(Object listener, Object value) {
        if (listener instanceof MsgCallBack.SendCmdDealListener) {
            ((MsgCallBack.SendCmdDealListener) listener).onReceive((SendCmdDealBean) value);
        } else if (listener instanceof IGMDeviceConnectedListener) {
            ((IGMDeviceConnectedListener) listener).onDeviceConnected((GMDevice) value);
        } else if (listener instanceof AGMReceivedDeviceInfoListener) {
            ((AGMReceivedDeviceInfoListener) listener).onReceivedDeviceInfo((DeviceInfo) value);
        } else if (listener instanceof OnThreeDSettingSateListener) {
            ((OnThreeDSettingSateListener) listener).setThreeDSettingState((DeviceThreeDSettingSateInfo) value);
        } else if (listener instanceof IGMReceivedScreenShotResultListener) {
            ((IGMReceivedScreenShotResultListener) listener).onReceivedScreenShotResult((String) value);
        } else if (listener instanceof MsgCallBack.CurtainAlignmentListener) {
            ((MsgCallBack.CurtainAlignmentListener) listener).onReceive((ReplyCurtainAlignmentPacket.StatusBean) value);
        } else if (listener instanceof MsgCallBack.IGMFileRecordListener) {
            ((MsgCallBack.IGMFileRecordListener) listener).onRecvFileRecord((FileSendRecord) value);
        } else if (listener instanceof MsgCallBack.IOnGetDeviceAppListener) {
            ((MsgCallBack.IOnGetDeviceAppListener) listener).onGetDeviceAppList((AppListReply) value);
        } else if (listener instanceof MsgCallBack.IFileTranserListener) {
            MsgCallBack.IFileTranserListener l = (MsgCallBack.IFileTranserListener) listener;
            // The two file pushes are told apart by the decoded value's type.
            if (value instanceof InstallAppDone) {
                l.onRecvTranserDone((InstallAppDone) value);
            } else {
                l.onRecvTransferProgress((FileTransferProgress) value);
            }
        }
    }

    private static DeviceInfo toDeviceInfo(ReceiveDeviceInfoPacket p) {
        DeviceInfo d = new DeviceInfo();
        // A null runtime becomes 0. deviceApp and packageApp map to activityAppName and
        // activityAppPackageName, and every other field copies by the same name.
        d.useTime = p.runtime == null ? 0 : p.runtime;
        d.pid = p.pid;
        d.activityAppName = p.deviceApp;
        d.activityAppPackageName = p.packageApp;
        d.deviceName = p.deviceName;
        d.deviceMode = p.deviceMode;
        d.mst = p.mst;
        d.tips = p.tips;
        d.wifiAp = p.wifiAp;
        d.productName = p.productName;
        d.deviceUpdateInfo = p.deviceUpdateInfo;
        d.bluetoothMacAddress = p.bluetoothMacAddress;
        d.bluetoothName = p.bluetoothName;
        d.isMusicMode = p.isMusicMode;
        d.maxVolume = p.maxVolume;
        d.currentVolume = p.currentVolume;
        d.temperature = p.temperature;
        d.tvVersion = p.tvVersion;
        d.deviceModel = p.deviceModel;
        d.systemVersion = p.systemVersion;
        d.gmuiVersion = p.gmuiVersion;
        d.androidVersion = p.androidVersion;
        d.memoryInfo = p.memoryInfo;
        d.storageSpace = p.storageSpace;
        d.wifiMac = p.wifiMac;
        d.wiredMac = p.wiredMac;
        d.deviceRom = p.deviceRom;
        d.uiVersion = p.uiVersion;
        d.pictureMode = p.pictureMode;
        d.current3DFormat = p.current3DFormat;
        d.leboNfcUid = p.leboNfcUid;
        return d;
    }

    // ---- connection and pairing ----

    @Override
    public boolean isConnectedToDevice() {
        // Needs both a completed handshake and a link object, so a link that is open but not yet
        // acknowledged reports false.
        return connected && link != null;
    }

    @Override
    public GMDevice getConnectedDevice() {
        return isConnectedToDevice() ? connectedDevice : null;
    }

    @Override
    public void connectDevice(String ip, IGMDeviceConnectedListener listener) {
        // Kept so that linkLost can reconnect with the same listener.
        connectedListener = listener;
        JsonObject body = new JsonObject();
        body.addProperty("phoneName", Build.MODEL);
        // The timer starts before the request, so a connect stuck on the io thread still ends.
        // Whichever of the timer and the reply takes the listener from the map first calls it, and
        // the other finds nothing. With the default 5000 ms, a TCP connect that itself takes the
        // full 5000 ms races the timer.
        postConnectTimeout(ACTION_CONNECT);
        requestTo(ip, ACTION_CONNECT, body, listener);
    }

    @Override
    public void disconnectDevice(String reason) {
        // State is cleared synchronously, so the reader's later linkLost finds a different link
        // and neither clears anything again nor reconnects.
        final Link current;
        synchronized (this) {
            current = link;
            link = null;
            connected = false;
            connectedDevice = null;
        }
        listeners.clear();
        if (current != null) {
            // Queued behind any earlier writes: the line {"action":14} goes out, then the socket
            // closes.
            io.execute(() -> {
                try {
                    current.write("{\"action\":" + ACTION_DISCONNECT + "}");
                } catch (IOException e) {
                    LogUtil.w(TAG, "disconnect: " + e);
                }
                current.close();
            });
        }
    }

    @Override
    public void setNetChangeIsConnectToDevice(boolean reconnect) {
        reconnectOnNetChange = reconnect;
    }

    @Override
    public void closeAllSocket() throws IOException {
        // Unlike disconnectDevice, the socket is closed on the calling thread with no disconnect
        // line. Writes still queued for it fail, and their linkLost calls are ignored as stale.
        stopSearchDevice();
        Link current;
        synchronized (this) {
            current = link;
            link = null;
            connected = false;
            connectedDevice = null;
        }
        listeners.clear();
        if (current != null) {
            current.socket.close();
        }
    }

    @Override
    public void showAuthCode(VcontrolCmd.AuthCode authCode, String ip, MsgCallBack.SendCmdDealListener listener) {
        // A null authCode cancels the pairing step instead of sending.
        if (authCode == null) {
            cancelAuth(ACTION_SHOW_AUTH_CODE);
            return;
        }
        // a caller that times the request itself says so with its timeout
        if (authCode.timeOut <= 0) {
            postConnectTimeout(ACTION_SHOW_AUTH_CODE);
        }
        // Gson leaves out the transient ip; timeOut is sent too.
        requestTo(ip, ACTION_SHOW_AUTH_CODE, gson.toJsonTree(authCode).getAsJsonObject(), listener);
    }

    @Override
    public void sendAuthCode(VcontrolCmd.AuthCode authCode, MsgCallBack.SendCmdDealListener listener) {
        if (authCode == null) {
            cancelAuth(ACTION_SEND_AUTH_CODE);
            return;
        }
        Link current = link;
        // The target is authCode.ip when present, else the current link's ip, else an empty
        // string. No reply timer is started here.
        String ip = authCode.ip != null && !authCode.ip.isEmpty() ? authCode.ip : current != null ? current.ip : "";
        requestTo(ip, ACTION_SEND_AUTH_CODE, gson.toJsonTree(authCode).getAsJsonObject(), listener);
    }

    private void cancelAuth(int action) {
        // Dropping the listener means the caller hears nothing for the cancelled request.
        listeners.remove(action);
        removeConnectHandler();
        // The cancel line goes out only when a link exists and the handshake has not completed.
        if (!connected && link != null) {
            send(ACTION_CANCEL_AUTH, new JsonObject());
        }
    }

    private synchronized void postConnectTimeout(final int action) {
        // Only one timer exists, so a new connect or show-auth request cancels the previous one.
        removeConnectHandler();
        connectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper. Taking the listener from the map means a later reply
                // finds none. A connect listener gets null, any other gets a SET_FAIL bean.
                Object pending = listeners.remove(action);
                LogUtil.w(TAG, "connect timeout, action " + action);
                if (pending != null) {
                    call(pending, action == ACTION_CONNECT ? null : new SendCmdDealBean(SendCmdDealBean.SET_FAIL));
                }
            }
        };
        handler().postDelayed(connectTimeoutRunnable, connectTimeout());
    }

    @Override
    public synchronized void removeConnectHandler() {
        // Does nothing when no timer is pending; callers on any thread go through the proxy's
        // monitor.
        if (connectTimeoutRunnable != null) {
            handler().removeCallbacks(connectTimeoutRunnable);
            connectTimeoutRunnable = null;
        }
    }

    // ---- keys ----

    private void key(int key, Integer state) {
        // Without state the body is {"key": n, "action": 40}, one full press. With state, down and
        // up travel as separate lines for a held key.
        JsonObject body = new JsonObject();
        body.addProperty("key", key);
        if (state != null) {
            body.addProperty("state", state);
        }
        send(ACTION_KEY, body);
    }

    @Override
    public void sendShortCutMenuKey() {
        key(GMKeyCommand.GMKeyEventFunction, null);
    }

    @Override
    public void sendShowOffTvMenuKey() {
        key(GMKeyCommand.GMKeyEventTurnOff, null);
    }

    @Override
    public void sendBackKey() {
        key(GMKeyCommand.GMKeyEventBack, null);
    }

    @Override
    public void sendIncreaseVolumeKey() {
        key(GMKeyCommand.GMKeyEventVolumeUp, null);
    }

    @Override
    public void sendReduceVolumeKey() {
        key(GMKeyCommand.GMKeyEventVolumeDown, null);
    }

    @Override
    public void sendMenuKey() {
        key(GMKeyCommand.GMKeyEventMenu, null);
    }

    /**
     * Each Down call needs its matching Up call to release the key on the TV.
     */
    @Override
    public void sendLeftDownKey() {
        key(GMKeyCommand.GMKeyEventLeft, GMKeyCommand.GMKeyEventStateDown);
    }

    @Override
    public void sendLeftUpKey() {
        key(GMKeyCommand.GMKeyEventLeft, GMKeyCommand.GMKeyEventStateUp);
    }

    @Override
    public void sendRightDownKey() {
        key(GMKeyCommand.GMKeyEventRight, GMKeyCommand.GMKeyEventStateDown);
    }

    @Override
    public void sendRightUpKey() {
        key(GMKeyCommand.GMKeyEventRight, GMKeyCommand.GMKeyEventStateUp);
    }

    @Override
    public void sendUpDownKey() {
        key(GMKeyCommand.GMKeyEventUp, GMKeyCommand.GMKeyEventStateDown);
    }

    @Override
    public void sendUpUpKey() {
        key(GMKeyCommand.GMKeyEventUp, GMKeyCommand.GMKeyEventStateUp);
    }

    @Override
    public void sendDownDownKey() {
        key(GMKeyCommand.GMKeyEventDown, GMKeyCommand.GMKeyEventStateDown);
    }

    @Override
    public void sendDownUpKey() {
        key(GMKeyCommand.GMKeyEventDown, GMKeyCommand.GMKeyEventStateUp);
    }

    @Override
    public void sendOKDownKey() {
        key(GMKeyCommand.GMKeyEventOk, GMKeyCommand.GMKeyEventStateDown);
    }

    @Override
    public void sendOKUpKey() {
        key(GMKeyCommand.GMKeyEventOk, GMKeyCommand.GMKeyEventStateUp);
    }

    @Override
    public void sendHomeDownKey() {
        key(GMKeyCommand.GMKeyEventHome, GMKeyCommand.GMKeyEventStateDown);
    }

    @Override
    public void sendHomeUpKey() {
        key(GMKeyCommand.GMKeyEventHome, GMKeyCommand.GMKeyEventStateUp);
    }

    @Override
    public void sendFocusLeftDown() {
        key(GMKeyCommand.GMKeyEventFocusLeft, GMKeyCommand.GMKeyEventStateDown);
    }

    @Override
    public void sendFocusLeftUp() {
        key(GMKeyCommand.GMKeyEventFocusLeft, GMKeyCommand.GMKeyEventStateUp);
    }

    @Override
    public void sendFocusRightDown() {
        key(GMKeyCommand.GMKeyEventFocusRight, GMKeyCommand.GMKeyEventStateDown);
    }

    @Override
    public void sendFocusRightUp() {
        key(GMKeyCommand.GMKeyEventFocusRight, GMKeyCommand.GMKeyEventStateUp);
    }

    @Override
    public void sendTouchMousePosition(float x, float y) {
        // x and y are sent as given floats, with no scaling here.
        JsonObject body = new JsonObject();
        body.addProperty("x", x);
        body.addProperty("y", y);
        send(ACTION_MOUSE, body);
    }

    @Override
    public void sendKeyCommand(GMKeyCommand command) {
        // Yields {"key": n} plus the action, never a "state".
        send(ACTION_KEY, gson.toJsonTree(command).getAsJsonObject());
    }

    // ---- device functions ----

    private static JsonObject body(String key, Object value) {
        // Numbers stay JSON numbers and everything else becomes text. setVolume with {"volume":
        // 30} puts 30, with {"volume": "30"} puts "30"; a null value is added as JSON null.
        JsonObject body = new JsonObject();
        if (value instanceof Number) {
            body.addProperty(key, (Number) value);
        } else {
            body.addProperty(key, value == null ? null : String.valueOf(value));
        }
        return body;
    }

    @Override
    public void sendSmoothFocus(int focal) {
        send(ACTION_SMOOTH_FOCUS, body("value", focal));
    }

    @Override
    public void send3DModeOptionWithListener(int value, OnThreeDSettingSateListener listener) {
        // The listener gets the decoded DeviceThreeDSettingSateInfo, or null when there is no
        // link.
        request(ACTION_THREE_D, body("value", value), listener);
    }

    @Override
    public void sendImageModeWithListener(int value, OnThreeDSettingSateListener listener) {
        request(ACTION_IMAGE_MODE, body("value", value), listener);
    }

    @Override
    public void sendCleanCache() {
        send(ACTION_CLEAN_CACHE, new JsonObject());
    }

    @Override
    public void sendUserText(String text) {
        // A null text is added as JSON null.
        send(ACTION_USER_TEXT, body("text", text));
    }

    @Override
    public void sendPowerOffDelay(String time) {
        send(ACTION_POWER_OFF_DELAY, body("time", time));
    }

    @Override
    public void sendScreenShot(IGMReceivedScreenShotResultListener listener) {
        // The listener gets the reply's "url" string.
        request(ACTION_SCREEN_SHOT, new JsonObject(), listener);
    }

    @Override
    public void startCurtainAlignment(int mode, String content, MsgCallBack.CurtainAlignmentListener listener) {
        JsonObject body = body("mode", mode);
        // content is added as a string, or as JSON null when it is null.
        body.addProperty("content", content);
        request(ACTION_CURTAIN, body, listener);
    }

    @Override
    public void sendNormalMsg(String json) {
        // The argument travels as an escaped JSON string under "msg", not as a nested object.
        // '{"cmd":20000}' becomes "msg":"{\"cmd\":20000}".
        send(ACTION_NORMAL_MSG, body("msg", json));
    }

    @Override
    public void setFileTranserListener(MsgCallBack.IFileTranserListener listener) {
        // Holds one listener at a time; passing null stops delivery of transfer pushes.
        fileListener = listener;
    }

    @Override
    public void getDeviceFileTransferRecord(MsgCallBack.IGMFileRecordListener listener) {
        request(ACTION_FILE_RECORD, new JsonObject(), listener);
    }

    @Override
    public void sendVoiceControl(String json) {
        send(ACTION_VOICE, body("msg", json));
    }

    @Override
    public void getDeviceInfo(AGMReceivedDeviceInfoListener listener) {
        request(ACTION_DEVICE_INFO, new JsonObject(), listener);
    }

    @Override
    public DeviceApp getDeviceApp() {
        // An in-memory value filled only through saveDeviceApp, and null until then.
        return deviceApp;
    }

    @Override
    public void saveDeviceApp(DeviceApp deviceApp) {
        this.deviceApp = deviceApp;
    }

    @Override
    public void getDeviceAppList(MsgCallBack.IOnGetDeviceAppListener listener) {
        // The listener gets the decoded AppListReply, or null on failure.
        request(ACTION_APP_LIST, new JsonObject(), listener);
    }

    @Override
    public void openAutoFocus(MsgCallBack.SendCmdDealListener listener) {
        // The listener gets the reply's status bean, or a SET_FAIL bean on failure.
        request(ACTION_AUTO_FOCUS, new JsonObject(), listener);
    }

    @Override
    public void openMusicMode(MsgCallBack.SendCmdDealListener listener) {
        request(ACTION_MUSIC_MODE, new JsonObject(), listener);
    }

    @Override
    public void setDeviceName(Map<String, Object> args, MsgCallBack.SendCmdDealListener listener) {
        // A null map or a missing "name" both put JSON null under "name".
        request(ACTION_SET_NAME, body("name", args == null ? null : args.get("name")), listener);
    }

    @Override
    public void setVolume(Map<String, Object> args, MsgCallBack.SendCmdDealListener listener) {
        // The volume goes through body(), so a numeric value stays numeric and anything else
        // becomes text.
        request(ACTION_SET_VOLUME, body("volume", args == null ? null : args.get("volume")), listener);
    }
}
