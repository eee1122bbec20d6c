// Stand-in for the app's API server: keeps its state in memory and answers the app's paths from it.
package me.papa.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 that stands in for the app's API host: {@code ApiServer.start()} binds the
 * port that the system property {@code papa.api.host} names (which the app reads), or a free one that it
 * then sets there; {@code stop()} frees it for the next server. Each answer closes its connection, so the
 * app's pooled connections never outlive a server.
 * <p>
 * Paths are taken under /api/v1/, /api/v2/ and the root alike (oauth/token). Params come from the query,
 * a url-encoded form or a multipart body (its file parts are uploads). The user is the owner of the token
 * in cookie {@code p} (or an {@code Authorization} header); a path that needs one answers HTTP 401 with
 * {"error":"invalid_token"} without it. Answers are {"status", "meta":{status, code, msg, request},
 * "response"}; a refused action answers HTTP 200 with its own status and msg in both places, as the app
 * reads them. Lists sit in "response" under their name as {"list", "nextCursorId", "hasMore"}, paged
 * with {@code count} and {@code cursor}. Uploads are served back under /files/ (with HTTP Range), the
 * pictures and sounds the data file names under /static/.
 */
public class ApiServer {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private HttpServer http;
    private int port;

    final Store store;

    final Map<String, Handler> routes = new HashMap<String, Handler>();

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** A refusal: an HTTP status (200 for an app-level refusal) with the envelope status and message. */
    static class ApiError extends RuntimeException {
        final int http;
        final int status;
        final String error;

        ApiError(int http, int status, String error, String msg) {
            super(msg);
            this.http = http;
            this.status = status;
            this.error = error;
        }

        ApiError(int status, String msg) {
            this(200, status, null, msg);
        }
    }

    private ApiServer(int port) throws IOException {
        listen(port);
        store = new Store("http://" + hostAndPort());
        new AccountApi(this);
        new PostApi(this);
        new SocialApi(this);
        new ChannelApi(this);
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        this.port = http.getAddress().getPort();
    }

    public static ApiServer start() {
        String host = System.getProperty("papa.api.host");
        ApiServer server = start(host == null ? 0 : Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
        if (host == null) {
            System.setProperty("papa.api.host", server.hostAndPort());
        }
        return server;
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String hostAndPort() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** The last verification code "sent" to the mobile number, or null. */
    public String lastCode(String mobile) {
        return store.codes.get(mobile);
    }

    /** What the paths that only take things in (feedback, reports, logs) received there, oldest first. */
    public List<Map<String, Object>> received(String path) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        synchronized (store) {
            for (Map<String, Object> entry : store.received) {
                if (path.equals(entry.get("path"))) {
                    list.add(entry);
                }
            }
        }
        return list;
    }

    /** Publishes a new version of the app: from now on the constants name it as the latest. */
    public void release(String version) {
        constant("latest_version", version);
    }

    /** Adds coins to the user's balance: nothing the app does pays, so only a test's own call credits coins. */
    public void credit(String userId, long coins) {
        synchronized (store) {
            store.users.get(userId).balance += coins;
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** Takes requests again after stop(), on the same port and with the state it had. */
    public void restart() throws IOException {
        listen(port);
    }

    void on(Handler handler, String... paths) {
        for (String path : paths) {
            routes.put(path, handler);
        }
    }

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/") || path.startsWith("/static/")) {
                Media.serve(x, store, path);
                return;
            }
            for (String prefix : new String[]{"/api/v1/", "/api/v2/", "/"}) {
                if (path.startsWith(prefix)) {
                    path = path.substring(prefix.length());
                    break;
                }
            }
            path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            Call call = new Call(this, x, path);
            Handler handler = routes.get(path);
            if (handler == null) {
                throw new ApiError(404, 404, "not_found", "no such path: " + path);
            }
            Object response;
            synchronized (store) {
                call.user = store.userByToken(call.token);
                response = handler.handle(call);
            }
            if (response instanceof Raw) {
                send(x, 200, ((Raw) response).body);
            } else {
                send(x, 200, Json.map("status", 200, "meta", meta(200, null, path), "response", response));
            }
        } catch (ApiError e) {
            Map<String, Object> body = Json.map("status", e.status, "msg", e.getMessage(),
                    "meta", meta(e.status, e.getMessage(), path));
            if (e.error != null) {
                body.put("error", e.error);
                body.put("error_description", e.getMessage());
            }
            send(x, e.http, body);
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, Json.map("status", 500, "msg", String.valueOf(e), "meta", meta(500, String.valueOf(e), path)));
        } finally {
            x.close();
        }
    }

    static Map<String, Object> meta(int status, String msg, String path) {
        return Json.map("status", status, "code", status, "msg", msg, "request", path);
    }

    private static void send(HttpExchange x, int status, Object body) throws IOException {
        send(x, status, MAPPER.writeValueAsBytes(body));
    }

    /** A JSON body (or a JSONP one) as it is, the connection closed after it. */
    static void send(HttpExchange x, int status, byte[] bytes) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.getResponseHeaders().set("Connection", "close");
        x.sendResponseHeaders(status, bytes.length);
        OutputStream out = x.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A body written as it is, without the envelope (the OAuth token answer). */
    static class Raw {
        final Object body;

        Raw(Object body) {
            this.body = body;
        }
    }

    /** One request: its params (query, form and multipart text parts), its file parts, its user. */
    static class Call {
        final ApiServer server;
        final String method;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        final Map<String, Store.Upload> files = new LinkedHashMap<String, Store.Upload>();
        String token;
        Store.User user;

        Call(ApiServer server, HttpExchange x, String path) throws IOException {
            this.server = server;
            this.method = x.getRequestMethod();
            this.path = path;
            parseForm(x.getRequestURI().getRawQuery());
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = readAll(x.getRequestBody());
            if (type.startsWith("multipart/")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
            String cookie = x.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("p")) {
                        token = kv[1].replace("\"", "");
                    }
                }
            }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (token == null && auth != null) {
                token = auth.substring(auth.indexOf(' ') + 1).trim();
            }
        }

        private void parseForm(String text) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    add(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private void add(String key, String value) {
            params.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, mark, 0);
            while (at >= 0) {
                int start = at + mark.length + 2;
                int next = indexOf(body, mark, start);
                if (next < 0) {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attr(head, "name");
                String fileName = attr(head, "filename");
                if (fileName == null) {
                    add(name, new String(data, StandardCharsets.UTF_8));
                } else {
                    files.put(name, new Store.Upload(fileName, data));
                }
                at = next;
            }
        }

        private static String attr(String head, String name) {
            int i = head.indexOf(" " + name + "=\"");
            if (i < 0) {
                i = head.indexOf(";" + name + "=\"");
            }
            return i < 0 ? null : head.substring(i + name.length() + 3, head.indexOf('"', i + name.length() + 3));
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) {
                    if (data[i + j] != what[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        /** The first value of a param, or null. */
        String p(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** The first of these params that has a non-empty value, or null. */
        String any(String... keys) {
            for (String key : keys) {
                String value = p(key);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
            return null;
        }

        String need(String... keys) {
            String value = any(keys);
            if (value == null) {
                throw new ApiError(400, "missing parameter: " + keys[0]);
            }
            return value;
        }

        List<String> all(String key) {
            List<String> values = new ArrayList<String>();
            for (String value : params.getOrDefault(key, new ArrayList<String>())) {
                for (String part : value.split(",")) {
                    if (!part.trim().isEmpty()) {
                        values.add(part.trim());
                    }
                }
            }
            return values;
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(p(key));
            } catch (Exception e) {
                return def;
            }
        }

        boolean flag(String key) {
            String value = p(key);
            return "true".equals(value) || "1".equals(value);
        }

        /** The caller; a path that calls this needs a valid token, else HTTP 401. */
        Store.User me() {
            if (user == null) {
                throw new ApiError(401, 401, token == null ? "unauthorized" : "invalid_token", "login needed");
            }
            return user;
        }

        /** The user named by the param (an id), else the caller. */
        Store.User who(String... keys) {
            String id = any(keys);
            Store.User u = id == null ? me() : server.store.users.get(id);
            if (u == null) {
                throw new ApiError(400001, "no such user");
            }
            return u;
        }

        /** {name: {list, nextCursorId, hasMore}} for the page the params ask for. */
        Map<String, Object> page(String name, List<?> items) {
            return Json.map(name, slice(items));
        }

        Map<String, Object> slice(List<?> items) {
            int from = Math.min(i("cursor", 0), items.size());
            int to = Math.min(from + Math.max(i("count", 20), 1), items.size());
            return Json.map("list", new ArrayList<Object>(items.subList(from, to)),
                    "nextCursorId", to < items.size() ? String.valueOf(to) : null, "hasMore", to < items.size());
        }
    }

    /** Moves the download of new versions to another port of this host: from now on the constants name it. */
    public void moveDownloads(int port) {
        constant("update_url", "http://" + http.getAddress().getHostString() + ":" + port + "/static/papa.apk");
    }

    /** Sets one of the constants the app fetches at start. */
    private void constant(String key, String value) {
        synchronized (store) {
            ((com.fasterxml.jackson.databind.node.ObjectNode) store.data.get("constants")).put(key, value);
        }
    }
}
