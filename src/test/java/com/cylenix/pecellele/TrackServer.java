package com.cylenix.pecellele;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Serves tracks over HTTP on 127.0.0.1, on a free port, for the tests. */
final class TrackServer {
    private final HttpServer server;
    private final CountDownLatch held = new CountDownLatch(1);

    TrackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Serves the body under path; its URL. */
    String serve(String path, String type, byte[] body) {
        return serve(path, type, body, false);
    }

    /** Serves the first half of the body under path, and the rest once {@link #release} is called. */
    String serveHeld(String path, byte[] body) {
        return serve(path, "audio/mpeg", body, true);
    }

    void release() {
        held.countDown();
    }

    void stop() {
        release();
        server.stop(0);
    }

    private String serve(String path, String type, byte[] body, boolean hold) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int half = hold ? body.length / 2 : body.length;
                out.write(body, 0, half);
                out.flush();
                if (hold) {
                    held.await();
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException | IOException e) {
                // the download was given up
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
