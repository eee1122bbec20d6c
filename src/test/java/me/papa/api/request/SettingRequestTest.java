package me.papa.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import me.papa.AppContext;
import me.papa.api.LocalApiServer;
import me.papa.api.RequestParams;
import me.papa.model.Meta;

/**
 * Settings and fire-and-forget calls: a push switch saved as its config key, and the channel
 * online beat that needs no loader.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingRequestTest {

    private LocalApiServer server;

    private FragmentActivity activity;

    private boolean beatFinished;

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
    public void aPushSwitchIsSavedUnderItsConfigKey() throws Exception {
        server.answer(200, "{\"status\":200,\"meta\":{\"code\":1}}");
        RecordingCallbacks<Meta> callbacks = new RecordingCallbacks<Meta>();
        new SettingSyncRequest(activity, activity.getSupportLoaderManager(), 7, callbacks).perform(false, 7);
        callbacks.await();

        LocalApiServer.Call call = server.takeCall();
        assertEquals("POST", call.method);
        assertEquals("/api/v1/config", call.path);
        assertEquals("key=push_gift&value=false", call.body);
    }

    @Test
    public void theOnlineBeatIsPostedUnderV2AndReportsItsEnd() throws Exception {
        server.answer(200, "{\"status\":200}");
        new NoResultRequest("channelol/beat") {
            @Override
            public void constructParams(RequestParams params) {
                params.put("channelname", "music");
            }

            @Override
            public boolean isV2() {
                return true;
            }

            @Override
            public void onRequestFinished() {
                beatFinished = true;
            }
        }.performPost();
        LocalApiServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return beatFinished;
            }
        });

        LocalApiServer.Call call = server.takeCall();
        assertEquals("POST", call.method);
        assertEquals("/api/v2/channelol/beat", call.path);
        assertEquals("channelname=music", call.body);
        assertTrue(beatFinished);
    }
}
