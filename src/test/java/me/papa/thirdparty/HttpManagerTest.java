package me.papa.thirdparty;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.server.SignInServer;

/**
 * A POST with a file goes out as multipart/form-data, and the service reads its fields. No route
 * of the app posts a file to a path the sign-in services' stand-in serves, so this drives
 * HttpManager directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class HttpManagerTest {

    private static SignInServer services;

    @BeforeClass
    public static void start() {
        services = SignInServer.start();
    }

    @AfterClass
    public static void stop() {
        services.stop();
    }

    @Test
    public void aPostWithAFileReachesTheService() throws Exception {
        ThirdParams params = new ThirdParams();
        params.add("access_token", "ann-weibo-token");
        params.add("status", "Hello from papa");
        HttpManager.execute("https://api.weibo.com/2/statuses/upload_url_text.json", params,
                new ByteArrayInputStream(new byte[] {1, 2, 3}), "POST", null);
        assertEquals(Collections.singletonList("Hello from papa"),
                services.timeline(SignInServer.weiboUid("ann-weibo-token")));
    }
}
