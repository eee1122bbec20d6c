package me.papa.api;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Shadows;

/**
 * Test helper: an HTTP server on the host the app calls that records each request and answers with
 * the status and body given. The app reads papa.api.host once per JVM, so the server binds the port
 * that property names (it sets it to a free port on 127.0.0.1 when absent); stop() frees the port
 * for the next test's server.
 */
public final class LocalApiServer {

    public static final class Call {
        public String method;
        public String path;
        public String query;
        public String body;
        public String cookie;
    }

    private static LocalApiServer instance;

    private final HttpServer server;

    private final BlockingQueue<Call> calls = new LinkedBlockingQueue<Call>();

    private volatile int status = 200;

    private volatile String answer = "{}";

    public static synchronized LocalApiServer get() throws IOException {
        if (instance == null) {
            instance = new LocalApiServer();
        }
        return instance;
    }

    private LocalApiServer() throws IOException {
        String host = System.getProperty("papa.api.host");
        int port = host == null ? 0 : Integer.parseInt(host.substring(host.indexOf(':') + 1));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Call call = new Call();
                call.method = exchange.getRequestMethod();
                call.path = exchange.getRequestURI().getPath();
                call.query = exchange.getRequestURI().getRawQuery();
                call.body = read(exchange.getRequestBody());
                call.cookie = exchange.getRequestHeaders().getFirst("Cookie");
                calls.add(call);
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                // Each test may start a new server on the same port, so no connection is kept.
                exchange.getResponseHeaders().set("Connection", "close");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        if (host == null) {
            System.setProperty("papa.api.host", "127.0.0.1:" + server.getAddress().getPort());
        }
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    /**
     * The answer to the following requests; forgets the requests recorded so far.
     */
    public void answer(int status, String body) {
        calls.clear();
        this.status = status;
        this.answer = body;
    }

    public Call takeCall() throws InterruptedException {
        return calls.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Runs the main looper until done holds (the request's background work posts its result
     * there), for at most ten seconds.
     */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
