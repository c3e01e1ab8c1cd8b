/*
 * Checks ServerTimeTask against a real JDK HTTP server on an ephemeral loopback port. A 200 body
 * must reach onSuccess unchanged, while a 404 page and a stopped server must both reach onError.
 * Each fetch builds a new task and waits on a queue for the one listener call it makes.
 */
package com.fennotor.mobile.sdk.service;

import static org.junit.Assert.assertEquals;

import com.fennotor.mobile.sdk.listener.ServerTimeListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The time server's answer, from a local HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerTimeTaskTest {

    private static final String TIME = "2024-03-01T12:30:15+00:00";

    @Test
    public void deliversBodyThenErrorWhenServerIsDown() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, which is read back through getAddress; a
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/utc/now", exchange -> {
            byte[] body = TIME.getBytes(StandardCharsets.UTF_8);
            // The fixed length equals the body, so the listener must receive exactly TIME with no
            // extra bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            byte[] body = "Not Found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Built from the bound port and the loopback host's address, so the test never depends on
        // a fixed port being free.
        String uri = new URI("http", null, loopback.getHostAddress(), server.getAddress().getPort(), "/utc/now",
                null, null).toString();
        try {
            assertEquals("onSuccess " + TIME, fetch(uri));
            // An error page is no time.
            assertEquals("onError", fetch(uri.replace("/utc/now", "/missing")));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
        // The server is stopped by now, so the same URI meets a refused connection, which must
        // also end in onError.
        assertEquals("onError", fetch(uri));
    }

    /** Runs the task as an app does and returns the listener call it made. */
    private static String fetch(String uri) throws InterruptedException {
        // A thread-safe queue, because the task's callback may arrive on a thread other than the
        // test's.
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        new ServerTimeTask(uri, new ServerTimeListener() {
            public void onSuccess(String time) {
                calls.add("onSuccess " + time);
            }

            public void onError(IOException exception, String message) {
                calls.add("onError");
            }
        }).execute();
        // Waits up to ten seconds; a timeout returns null, which fails the caller's assertEquals
        // instead of hanging the test.
        return calls.poll(10, TimeUnit.SECONDS);
    }
}
