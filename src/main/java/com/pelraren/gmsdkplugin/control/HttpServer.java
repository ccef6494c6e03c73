/*
 * Serves the phone's media files to the TV over plain HTTP from one process-wide instance. start
 * binds a server socket and runs an accept loop on a cached thread pool, handing each connection
 * to serve on a pool thread. stop closes the socket, which ends the loop, and shuts the pool down.
 * serve reads one request and maps its path to a file through findPath, which looks the key up in
 * the GlobalConsts collections that App and other code fill. It answers with the whole file or one
 * byte range and closes the connection after each response.
 */
package com.pelraren.gmsdkplugin.control;

import com.pelraren.gmsdkplugin.moduletool.bean.file.ImageInfo;
import com.pelraren.gmsdkplugin.moduletool.bean.file.Mp3Info;
import com.pelraren.gmsdkplugin.moduletool.bean.file.VideoInfo;
import com.pelraren.gmsdkplugin.moduletool.constant.GlobalConsts;
import com.pelraren.gmsdkplugin.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The phone's file server: the TV downloads what the phone sends or plays on it from
 * http://App.mPhoneIP:PORT/KEY, KEY being "image-item-<id>", "video-item-<id>", "audio-item-<id>"
 * or a document's id (see GlobalConsts). GET and HEAD, with byte ranges for players that seek.
 */
public class HttpServer {
    private static final String TAG = "HttpServer";
    /** The port it listens on: 8089 (setting gmsdkplugin.httpPort), or a free one when that is taken. */
    public static int PORT = 8089;
    private static final HttpServer INSTANCE = new HttpServer();
    private ServerSocket serverSocket;
    private ExecutorService pool;

    public static HttpServer getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        // A second start while serving is a no-op. The method is synchronized with stop, so the
        // two never interleave on serverSocket.
        if (serverSocket != null) {
            return;
        }
        try {
            try {
                serverSocket = new ServerSocket(Integer.parseInt(System.getProperty("gmsdkplugin.httpPort", "8089")));
            } catch (BindException e) {
                serverSocket = new ServerSocket(0);
            }
            PORT = serverSocket.getLocalPort();
            pool = Executors.newCachedThreadPool();
            final ServerSocket socket = serverSocket;
            pool.execute(() -> accept(socket));
            LogUtil.i(TAG, "serving on " + PORT);
        } catch (IOException e) {
            LogUtil.e(TAG, "start: " + e);
        }
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            pool.shutdownNow();
            serverSocket = null;
        }
    }

    private void accept(ServerSocket socket) {
        // accept throws once the socket is closed, which is how stop ends this loop; any other
        // IOException also ends it.
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            // ISO-8859-1 maps each byte to one char, so the request line and headers are read byte
            // for byte, whatever their encoding.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // String.valueOf turns a null first line into text, so the split never fails and
            // request always has at least one element for the HEAD check below.
            String[] request = String.valueOf(in.readLine()).split(" ");
            String range = null;
            // Headers are read up to the blank line. Only Range is kept, matched
            // case-insensitively, and the last one wins.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            OutputStream out = s.getOutputStream();
            String path = request.length < 2 ? null : request[1];
            // The key is the path without its leading slash, query or fragment, URL-decoded as
            // UTF-8: "/video-item-42?t=1" gives "video-item-42".
            String key = path == null || !path.startsWith("/") ? "" : URLDecoder.decode(path.substring(1).split("[?#]")[0], "UTF-8");
            String filePath = findPath(key);
            File file = filePath == null ? null : new File(filePath);
            if (file == null || !file.isFile()) {
                LogUtil.w(TAG, "not found: " + path);
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            // A range is honoured only for the bytes unit and a non-empty file; anything else gets
            // the whole file with 200.
            boolean partial = range != null && range.startsWith("bytes=") && length > 0;
            if (partial) {
                String[] r = range.substring(6).split("-", 2);
                // On a 1000-byte file, "bytes=-500" gives 500 to 999, "bytes=200-" gives 200 to
                // 999, and "bytes=200-5000" clips the end to 999.
                start = r[0].isEmpty() ? Math.max(0, length - Long.parseLong(r[1])) : Long.parseLong(r[0]);
                end = r[0].isEmpty() || r[1].isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(r[1]));
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            StringBuilder head = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n")
                    .append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("\r\n")
                    .append("Content-Length: ").append(end - start + 1).append("\r\n")
                    .append("Accept-Ranges: bytes\r\nConnection: close\r\n");
            if (partial) {
                head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            // Any method other than HEAD gets the body after the headers.
            if ("HEAD".equals(request[0])) {
                return;
            }
            // Copies in 64 KB chunks from start, never more than the range length, and stops early
            // if the file ends first.
            try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
                f.seek(start);
                byte[] buf = new byte[64 * 1024];
                long left = end - start + 1;
                int n;
                while (left > 0 && (n = f.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            LogUtil.w(TAG, "serve: " + e);
        }
    }

    /** The file that key stands for, or null. */
    static String findPath(String key) {
        // Exact keys in imageMapGroup, then videoMapGroup, come first. The prefixed forms are
        // scanned only when neither map has the key.
        String path = GlobalConsts.imageMapGroup.get(key);
        if (path == null) {
            path = GlobalConsts.videoMapGroup.get(key);
        }
        if (path != null) {
            return path;
        }
        if (key.startsWith("image-item-")) {
            String id = key.substring("image-item-".length());
            for (List<ImageInfo> images : GlobalConsts.mImgMap.values()) {
                for (ImageInfo image : images) {
                    // Ids are compared by their String.valueOf text, and the first match across
                    // all albums wins.
                    if (id.equals(String.valueOf(image.getId()))) {
                        return image.getUrl();
                    }
                }
            }
        } else if (key.startsWith("video-item-")) {
            String id = key.substring("video-item-".length());
            for (VideoInfo video : GlobalConsts.videoList) {
                if (id.equals(String.valueOf(video.getId()))) {
                    return video.getFilePath();
                }
            }
        } else if (key.startsWith("audio-item-")) {
            String id = key.substring("audio-item-".length());
            for (Mp3Info song : GlobalConsts.mp3Infos) {
                if (id.equals(String.valueOf(song.getId()))) {
                    return song.getUrl();
                }
            }
        } else {
            // Any other key is looked up as a document id in each category of GlobalConsts.files.
            // The first map whose "id" equals the key gives its "filepath".
            for (List<Map<String, Object>> category : GlobalConsts.files) {
                for (Map<String, Object> file : category) {
                    if (key.equals(file.get("id"))) {
                        return (String) file.get("filepath");
                    }
                }
            }
        }
        return null;
    }
}
