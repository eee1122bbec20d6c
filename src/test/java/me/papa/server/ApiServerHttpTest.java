package me.papa.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/**
 * The stand-in server driven over HTTP as the app's client drives it (form and multipart posts, the
 * token in cookie "p"), until the app's own request classes compile (ApiServerTest).
 */
public class ApiServerHttpTest {

    private final ApiServer server = ApiServer.start();

    private final HttpClient http = HttpClient.newHttpClient();

    private String token;

    @After
    public void stop() {
        server.stop();
    }

    private HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        if (token != null) {
            request.header("Cookie", "p=\"" + token + "\"");
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private JsonNode call(String path, String form, int status) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + server.hostAndPort() + path));
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        HttpResponse<byte[]> response = send(request);
        assertEquals(status, response.statusCode());
        return new ObjectMapper().readTree(response.body());
    }

    private String upload(String path, String part, String name, byte[] data) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b1\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n--b1--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpResponse<byte[]> response = send(HttpRequest.newBuilder(URI.create("http://" + server.hostAndPort() + path))
                .header("Content-Type", "multipart/form-data; boundary=b1").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        return new ObjectMapper().readTree(response.body()).get("response").asText();
    }

    @Test
    public void registeredUserPublishesAPostAndFindsItInTheTimeline() throws Exception {
        call("/api/v1/mobile/verify", "mobile=13800000001", 200);
        String userId = call("/api/v1/register/mobile", "mobile=13800000001&mobileVerifyCode="
                + server.lastCode("13800000001") + "&password=secret&name=Alice", 200).get("response").asText();
        String grant = "/oauth/token?client_id=null&client_secret=null&grant_type=mobile&scope=read,write";
        assertEquals("invalid_grant", call(grant, "mobile=13800000001&password=wrong", 400).get("error").asText());
        JsonNode login = call(grant, "mobile=13800000001&password=secret", 200);
        assertEquals(userId, login.get("id").asText());
        token = "stale";
        assertEquals("invalid_token", call("/api/v1/timeline", null, 401).get("error").asText());
        token = login.get("access_token").asText();

        byte[] wav = new byte[44 + 16000 * 3];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, wav, 0, 4);
        wav[28] = (byte) 0x80;
        wav[29] = 0x3e;
        String audio = upload("/api/v1/upload/audio", "audio", "voice.wav", wav);
        String image = upload("/api/v1/upload/image", "image", "photo.jpg", new byte[]{1, 2, 3});
        String postId = call("/api/v1/post", "image=" + image + "&audio=" + audio + "&caption=hello&tag=Music",
                200).get("response").get("id").asText();

        JsonNode feed = call("/api/v1/timeline?count=20", null, 200).get("response").get("feeds").get("list").get(0);
        assertEquals(postId, feed.get("post").get("id").asText());
        assertEquals(3, feed.get("post").get("audio").get("length").asInt());
        HttpResponse<byte[]> part = send(HttpRequest.newBuilder(URI.create(feed.get("post").get("audio").get("url").asText()))
                .header("Range", "bytes=44-"));
        assertEquals(206, part.statusCode());
        assertEquals(16000 * 3, part.body().length);
        assertTrue(call("/api/v2/timeline/tag/new?tag=Music", null, 200).toString().contains(postId));
    }
}
