package com.pelraren.start;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Points the SDK's search at 127.0.0.1 and gives the TV stand-in's servers free ports, so that runs
 * beside one another do not collide.
 */
public class TestPorts {
    private static final String[] PORTS = {"gmsdk.discovery.port", "gmsdk.control.port", "tv.httpPort",
            "tv.keystonePort", "dmc.ssdp.port", "samescreen.udpPort"};

    public static void free() throws IOException {
        System.setProperty("gmsdk.discovery.host", "127.0.0.1");
        for (String port : PORTS) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty(port, String.valueOf(s.getLocalPort()));
            }
        }
    }

    public static void clear() {
        for (String port : PORTS) {
            System.clearProperty(port);
        }
    }
}
