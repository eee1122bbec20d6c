package me.papa.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import me.papa.model.ProfileInfo;

/**
 * Profile and social requests: a user's profile, and the friend-post reminder that toggles.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileRequestTest {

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
    public void anotherUsersProfileIsAskedByIdAndParsed() throws Exception {
        server.answer(200, "{\"status\":200,\"response\":{\"user\":{\"id\":\"u2\",\"name\":\"Ann\"},\"postCount\":3,\"watched\":true}}");
        RecordingCallbacks<ProfileInfo> callbacks = new RecordingCallbacks<ProfileInfo>();
        new ProfileRequest(activity, activity.getSupportLoaderManager(), callbacks).perform("u2");
        callbacks.await();

        LocalApiServer.Call call = server.takeCall();
        assertEquals("GET", call.method);
        assertEquals("/api/v1/profile", call.path);
        assertTrue(call.query, call.query.contains("user=u2"));
        assertEquals("u2", callbacks.result.getUser().getId());
        assertEquals(3, callbacks.result.getPostCount());
        assertTrue(callbacks.result.getWatched());
    }

    @Test
    public void ownProfileSendsNoUserAndAWatchedFriendIsUnwatched() throws Exception {
        server.answer(200, "{\"status\":200,\"response\":null}");
        RecordingCallbacks<ProfileInfo> own = new RecordingCallbacks<ProfileInfo>();
        new ProfileRequest(activity, activity.getSupportLoaderManager(), own).perform();
        own.await();
        LocalApiServer.Call call = server.takeCall();
        assertEquals("/api/v1/profile", call.path);
        assertFalse(String.valueOf(call.query), String.valueOf(call.query).contains("user="));

        ProfileInfo friend = new ProfileInfo();
        friend.setWatched(true);
        RecordingCallbacks<String> callbacks = new RecordingCallbacks<String>();
        new WatchRequest(activity, activity.getSupportLoaderManager(), callbacks).perform(friend, "u3");
        callbacks.await();
        call = server.takeCall();
        assertEquals("POST", call.method);
        assertEquals("/api/v1/relation/friendPostPush/unwatch", call.path);
        assertEquals("user=u3", call.body);
    }
}
