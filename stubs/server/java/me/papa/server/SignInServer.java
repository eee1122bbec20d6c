// Stand-in for the sign-in services' open APIs, which can't be had: Sina Weibo (api.weibo.com) and QQ Connect
// (graph.qq.com), as the app calls them through me.papa.thirdparty.HttpManager.
package me.papa.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An HTTP server on 127.0.0.1 for the Weibo and QQ paths the app calls. HttpManager sends them here when the
 * system property {@code papa.thirdparty.host} (host:port) names it, with the service's host as the first part
 * of the path ("/api.weibo.com/2/users/show.json"). An account is the one its access token belongs to: its
 * uid (Weibo) or openid (QQ) and its name are made from the token. Statuses posted to a Weibo account stay on
 * its timeline. A request without a token (or a status without text) answers HTTP 400, any other path 404.
 */
public class SignInServer {

    private final HttpServer http;

    private final Map<String, List<String>> timelines = new HashMap<String, List<String>>();

    private SignInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Binds the port that papa.thirdparty.host names, or a free one that it then sets there. */
    public static SignInServer start() {
        String host = System.getProperty("papa.thirdparty.host");
        try {
            SignInServer server = new SignInServer(host == null ? 0 : Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
            System.setProperty("papa.thirdparty.host", server.hostAndPort());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public String hostAndPort() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** The texts of the statuses on the Weibo account's timeline, oldest first. */
    public synchronized List<String> timeline(String uid) {
        return new ArrayList<String>(timelines.getOrDefault(uid, new ArrayList<String>()));
    }

    /** The Weibo uid of the account the token belongs to. */
    public static String weiboUid(String token) {
        return String.valueOf(1000000000L + Math.floorMod(UUID.nameUUIDFromBytes(("weibo " + token).getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits(), 9000000000L));
    }

    /** The QQ openid of the account the token belongs to. */
    public static String qqOpenId(String token) {
        return UUID.nameUUIDFromBytes(("qq " + token).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase();
    }

    /** The name of the Weibo account with the uid. */
    public static String weiboName(String uid) {
        return "Weibo " + uid.substring(6);
    }

    /** The nickname of the QQ account with the openid. */
    public static String qqName(String openId) {
        return "QQ " + openId.substring(28);
    }

    private synchronized void serve(HttpExchange x) throws IOException {
        try {
            ApiServer.Call c = new ApiServer.Call(null, x, x.getRequestURI().getPath().substring(1));
            String token = c.any("access_token");
            if (token == null || c.path.endsWith("/statuses/upload_url_text.json") && c.p("status") == null) {
                send(x, 400, "{\"error\":\"missing parameter\",\"request\":\"" + c.path + "\"}");
                return;
            }
            String uid = weiboUid(token);
            String openId = qqOpenId(token);
            Object answer;
            switch (c.path) {
                case "api.weibo.com/2/account/get_uid.json":
                    answer = Json.map("uid", Long.parseLong(uid));
                    break;
                case "api.weibo.com/2/users/show.json":
                    answer = Json.map("id", Long.parseLong(uid), "idstr", uid, "screen_name", weiboName(uid),
                            "name", weiboName(uid));
                    break;
                case "api.weibo.com/2/statuses/upload_url_text.json":
                    List<String> timeline = timelines.computeIfAbsent(uid, k -> new ArrayList<String>());
                    timeline.add(c.p("status"));
                    answer = Json.map("id", timeline.size(), "text", c.p("status"), "original_pic", c.p("url"),
                            "user", Json.map("id", Long.parseLong(uid), "name", weiboName(uid)));
                    break;
                case "graph.qq.com/oauth2.0/me":
                    send(x, 200, "callback( " + ApiServer.MAPPER.writeValueAsString(Json.map("openid", openId)) + " );");
                    return;
                case "graph.qq.com/user/get_simple_userinfo":
                    answer = Json.map("ret", 0, "msg", "", "nickname", qqName(openId));
                    break;
                default:
                    send(x, 404, "{\"error\":\"no such path\",\"request\":\"" + c.path + "\"}");
                    return;
            }
            send(x, 200, ApiServer.MAPPER.writeValueAsString(answer));
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int status, String body) throws IOException {
        ApiServer.send(x, status, body.getBytes(StandardCharsets.UTF_8));
    }
}
