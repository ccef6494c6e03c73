// Stand-in for the TV's DLNA renderer (DMR) that mirroring plays on; plain Java, on 127.0.0.1 only.
// It answers SSDP M-SEARCH on a UDP port, serves its device description, icon and side files
// (/upnp/btserv.txt, rcserv.txt, dmr-qp.txt) over HTTP, and takes AVTransport actions
// (SetAVTransportURI, Play, Pause, Stop, Seek, GetPositionInfo, GetTransportInfo, GetMediaInfo)
// and RenderingControl volume actions as SOAP. SetAVTransportURI checks that the URI can be fetched
// with the password of the DIDL (<upnp:password>, sent as header X-Mirror-Password; 401 when the
// stream refuses it, or when the TV was given another password with setRequiredPassword; 402 when the
// action or its DIDL is not well-formed XML); Play fetches the stream and reports PLAYING while bytes arrive. Remote input
// datagrams (rcserv.txt port) are counted. Nothing is decoded or shown.
// Start in-process (new DlnaRendererStandIn(...).start()) or as a program:
//   java standin.dlna.DlnaRendererStandIn [name] [ssdpPort=1900] [httpPort=49153]
package standin.dlna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Unlike a UPnP renderer, which must serve its service descriptions and event subscriptions, this
 * stub answers only M-SEARCH and never sends NOTIFY advertisements. The SCPD and
 * event-subscription URLs it lists in its description answer 404, so a control point gets no
 * service descriptions and no GENA events from it.
 */
public class DlnaRendererStandIn {
    public static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final byte[] ICON = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    private final String name, uuid;
    private final InetAddress lo;
    private DatagramSocket ssdp, rc;
    private ServerSocket http;
    private volatile boolean running;

    private String uri = "", metadata = "", password = "";
    private volatile String requiredPassword = "";
    private String state = "NO_MEDIA_PRESENT";
    private int volume = 50;
    private long playStart = 0;
    private volatile long bytesReceived = 0;
    private volatile int remoteEvents = 0;
    private InputStream stream = null;

    /** uuid null: a fresh one in the range of the brand's renderers. */
    public DlnaRendererStandIn(String name, String uuid, int ssdpPort, int httpPort) throws IOException {
        this.name = name;
        this.uuid = uuid != null ? uuid : "e59fe16a-18c4-9664-6ac6-" + String.format(Locale.US, "%012x", System.nanoTime() & 0xffffffffffffL);
        lo = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(new InetSocketAddress(lo, ssdpPort));
        rc = new DatagramSocket(new InetSocketAddress(lo, 0));
        http = new ServerSocket(httpPort, 50, lo);
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public int getHttpPort() {
        return http.getLocalPort();
    }

    public synchronized String getCurrentUri() {
        return uri;
    }

    public synchronized String getPassword() {
        return password;
    }

    /** A TV that takes only the mirror password set on it: another one is refused with 401. */
    public void setRequiredPassword(String pwd) {
        requiredPassword = pwd == null ? "" : pwd;
    }

    public synchronized String getTransportState() {
        return state;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public int getRemoteEvents() {
        return remoteEvents;
    }

    public DlnaRendererStandIn start() {
        running = true;
        thread("dmr-ssdp", new Runnable() {
            public void run() {
                byte[] b = new byte[2048];
                while (running) {
                    try {
                        DatagramPacket p = new DatagramPacket(b, b.length);
                        ssdp.receive(p);
                        String req = new String(p.getData(), 0, p.getLength(), "US-ASCII");
                        Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(req);
                        if (!req.startsWith("M-SEARCH") || !st.find()) continue;
                        String t = st.group(1);
                        if (!t.equals("ssdp:all") && !t.equals("upnp:rootdevice") && !t.contains("MediaRenderer") && !t.equals("uuid:" + uuid))
                            continue;
                        byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:" + getHttpPort()
                                + "/description.xml\r\nSERVER: Linux/1.0 UPnP/1.0 DlnaRendererStandIn/1.0\r\nST: " + t + "\r\nUSN: uuid:" + uuid
                                + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes("US-ASCII");
                        // The reply goes out at once, without the random wait of up to MX seconds
                        // that a UPnP device applies before answering a search.
                        ssdp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                    } catch (IOException e) {
                        if (!running) return;
                    }
                }
            }
        });
        thread("dmr-rc", new Runnable() {
            public void run() {
                byte[] b = new byte[512];
                while (running) {
                    try {
                        rc.receive(new DatagramPacket(b, b.length));
                        remoteEvents++;
                    } catch (IOException e) {
                        if (!running) return;
                    }
                }
            }
        });
        thread("dmr-http", new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket s = http.accept();
                        thread("dmr-conn", new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        });
                    } catch (IOException e) {
                        if (!running) return;
                    }
                }
            }
        });
        return this;
    }

    public void stop() {
        running = false;
        ssdp.close();
        rc.close();
        try {
            http.close();
        } catch (IOException ignored) {
        }
        closeStream("STOPPED");
    }

    private static void thread(String n, Runnable r) {
        Thread t = new Thread(r, n);
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String head = readHead(in);
            String[] line = head.split("\r\n")[0].split(" ");
            Matcher cl = Pattern.compile("(?im)^Content-Length:\\s*(\\d+)").matcher(head);
            byte[] body = new byte[cl.find() ? Integer.parseInt(cl.group(1)) : 0];
            for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r) ;
            Matcher sa = Pattern.compile("(?im)^SOAPAction:\\s*\"?[^#\"]*#(\\w+)").matcher(head);
            String path = line.length > 1 ? line[1] : "";
            OutputStream out = s.getOutputStream();
            if (line[0].equals("POST") && sa.find()) {
                soap(out, path.endsWith("rendercontrol1") ? RC : AVT, sa.group(1), new String(body, "UTF-8"));
            } else if (path.equals("/description.xml")) {
                reply(out, 200, "text/xml", description().getBytes("UTF-8"));
            } else if (path.equals("/upnp/icon.png")) {
                reply(out, 200, "image/png", ICON);
            } else if (path.equals("/upnp/btserv.txt")) {
                reply(out, 200, "text/plain", (name + "_BT").getBytes("GBK"));
            } else if (path.equals("/upnp/rcserv.txt")) {
                reply(out, 200, "text/plain", String.valueOf(rc.getLocalPort()).getBytes("GBK"));
            } else if (path.equals("/upnp/dmr-qp.txt")) {
                reply(out, 200, "text/plain", new byte[0]);
            } else {
                reply(out, 404, "text/plain", new byte[0]);
            }
        } catch (IOException ignored) {
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            b.write(c);
            String s = b.toString("ISO-8859-1");
            if (s.endsWith("\r\n\r\n")) return s;
        }
        return b.toString("ISO-8859-1");
    }

    private static void reply(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 500 ? " Internal Server Error" : " Not Found")
                + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        out.write(body);
        out.flush();
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + esc(name) + "</friendlyName>"
                + "<manufacturer>PELRAREN</manufacturer><modelName>DlnaRendererStandIn</modelName><serialNumber>" + uuid.substring(24) + "</serialNumber>"
                + "<UDN>uuid:" + uuid + "</UDN><iconList><icon><mimetype>image/png</mimetype><width>48</width><height>48</height><depth>24</depth><url>/upnp/icon.png</url></icon></iconList>"
                + "<serviceList><service><serviceType>" + AVT + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<SCPDURL>/upnp/avt.xml</SCPDURL><controlURL>/upnp/control/rendertransport1</controlURL><eventSubURL>/upnp/event/rendertransport1</eventSubURL></service>"
                + "<service><serviceType>" + RC + "</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>"
                + "<SCPDURL>/upnp/rc.xml</SCPDURL><controlURL>/upnp/control/rendercontrol1</controlURL><eventSubURL>/upnp/event/rendercontrol1</eventSubURL></service>"
                + "</serviceList></device></root>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** Whether the text parses as XML, as a real renderer parses the action and its DIDL. */
    private static boolean xml(String s) {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(s)), new DefaultHandler());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String arg(String body, String tag) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + tag + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static String hms(long sec) {
        return String.format(Locale.US, "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
    }

    private void soap(OutputStream out, String svc, String action, String body) throws IOException {
        String res;
        int err = 0;
        synchronized (this) {
            if (action.equals("SetAVTransportURI")) {
                String u = unesc(arg(body, "CurrentURI")), meta = unesc(arg(body, "CurrentURIMetaData"));
                String pwd = unesc(arg(meta, "password"));
                closeStream("STOPPED");
                int code = !xml(body) || meta.length() > 0 && !xml(meta) ? 402
                        : requiredPassword.length() > 0 && !requiredPassword.equals(pwd) ? 401 : probe(u, pwd);
                if (code == 200) {
                    uri = u;
                    metadata = meta;
                    password = pwd;
                } else {
                    err = code == 401 || code == 402 ? code : 716;
                }
                res = "";
            } else if (action.equals("Play")) {
                if (uri.length() == 0) err = 701;
                else if (!state.equals("PLAYING") && !openStream()) err = 716;
                res = "";
            } else if (action.equals("Pause")) {
                // Pause only relabels the state. The play thread keeps reading, so bytesReceived
                // goes on growing, and playStart is kept.
                if (state.equals("PLAYING")) state = "PAUSED_PLAYBACK";
                res = "";
            } else if (action.equals("Stop")) {
                closeStream("STOPPED");
                res = "";
            } else if (action.equals("Seek")) {
                // Seek always succeeds and changes nothing: position, stream and state stay as
                // they were, where an AVTransport renderer moves playback to the target.
                res = "";
            } else if (action.equals("GetPositionInfo")) {
                String t = hms(playStart == 0 ? 0 : (System.currentTimeMillis() - playStart) / 1000);
                // TrackDuration is always 0:00:00 and both counts are fixed. RelTime is wall-clock
                // time since the first bytes arrived, not media time, so it keeps running while
                // paused. For example, 75 s after Play it reads 0:01:15.
                res = "<Track>1</Track><TrackDuration>0:00:00</TrackDuration><TrackMetaData>" + esc(metadata) + "</TrackMetaData><TrackURI>" + esc(uri)
                        + "</TrackURI><RelTime>" + t + "</RelTime><AbsTime>" + t + "</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
            } else if (action.equals("GetTransportInfo")) {
                res = "<CurrentTransportState>" + state + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            } else if (action.equals("GetMediaInfo")) {
                res = "<NrTracks>1</NrTracks><MediaDuration>0:00:00</MediaDuration><CurrentURI>" + esc(uri) + "</CurrentURI><CurrentURIMetaData>" + esc(metadata)
                        + "</CurrentURIMetaData><NextURI></NextURI><NextURIMetaData></NextURIMetaData><PlayMedium>NETWORK</PlayMedium><RecordMedium>NOT_IMPLEMENTED</RecordMedium><WriteStatus>NOT_IMPLEMENTED</WriteStatus>";
            } else if (action.equals("GetVolume")) {
                res = "<CurrentVolume>" + volume + "</CurrentVolume>";
            } else if (action.equals("SetVolume")) {
                // InstanceID and Channel are ignored, so one volume serves every channel. The
                // value is clamped to 0..100, so a DesiredVolume of 150 is stored as 100.
                volume = Math.max(0, Math.min(100, Integer.parseInt(arg(body, "DesiredVolume").trim())));
                res = "";
            } else {
                err = 401;
                res = "";
            }
        }
        if (err != 0) {
            reply(out, 500, "text/xml; charset=\"utf-8\"", ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                    + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + err
                    + "</errorCode><errorDescription>" + action + " failed</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>").getBytes("UTF-8"));
        } else {
            reply(out, 200, "text/xml; charset=\"utf-8\"", ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:"
                    + action + "Response xmlns:u=\"" + svc + "\">" + res + "</u:" + action + "Response></s:Body></s:Envelope>").getBytes("UTF-8"));
        }
    }

    private static HttpURLConnection connect(String u, String pwd) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        if (pwd.length() > 0) c.setRequestProperty("X-Mirror-Password", pwd);
        return c;
    }

    /** HTTP status of the URI with the password, 0 when it cannot be reached. */
    private static int probe(String u, String pwd) {
        try {
            HttpURLConnection c = connect(u, pwd);
            int code = c.getResponseCode();
            c.disconnect();
            return code;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Fetches the stream; PLAYING once its first bytes arrive, until it ends or Stop. */
    private boolean openStream() {
        try {
            HttpURLConnection c = connect(uri, password);
            if (c.getResponseCode() != 200) return false;
            final InputStream in = c.getInputStream();
            final byte[] b = new byte[16384];
            int n = in.read(b);
            if (n <= 0) return false;
            bytesReceived = n;
            stream = in;
            state = "PLAYING";
            playStart = System.currentTimeMillis();
            thread("dmr-play", new Runnable() {
                public void run() {
                    try {
                        for (int r; (r = in.read(b)) > 0; ) bytesReceived += r;
                    } catch (IOException ignored) {
                    }
                    synchronized (DlnaRendererStandIn.this) {
                        if (stream == in) closeStream("STOPPED");
                    }
                }
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private synchronized void closeStream(String newState) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        stream = null;
        playStart = 0;
        state = newState;
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "PELRAREN TV";
        int ssdpPort = args.length > 1 ? Integer.parseInt(args[1]) : 1900;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 49153;
        DlnaRendererStandIn r = new DlnaRendererStandIn(name, null, ssdpPort, httpPort).start();
        System.out.println("DLNA renderer \"" + name + "\" uuid:" + r.uuid + " SSDP 127.0.0.1:" + r.getSsdpPort() + " HTTP 127.0.0.1:" + r.getHttpPort());
        while (true) {
            Thread.sleep(5000);
            System.out.println(r.getTransportState() + " " + r.getCurrentUri() + " bytes=" + r.getBytesReceived());
        }
    }
}
