package me.papa.api.request;

import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
public class FollowRequestTest {

    @After
    public void tearDown() {
        LocalApiServer.stop();
    }

    private String result;

    @Test
    public void followPostsTheUserToRelationAndAnUnfollowTakesThePathItsScreenNames() throws Exception {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        LocalApiServer server = LocalApiServer.get();
        server.answer(200, "{\"status\":200,\"response\":\"ok\"}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AbstractApiCallbacks<String> callbacks = new AbstractApiCallbacks<String>() {
            @Override
            protected void onSuccess(String data) {
                result = data;
            }
        };

        new FollowRequest(activity, activity.getSupportLoaderManager(), callbacks).perform("u42");
        waitForResult();
        LocalApiServer.Call follow = server.takeCall();
        result = null;
        new FollowRequest(activity, activity.getSupportLoaderManager(), callbacks) {
            @Override
            protected String getRelationPath() {
                return "relation/delete";
            }
        }.perform("u42");
        waitForResult();
        LocalApiServer.Call unfollow = server.takeCall();

        assertEquals("POST", follow.method);
        assertEquals("/api/v1/relation", follow.path);
        assertEquals("user=u42", follow.body);
        assertEquals("/api/v1/relation/delete", unfollow.path);
        assertEquals("ok", result);
    }

    private void waitForResult() throws Exception {
        LocalApiServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return result != null;
            }
        });
    }
}
