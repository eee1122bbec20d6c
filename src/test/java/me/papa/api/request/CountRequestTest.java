package me.papa.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import me.papa.AppContext;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.LocalApiServer;
import me.papa.model.CountInfo;

@RunWith(RobolectricTestRunner.class)
public class CountRequestTest {

    @After
    public void tearDown() {
        LocalApiServer.stop();
    }

    private CountInfo counts;

    @Test
    public void unreadCountsAreAskedSinceTheLastSeenFeedsAndParsed() throws Exception {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        LocalApiServer server = LocalApiServer.get();
        server.answer(200, "{\"status\":200,\"response\":{\"pm\":3,\"message\":2,\"follower\":1}}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        new CountRequest(activity, activity.getSupportLoaderManager(), new AbstractApiCallbacks<CountInfo>() {
            @Override
            protected void onSuccess2(CountInfo result) {
                counts = result;
            }
        }).perform("f1", "a1");
        LocalApiServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return counts != null;
            }
        });

        LocalApiServer.Call call = server.takeCall();
        assertEquals("GET", call.method);
        assertEquals("/api/v1/countEx", call.path);
        assertTrue(call.query, call.query.endsWith("&feedId=f1&activityFeedId=a1"));
        assertNotNull(counts);
        assertEquals(3, counts.getPm());
        assertEquals(2, counts.getMessage());
    }
}
