// Part of the TV stand-in: the keystone demo's HTTP commands on port 9988 (POST /<cmd>). It
// answers "connect" with its model name and records every command it receives.
package standin.tv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeystoneServer {
    private final int port;
    private volatile String model;
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public KeystoneServer(int port, String model) {
        this.port = port;
        this.model = model;
    }

    public KeystoneServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(System.getProperty("tv.bind", "127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            String cmd = exchange.getRequestURI().getPath().substring(1);
            exchange.getRequestBody().readAllBytes();
            commands.add(cmd);
            System.out.println("[tv] keystone command: " + cmd);
            byte[] body = ("connect".equals(cmd) ? model : "ok").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public void setModel(String model) {
        this.model = model;
    }

    /** The commands received so far, oldest first. */
    public List<String> commands() {
        return commands;
    }
}
