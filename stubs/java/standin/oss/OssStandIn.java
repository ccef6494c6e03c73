// Stand-in for the Aliyun OSS service and the app's STS token server (cloud services that cannot be
// had here): one HTTP server on 127.0.0.1. GET /sts issues temporary credentials in the JSON the
// OSS SDK's OSSAuthCredentialsProvider reads; PUT stores an object (path style /bucket/key, or
// virtual host bucket.host), refusing requests signed with credentials it did not issue or a
// body whose Content-MD5 does not match; GET returns a stored object.
package standin.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves both roles from one in-memory map on a random loopback port, so stored objects last only
 * until stop() or the process ends.
 */
public class OssStandIn {
    private final HttpServer server;
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    /** Issued AccessKeyId -> SecurityToken. */
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public OssStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:port, the OSS endpoint. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The STS token URL. */
    public String stsUrl() {
        return endpoint() + "/sts";
    }

    /** Stored objects, "bucket/key" -> bytes, in the order they were put. */
    public synchronized Map<String, byte[]> objects() {
        return new LinkedHashMap<>(objects);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/sts") && method.equals("GET")) {
                sts(exchange);
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String name = path.substring(1);
            if (host != null && !host.startsWith("127.0.0.1") && !host.startsWith("localhost") && host.indexOf('.') > 0) {
                name = host.substring(0, host.indexOf('.')) + "/" + name;
            }
            // Any bucket name is taken as given and no bucket has to exist, whereas the real OSS
            // answers NoSuchBucket for a bucket that does not exist.
            if (name.indexOf('/') <= 0 || name.endsWith("/")) {
                error(exchange, 400, "InvalidObjectName", "no bucket/key in " + path);
            } else if (method.equals("PUT")) {
                put(exchange, name);
            } else if (method.equals("GET")) {
                byte[] body;
                synchronized (this) {
                    body = objects.get(name);
                }
                if (body == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                } else {
                    send(exchange, 200, body);
                }
            } else {
                error(exchange, 405, "MethodNotAllowed", method);
            }
        } finally {
            exchange.close();
        }
    }

    private void sts(HttpExchange exchange) throws IOException {
        String keyId = "STS." + hex(8);
        String token = hex(32);
        synchronized (this) {
            tokens.put(keyId, token);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String json = "{\"StatusCode\":200,\"AccessKeyId\":\"" + keyId + "\",\"AccessKeySecret\":\"" + hex(16)
                + "\",\"SecurityToken\":\"" + token + "\",\"Expiration\":\""
                + format.format(new Date(System.currentTimeMillis() + 3600 * 1000L)) + "\"}";
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void put(HttpExchange exchange, String name) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        String keyId = auth != null && auth.startsWith("OSS ") && auth.indexOf(':') > 4 ? auth.substring(4, auth.indexOf(':')) : null;
        synchronized (this) {
            // Only the AccessKeyId and the security token are checked; the signature after the
            // colon is never verified with the AccessKeySecret, and the Expiration handed out is
            // never enforced, while the real OSS rejects a wrong signature or an expired token.
            if (keyId == null || token == null || !token.equals(tokens.get(keyId))) {
                error(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist.");
                return;
            }
        }
        byte[] body = read(exchange.getRequestBody());
        byte[] md5;
        try {
            md5 = MessageDigest.getInstance("MD5").digest(body);
        } catch (Exception e) {
            throw new IOException(e);
        }
        String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
            error(exchange, 400, "InvalidDigest", "The Content-MD5 you specified is not valid.");
            return;
        }
        synchronized (this) {
            objects.put(name, body);
        }
        StringBuilder etag = new StringBuilder();
        for (byte b : md5) {
            etag.append(String.format("%02X", b & 0xff));
        }
        exchange.getResponseHeaders().add("ETag", "\"" + etag + "\"");
        exchange.getResponseHeaders().add("x-oss-request-id", hex(12));
        send(exchange, 200, new byte[0]);
    }

    private void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + hex(12) + "</RequestId></Error>";
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.getResponseHeaders().add("x-oss-request-id", hex(12));
        send(exchange, status, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }
}
