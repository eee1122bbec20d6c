/*
 * Signs a new user in, sends a single TagSubscribeRequest for two channels through JobRig's call
 * helper, then reads the server's followed tags to check that both names are there.
 */
package me.papa.api.request;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.model.Meta;

/** Several channels picked at once go in one request, each under its own "tag", and all are followed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class TagSubscribeRequestTest {

    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void severalChannelsAreFollowedInOneRequest() throws Exception {
        user("13800000611", "Tess");
        FragmentActivity home = launch();
        signIn(home, "13800000611");
        // The anonymous subclass overrides isSubscribe to answer true, the subscribing case this
        // test checks.
        JobRig.<Meta>call(cb -> new TagSubscribeRequest(home, home.getSupportLoaderManager(), cb) {
            @Override
            public boolean isSubscribe() {
                return true;
            }
        }.perform(Arrays.asList("Rain", "Star")));
        // token comes from the JobRig static import and is used here as the signed-in caller; the
        // answer must quote both channel names.
        String held = api(token, "tag/subscribe/new");
        assertTrue(held, held.contains("\"Rain\"") && held.contains("\"Star\""));
    }
}
