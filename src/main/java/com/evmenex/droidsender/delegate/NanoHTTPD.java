/*
 * Serves one media file over HTTP, read from local disk or an SMB share. The constructor opens the
 * listening socket and starts a daemon accept loop, and each connection is handled by serve on its
 * own thread. setUri picks the file, and each request reads it once. Only a path equal to "/" plus
 * the URL-encoded last segment of that file is answered; anything else gets 404. A Range header
 * sets a start offset and turns the reply into 206.
 */
package com.evmenex.droidsender.delegate;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * The small HTTP server a renderer fetches the played file from: it serves the one file set with
 * setUri (a local path or an smb:// URL) as GET /encodeUri(name), with Range for seeking.
 */
public class NanoHTTPD {
    public static Map<String, String> theMimeTypes = new HashMap<String, String>();

    static {
        String[] m = {"mp4", "video/mp4", "mkv", "video/x-matroska", "avi", "video/x-msvideo", "mov", "video/quicktime",
                "flv", "video/x-flv", "wmv", "video/x-ms-wmv", "3gp", "video/3gpp", "ts", "video/mp2t", "m4v", "video/mp4",
                "mpg", "video/mpeg", "mpeg", "video/mpeg", "webm", "video/webm", "rmvb", "application/vnd.rn-realmedia-vbr",
                "mp3", "audio/mpeg", "wav", "audio/wav", "aac", "audio/aac", "flac", "audio/flac", "ogg", "audio/ogg",
                "m4a", "audio/mp4", "wma", "audio/x-ms-wma", "amr", "audio/amr",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp", "image/bmp", "webp", "image/webp",
                "txt", "text/plain", "pdf", "application/pdf", "doc", "application/msword", "rtf", "text/richtext"};
        for (int i = 0; i < m.length; i += 2) theMimeTypes.put(m[i], m[i + 1]);
    }

    private final ServerSocket ss;
    /**
     * Written by setUri on the caller's thread and read by every serve thread, so volatile makes a
     * new value visible to the next request; while it is null, every request gets 404.
     */
    private volatile String uri = null;

    public NanoHTTPD(int port) throws java.io.IOException {
        ss = new ServerSocket(port);
        Thread t = new Thread("NanoHTTPD") {
            public void run() {
                // stop closes the socket, so accept throws; the exception is swallowed and this
                // check then ends the loop.
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        new Thread() {
                            public void run() {
                                serve(s);
                            }
                        }.start();
                    } catch (Exception ignored) {
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            ss.close();
        } catch (Exception ignored) {
        }
    }

    public void setUri(String fullPathOrSmbUrl) {
        uri = fullPathOrSmbUrl;
    }

    public int getPort() {
        return ss.getLocalPort();
    }

    /**
     * URLEncoder does form encoding, where a space becomes +, so replacing + with %20 gives path
     * encoding: "my song.mp3" becomes "my%20song.mp3". A literal + in the name is already encoded
     * as %2B, so the replace does not touch it.
     */
    public static String encodeUri(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(15000);
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String req = r.readLine();
            long from = 0;
            for (String h; (h = r.readLine()) != null && h.length() > 0; ) {
                if (h.toLowerCase(Locale.US).startsWith("range: bytes=")) {
                    // Skips the 13 characters of "range: bytes=" and passes the rest to
                    // Global.J_aoti with 0; its result is the start offset, and the reply always
                    // runs from there to the end of the file.
                    from = Global.J_aoti(h.substring(13).trim(), 0);
                }
            }
            OutputStream out = s.getOutputStream();
            // Read once, so the whole request uses the same file even if setUri changes it in the
            // meantime.
            String cur = uri;
            String[] parts = req == null ? new String[0] : req.split(" ");
            String name = cur == null ? null : cur.substring(cur.lastIndexOf('/') + 1);
            if (parts.length < 2 || name == null || !parts[1].equals("/" + encodeUri(name))) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                out.close();
                return;
            }
            InputStream in;
            long len;
            if (cur.startsWith("smb://")) {
                SmbFile f = new SmbFile(cur);
                len = f.length();
                in = new SmbFileInputStream(f);
            } else {
                File f = new File(cur);
                len = f.length();
                in = new FileInputStream(f);
            }
            if (from > 0) in.skip(from);
            // "Clip.MKV" gives "mkv" and so video/x-matroska; a name without a dot gives "", which
            // falls back to application/octet-stream.
            String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            String mime = theMimeTypes.containsKey(ext) ? theMimeTypes.get(ext) : "application/octet-stream";
            // With from 100 and len 1000, this sends 206 with "Content-Range: bytes 100-999/1000"
            // and Content-Length 900; without a Range header it sends 200 with the full length.
            String head = (from > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (len - 1) + "/" + len + "\r\n" : "HTTP/1.1 200 OK\r\n")
                    + "Content-Type: " + mime + "\r\nAccept-Ranges: bytes\r\nContent-Length: " + (len - from) + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes("US-ASCII"));
            // HEAD gets the same headers, including Content-Length, but no body.
            if (!parts[0].equals("HEAD")) {
                byte[] b = new byte[16384];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            Log.i(Global.LOGTAG, "NanoHTTPD: " + e);
        } finally {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }
}
