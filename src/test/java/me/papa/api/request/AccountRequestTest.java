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

import me.papa.AppContext;
import me.papa.api.LocalApiServer;

/**
 * Mobile account requests: the password reset with an SMS code.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestTest {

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
    public void passwordResetPostsNumberCodeAndPassword() throws Exception {
        server.answer(200, "{\"status\":200,\"response\":true}");
        RecordingCallbacks<Boolean> callbacks = new RecordingCallbacks<Boolean>();
        new PasswordMobileResetRequest(activity, activity.getSupportLoaderManager(), callbacks)
                .perform("13800000000", "4711", "pw");
        callbacks.await();

        LocalApiServer.Call call = server.takeCall();
        assertEquals("POST", call.method);
        assertEquals("/api/v1/password/mobile/reset", call.path);
        assertEquals("mobile=13800000000&code=4711&password=pw", call.body);
        assertTrue(callbacks.result);
    }
}
