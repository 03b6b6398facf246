package com.calrorex.blazeminds.inventory.webservice_url;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A backend on 127.0.0.1 for the tests: it records each request as its path, "?" and its decoded
 * form body, and answers every request with the test's reply.
 */
public class TestBackend {
    /**
     * The handler runs on the server's thread while the test reads this list, hence a thread-safe
     * list.
     */
    public final List<String> posted = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestBackend(String reply) throws IOException {
        // Port 0 makes the system pick a free port, which endpoint() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // The whole body is decoded, so separators such as "&" and "=" stay as literal
            // characters in the recorded string.
            posted.add(exchange.getRequestURI().getPath() + "?" + URLDecoder.decode(form, UTF_8));
            byte[] body = reply.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/larkana/";
    }

    public void stop() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Runs the main looper, where Retrofit delivers its callbacks, until done holds or ten seconds pass.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 passes of 10 ms come to ten seconds. A timeout returns quietly and leaves the
        // failure to the caller's asserts.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
