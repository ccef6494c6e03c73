/*
 * Holds process-wide state and static helpers used by the sender's delegates and service. It
 * covers play state and paths, HTTP requests that can save to a file, local address lookup,
 * pulling values out of XML text, time and number parsing, image pre-compression, and file-type
 * detection by extension. The nested list types are inner classes, so creating one needs an
 * enclosing instance, as in new Global().new DeviceObj(...). A toast session counter guarded by
 * infoToastLock lets a newer toast request cancel an older one.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide state of the sender and the helpers its delegates share: play state, paths, HTTP,
 * addresses, XML fields of UPnP replies, file formats, and the entry types of the lists.
 */
public class Global {
    public static final String LOGTAG = "DroidSender";
    /** The sender runs as a library inside the host app (the mirror layer drives it). */
    public static boolean EXPORTED_LIB_MODE = true;

    /** 0 stopped, 1 URI being set, 2 playing, 3 paused. */
    public static int play_State = 0;
    /**
     * Set back to 0 together with play_State by SenderService.SelfRestart.
     */
    public static int user_Playing = 0;
    /** The mirror server (native in the original, Java here) is loaded. */
    public static boolean jni2Loaded = false;
    public static boolean jniLoaded = false;
    public static int imageRotation = 0;
    public static String sdcardPath = "";
    public static String SYSPATH = "";
    public static String mirrorServerUri = "";
    public static String localIpAddr = "";
    public static String ImageCompressFile = ".upnp_compressed.jpg";
    public static int listSessionId1 = 0;
    public static MediaMeta mediaMetas = null;
    public static boolean _NETIMAGETHUMB = true;
    public static Display _display = null;
    public static String RES_service_notify_info = "";
    public static String RES_service_notify_name = "";
    public static String RES_app_name = "";
    public static int RES_app_icon = 0;

    public static int durationNormal = 2000;
    /**
     * Guards infoToastSessionId and infoToastTimeout in displayToastStd, where the counter is read
     * and changed.
     */
    public static Lock infoToastLock = new ReentrantLock();
    public static int infoToastSessionId = 0;
    public static int infoToastTimeout = 0;
    public static android.widget.Toast infoToast = null;

    public static void do_sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * GET, or POST of body when post is 1. The reply (error replies too) is saved to saveAs when
     * given, at most maxBytes of it (0 = all). Returns the bytes saved, or without saveAs the
     * content length; a failed request returns 0 and an HTTP error the negative status.
     */
    public static long doHttpRequest(Object ctx, String method, String p3, String url, String userAgent,
                                     String[] hdrNames, String[] hdrValues, String body, int post,
                                     long maxBytes, int p11, String saveAs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(7000);
            c.setReadTimeout(15000);
            c.setRequestMethod(method == null ? "GET" : method);
            if (userAgent != null && userAgent.length() > 0) c.setRequestProperty("User-Agent", userAgent);
            for (int i = 0; hdrNames != null && i < hdrNames.length; i++) c.setRequestProperty(hdrNames[i], hdrValues[i]);
            if (post == 1 && body != null) {
                c.setDoOutput(true);
                OutputStream o = c.getOutputStream();
                o.write(body.getBytes("UTF-8"));
                o.close();
            }
            int code = c.getResponseCode();
            // Without a file to save to, nothing is read: the result is the content length (or -1
            // when the server sent none), or the negated status for codes of 400 and above.
            if (saveAs == null) return code < 400 ? c.getContentLengthLong() : -code;
            // Error replies are read from the error stream, so their body is saved as well.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            long n = 0;
            FileOutputStream out = new FileOutputStream(saveAs);
            if (in != null) {
                byte[] b = new byte[8192];
                // Each read asks for at most what is left of maxBytes. Example: with maxBytes
                // 10000 the first read takes up to 8192 bytes and the second up to 1808, then the
                // loop stops; with 0 it reads until end of stream.
                for (int r; (maxBytes <= 0 || n < maxBytes) && (r = in.read(b, 0, maxBytes <= 0 ? b.length : (int) Math.min(b.length, maxBytes - n))) > 0; n += r)
                    out.write(b, 0, r);
                in.close();
            }
            out.close();
            return code < 400 ? n : -code;
        } catch (Exception e) {
            // Any exception, including a bad URL or a timeout (7 s to connect, 15 s to read),
            // returns 0, which a caller cannot tell from an empty reply.
            return 0;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public static void do_chmod(String path) {
        try {
            File f = new File(path);
            // Readable by all users, and directories also searchable, so other processes can open
            // the file.
            f.setReadable(true, false);
            if (f.isDirectory()) f.setExecutable(true, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * An IP code is a decimal number: below 256 it is the host part on the local /24 network,
     * otherwise the whole address as one 32-bit number. Returns null when it is not one.
     */
    public static String getIpAddrFromIpCode(String code, String localIp) {
        try {
            long v = Long.parseLong(code.trim());
            if (v > 0 && v < 256) {
                if (localIp == null || localIp.lastIndexOf('.') < 0) return null;
                return localIp.substring(0, localIp.lastIndexOf('.') + 1) + v;
            }
            if (v <= 0 || v > 0xffffffffL) return null;
            return ((v >> 24) & 255) + "." + ((v >> 16) & 255) + "." + ((v >> 8) & 255) + "." + (v & 255);
        } catch (Exception e) {
            return null;
        }
    }

    /** The local IPv4 address on the peer's network; any non-loopback one when none matches. */
    public static String getLocalIpAddr(String peerIp) {
        // A loopback peer is served from loopback itself.
        if (peerIp != null && peerIp.startsWith("127.")) return "127.0.0.1";
        String any = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    String ip = a.getHostAddress();
                    if (peerIp != null && peerIp.length() > 0 && inSameLocalNetwork(ip, peerIp)) return ip;
                    if (any == null) any = ip;
                }
            }
        } catch (Exception ignored) {
        }
        return any != null ? any : "127.0.0.1";
    }

    /** Same /24 network; a ":port" after either address is ignored. */
    public static boolean inSameLocalNetwork(String ip1, String ip2) {
        if (ip1 == null || ip2 == null) return false;
        if (ip1.indexOf(':') >= 0) ip1 = ip1.substring(0, ip1.indexOf(':'));
        if (ip2.indexOf(':') >= 0) ip2 = ip2.substring(0, ip2.indexOf(':'));
        int p1 = ip1.lastIndexOf('.'), p2 = ip2.lastIndexOf('.');
        return p1 > 0 && p2 > 0 && ip1.substring(0, p1).equals(ip2.substring(0, p2));
    }

    /** atoi of the leading digits (with sign), def when there are none. */
    public static int J_aoti(String s, int def) {
        if (s == null) return def;
        int i = 0;
        s = s.trim();
        // Example: " -12ab" parses as -12. A lone sign, no leading digits, or a value beyond int
        // range returns def.
        if (s.startsWith("-") || s.startsWith("+")) i = 1;
        int j = i;
        while (j < s.length() && Character.isDigit(s.charAt(j))) j++;
        if (j == i) return def;
        try {
            return Integer.parseInt(s.substring(0, j));
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean checkSU() {
        String[] dirs = {"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"};
        // True as soon as a file named su exists in any of the four directories.
        for (String d : dirs) if (new File(d + "su").exists()) return true;
        return false;
    }

    /**
     * sessId -1 with a text starts a new toast session repeated by InfoToastThread and returns
     * its id; an empty text ends the session.
     */
    public static int displayToastStd(int sessId, Context ctx, String txt, int delay_ms, View v, int gravity, int x, int y) {
        infoToastLock.lock();
        try {
            if (txt == null || txt.length() == 0) {
                // Only the current session can be ended; an older id leaves the running toast
                // alone and still returns 0.
                if (sessId == infoToastSessionId) {
                    infoToastSessionId++;
                    infoToastTimeout = 0;
                    if (infoToast != null) infoToast.cancel();
                }
                return 0;
            }
            // A new text always starts a new session, even when ctx is null and no toast thread is
            // started.
            infoToastSessionId++;
            infoToastTimeout = delay_ms;
            if (ctx != null) new InfoToastThread(infoToastSessionId, ctx, txt, v, gravity, x, y).start();
            return infoToastSessionId;
        } finally {
            infoToastLock.unlock();
        }
    }

    public static void DeleteFile(String path) {
        if (path != null) new File(path).delete();
    }

    public static String ReadFileString(String path, String charset) {
        try {
            FileInputStream in = new FileInputStream(path);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
            in.close();
            return bo.toString(charset);
        } catch (Exception e) {
            return null;
        }
    }

    /** The number after startTag, 0 when absent. */
    public static int GET_INT_VALUE(String xml, String startTag) {
        return J_aoti(GET_STRING_VALUE(xml, startTag, null), 0);
    }

    /** The text between startTag and endTag (the matching close tag when endTag is null). */
    public static String GET_STRING_VALUE(String xml, String startTag, String endTag) {
        // Missing input or a missing start tag gives an empty string rather than null.
        if (xml == null || startTag == null) return "";
        int p = xml.indexOf(startTag);
        if (p < 0) return "";
        p += startTag.length();
        // Example: startTag "<dc:title>" makes endTag "</dc:title>"; without an end tag the rest
        // of the text is returned.
        if (endTag == null) endTag = "</" + startTag.substring(1);
        int e = xml.indexOf(endTag, p);
        return e < 0 ? xml.substring(p) : xml.substring(p, e);
    }

    /** "H:MM:SS" (fractions dropped) to seconds; 0 when unreadable. */
    public static long GetTimeLong(String hms) {
        try {
            String[] p = hms.trim().split(":");
            long t = 0;
            // Each field shifts the total by 60. Example: "1:02:03.5" gives 1, then 62, then 3723,
            // and the fraction is dropped.
            for (String s : p) t = t * 60 + (long) Double.parseDouble(s);
            return t;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String GetTimeString(int sec) {
        // Example: 3723 gives "01:02:03".
        return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
    }

    public static List<DirentObj> copyDirentObj(List<DirentObj> src) {
        List<DirentObj> l = new ArrayList<DirentObj>();
        // Null entries are kept as nulls; the others are copied with clone2.
        if (src != null) for (DirentObj o : src) l.add(o == null ? null : o.clone2());
        return l;
    }

    /**
     * A local image larger than maxW x maxH, or to be rotated, is scaled down and rotated into
     * SYSPATH/ImageCompressFile, whose path is returned; otherwise uri comes back unchanged.
     */
    public static String PrecompressImage(DirentObj obj, String uri, int maxW, int maxH, int rotation) {
        try {
            // URLs and paths that do not exist are returned unchanged.
            if (uri == null || uri.contains("://") || !new File(uri).exists()) return uri;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uri, o);
            // The first decode reads only the bounds; an image already within the limits and not
            // rotated is sent as it is.
            if (o.outWidth <= 0 || (o.outWidth <= maxW && o.outHeight <= maxH && rotation % 360 == 0)) return uri;
            o.inJustDecodeBounds = false;
            o.inSampleSize = 1;
            while (o.outWidth / (o.inSampleSize * 2) >= maxW || o.outHeight / (o.inSampleSize * 2) >= maxH) o.inSampleSize *= 2;
            Bitmap b = BitmapFactory.decodeFile(uri, o);
            if (b == null) return uri;
            // Fits the decoded image inside the limits but never enlarges it. Example: 1000x750
            // gives scale 0.96 and a 960x720 result.
            float s = Math.min(1f, Math.min((float) maxW / b.getWidth(), (float) maxH / b.getHeight()));
            Matrix m = new Matrix();
            m.postScale(s, s);
            m.postRotate(rotation);
            Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            // Every call writes the same file, so a new result replaces the last one.
            String out = SYSPATH + "/" + ImageCompressFile;
            FileOutputStream fo = new FileOutputStream(out);
            r.compress(Bitmap.CompressFormat.JPEG, 90, fo);
            fo.close();
            do_chmod(out);
            return out;
        } catch (Exception e) {
            return uri;
        }
    }

    private static final String[] VIDEO = {"mp4", "mkv", "avi", "mov", "flv", "wmv", "3gp", "ts", "m4v", "mpg", "mpeg", "rmvb", "webm"};
    private static final String[] AUDIO = {"mp3", "wav", "aac", "flac", "ogg", "m4a", "wma", "ape", "amr"};
    private static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    private static final String[] TEXT = {"txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf"};

    /** 2 video, 4 audio, 8 image, 16 document by extension; 0 otherwise. */
    public static int FileFmt(String path) {
        if (path == null || path.lastIndexOf('.') < 0) return 0;
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String[][] all = {VIDEO, AUDIO, IMAGE, TEXT};
        // The category index becomes a power of two. Example: "a.MP3" is lower-cased to mp3, found
        // in AUDIO at index 1, and gives 4.
        for (int i = 0; i < all.length; i++) for (String e : all[i]) if (e.equals(ext)) return 2 << i;
        return 0;
    }

    /** Dot-files are hidden. */
    public static boolean isAttrHidden(String name, long size, int fmt) {
        // size and fmt are not used.
        return name != null && name.startsWith(".");
    }

    /** Visible folders and media/document entries. */
    public static boolean isListShowable(DirentObj obj) {
        // Hidden entries and entries with any other fmt, 0 included, are left out of lists.
        return obj != null && !obj.ishidden && (obj.fmt == 2 || obj.fmt == 4 || obj.fmt == 8 || obj.fmt == 16 || obj.fmt == 32);
    }

    /** {width, height, densityDpi} of the whole display. */
    public static int[] getRealScreenSize(Context ctx, boolean real) {
        DisplayMetrics dm = new DisplayMetrics();
        Display d = _display;
        // A display stored in _display takes priority over the one read from ctx.
        if (d == null && ctx != null) d = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            if (real) d.getRealMetrics(dm);
            else d.getMetrics(dm);
        }
        return new int[]{dm.widthPixels, dm.heightPixels, dm.densityDpi};
    }

    private static String pinyinOf(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    /** A file, server item or the mirroring stream (type 1 DMS, 2 SMB, 3 local, 4 mirroring). */
    public class DirentObj {
        public int type;
        public int fmt;
        public String filename;
        public String pathname;
        public long filesize;
        public boolean ishidden;
        public long modifytime;
        public String date;
        public Object instance;
        public String pinyin;
        public String thumburi;

        public DirentObj(int type, int fmt, String filename, String pathname, long filesize, boolean ishidden, long modifytime, String date, Object instance) {
            this.type = type;
            this.fmt = fmt;
            this.filename = filename;
            this.pathname = pathname;
            this.filesize = filesize;
            this.ishidden = ishidden;
            this.modifytime = modifytime;
            this.date = date;
            this.instance = instance;
            // pinyin holds the lower-cased name.
            this.pinyin = pinyinOf(filename);
        }

        public DirentObj clone2() {
            // instance is passed along as the same reference, while thumburi is copied separately.
            DirentObj o = new DirentObj(type, fmt, filename, pathname, filesize, ishidden, modifytime, date, instance);
            o.thumburi = thumburi;
            return o;
        }
    }

    /** A device (type 1 DMS, 2 DMR; discovertype 1 found by the UPnP stack, 2 manual). */
    public class DeviceObj {
        public int type;
        public int discovertype;
        public String hostname;
        public String localip;
        public String iconurl;
        public boolean encrypted;
        public Object instance;
        public String username;
        public String password;
        public int webServPort = -1;
        public int RcServ = 0;
        public String RcMirror = "";
        public String BtServ = "";
        public String ROOT = "/";
        public String cwd = "/";
        public String cwd_logic = "";
        public String pinyin;
        public long availsize = 0;

        public DeviceObj(int type, int discovertype, String hostname, String localip, String iconurl, boolean encrypted, Object instance, String username, String password) {
            this.type = type;
            this.discovertype = discovertype;
            this.hostname = hostname;
            this.localip = localip;
            this.iconurl = iconurl;
            this.encrypted = encrypted;
            this.instance = instance;
            this.username = username;
            this.password = password;
            this.pinyin = pinyinOf(hostname);
        }

        public void ResetCwd() {
            cwd = ROOT;
            cwd_logic = "";
        }

        public DeviceObj clone2() {
            // The copy shares instance but takes over the browse position (ROOT, cwd, cwd_logic)
            // and the service fields.
            DeviceObj o = new DeviceObj(type, discovertype, hostname, localip, iconurl, encrypted, instance, username, password);
            o.webServPort = webServPort;
            o.RcServ = RcServ;
            o.RcMirror = RcMirror;
            o.BtServ = BtServ;
            o.ROOT = ROOT;
            o.cwd = cwd;
            o.cwd_logic = cwd_logic;
            o.availsize = availsize;
            return o;
        }
    }

    /** One page of a directory listing. */
    public class DirentList {
        public List<DirentObj> contentList;
        public Integer selected = 0;
        public String cwd = "";
        public int sessionId;
        public int start;
        public int count;
        public int total;

        public DirentList(List<DirentObj> contentList, Integer selected, String cwd, Object unused) {
            this.contentList = contentList;
            this.selected = selected;
            this.cwd = cwd;
            // This form leaves sessionId, start and count at 0 and takes total from the list size.
            this.total = contentList == null ? 0 : contentList.size();
        }

        public DirentList(int sessionId, int start, int count, int total, List<DirentObj> contentList) {
            this.sessionId = sessionId;
            this.start = start;
            this.count = count;
            this.total = total;
            this.contentList = contentList;
        }
    }

    /** Where a renderer fetches an entry from: URI, size, MIME type. */
    public class PlaybackObj {
        public String res_uri;
        public long res_size;
        public String res_meta;

        public PlaybackObj(String res_uri, long res_size, String res_meta) {
            this.res_uri = res_uri;
            this.res_size = res_size;
            this.res_meta = res_meta;
        }
    }
}
