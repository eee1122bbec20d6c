package me.papa.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import me.papa.AppContext;
import me.papa.server.ApiServer;

/**
 * Streaming a post's audio: the player reads the post's URL through the local StreamProxy, which
 * fetches it from the media host (the server stand-in) and keeps it in the AudioFileCache.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {

    private ApiServer host;
    private String audioUrl;

    @Before
    public void setUp() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        host = ApiServer.start();
        audioUrl = "http://" + host.hostAndPort() + "/static/post_" + System.nanoTime() + ".wav";
    }

    @After
    public void tearDown() {
        StreamProxy.getInstance().stop();
        host.stop();
    }

    private static byte[] get(String url, String range, int expectedStatus) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        assertEquals(expectedStatus, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    @Test
    public void thePlayerGetsThePostsAudioThroughTheProxyAndLaterFromItsCache() throws Exception {
        byte[] original = get(audioUrl, null, 200);
        StreamProxy proxy = StreamProxy.getInstance();
        proxy.resume();
        String playUri = proxy.createPlayUri(audioUrl);
        assertTrue(playUri, playUri.startsWith("http://127.0.0.1:"));

        assertArrayEquals(original, get(playUri, null, 200));

        // a seek: the player asks for the rest of the file from a byte on
        byte[] tail = get(playUri, "bytes=1000-", 206);
        assertArrayEquals(Arrays.copyOfRange(original, 1000, original.length), tail);

        // once the host is gone, the whole file still comes from the cache
        host.stop();
        assertArrayEquals(original, get(playUri, null, 200));

        // after a playback error the cached copy is dropped
        proxy.delete(playUri);
        assertNotEquals(200, ((HttpURLConnection) new URL(playUri).openConnection()).getResponseCode());
    }

    @Test
    public void aSeekBeforeThePlayIsJoinedWithTheRestIntoOneCachedFile() throws Exception {
        byte[] original = get(audioUrl, null, 200);
        StreamProxy proxy = StreamProxy.getInstance();
        proxy.resume();
        String playUri = proxy.createPlayUri(audioUrl);

        // only the tail is fetched and cached first, then the head comes from the host and the
        // tail from the cache
        assertArrayEquals(Arrays.copyOfRange(original, 3000, original.length), get(playUri, "bytes=3000-", 206));
        assertArrayEquals(original, get(playUri, null, 200));

        host.stop();
        assertArrayEquals(original, get(playUri, null, 200));
    }

    @Test
    public void aPausedProxyServesNothingUntilResumed() throws Exception {
        StreamProxy proxy = StreamProxy.getInstance();
        String playUri = proxy.createPlayUri(audioUrl);
        proxy.pause();
        try {
            ((HttpURLConnection) new URL(playUri).openConnection()).getResponseCode();
            throw new AssertionError("a paused proxy answered");
        } catch (IOException expected) {
            // the connection is closed unanswered
        }
        proxy.resume();
        assertEquals(get(audioUrl, null, 200).length, get(playUri, null, 200).length);
    }
}
