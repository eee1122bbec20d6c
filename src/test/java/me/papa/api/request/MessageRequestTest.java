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

import me.papa.AppContext;
import me.papa.api.LocalApiServer;
import me.papa.model.LatestMessage;
import me.papa.utils.LoaderUtil;

/**
 * Message requests: the newest message above the feeds, and marking messages read.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRequestTest {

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
    public void latestMessageIsFetchedAndParsed() throws Exception {
        server.answer(200, "{\"status\":200,\"response\":{\"type\":\"Like\",\"icon\":\"http://i/1.jpg\",\"content\":\"Ann liked your post\"}}");
        RecordingCallbacks<LatestMessage> callbacks = new RecordingCallbacks<LatestMessage>();
        new LatestMessageRequest(activity, activity.getSupportLoaderManager(), callbacks).perform();
        callbacks.await();

        LocalApiServer.Call call = server.takeCall();
        assertEquals("GET", call.method);
        assertEquals("/api/v1/message/latest", call.path);
        assertEquals("Like", callbacks.result.getType());
        assertEquals("Ann liked your post", callbacks.result.getContent());
    }

    @Test
    public void readMarksGoAsOneTypeAndItsIds() throws Exception {
        server.answer(200, "{\"status\":200,\"response\":\"ok\"}");
        RecordingCallbacks<String> callbacks = new RecordingCallbacks<String>();
        new RecommandReadMarkRequest(activity, activity.getSupportLoaderManager(), LoaderUtil.getUniqueId(), callbacks)
                .perform("FollowSuggest", "11,12");
        callbacks.await();

        LocalApiServer.Call call = server.takeCall();
        assertEquals("POST", call.method);
        assertEquals("/api/v1/message/read", call.path);
        assertEquals("messageType=FollowSuggest&messageIds=11%2C12", call.body);
        assertEquals("ok", callbacks.result);
    }
}
