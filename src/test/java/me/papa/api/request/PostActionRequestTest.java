package me.papa.api.request;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import me.papa.AppContext;
import me.papa.api.LocalApiServer;
import me.papa.model.Meta;

/**
 * Post and channel actions: pinning in a channel, following several channels at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PostActionRequestTest {

    private LocalApiServer server;

    private FragmentActivity activity;

    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        server = LocalApiServer.get();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void aPinnedPostIsUnpinnedFromItsChannel() throws Exception {
        server.answer(200, "{\"status\":200,\"response\":\"p1\"}");
        RecordingCallbacks<String> callbacks = new RecordingCallbacks<String>();
        new TopChannelPostRequest(activity, activity.getSupportLoaderManager(), callbacks) {
            @Override
            public boolean isTop() {
                return false;
            }
        }.perform("music", "p1");
        callbacks.await();

        LocalApiServer.Call call = server.takeCall();
        assertEquals("POST", call.method);
        assertEquals("/api/v1/tag/user/post/untop", call.path);
        assertEquals("tag=music&post=p1", call.body);
        assertEquals("p1", callbacks.result);
    }

    @Test
    public void severalChannelsAreFollowedInOneRequest() throws Exception {
        server.answer(200, "{\"status\":200,\"meta\":{\"code\":1}}");
        RecordingCallbacks<Meta> callbacks = new RecordingCallbacks<Meta>();
        new TagSubscribeRequest(activity, activity.getSupportLoaderManager(), callbacks) {
            @Override
            public boolean isSubscribe() {
                return true;
            }
        }.perform(Arrays.asList("music", "news"));
        callbacks.await();

        LocalApiServer.Call call = server.takeCall();
        assertEquals("/api/v1/tag/subscribe", call.path);
        assertEquals("tag=music&tag=news", call.body);
        assertEquals(1, callbacks.result.getCode());
    }
}
