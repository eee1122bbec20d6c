package me.papa.fragment;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.activity.GotoPageFragmentActivity;
import me.papa.model.PushInfo;
import me.papa.model.PushParam;
import me.papa.profile.AppSession;
import me.papa.server.ApiServer;

/**
 * Job: recommended and hot users. The jumps the discovery menu names (page 6 people to follow,
 * page 7 top players) list the server's users.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class FinderStarFragmentTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static GotoPageFragmentActivity jump(String page) throws Exception {
        PushParam param = new PushParam();
        param.setApptitle(page);
        PushInfo push = new PushInfo();
        push.setParam(param);
        return AppSession.open(new Intent(RuntimeEnvironment.getApplication(), GotoPageFragmentActivity.class)
                .setAction("action_smart_jump").putExtra("push_info", push));
    }

    @Test
    public void recommendedAndTopPlayerPagesListTheServersUsers() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSession.signUp(server, activity, "13800000501", "Bob");
        AppSession.signUp(server, activity, "13800000502", "Alice");
        AppSession.logIn(activity, "13800000502");

        GotoPageFragmentActivity people = jump("6");
        assertTrue(AppSession.content(people) instanceof FinderStarFragment);
        assertTrue(AppSession.waitForText(people, "Bob"));

        GotoPageFragmentActivity top = jump("7");
        assertTrue(AppSession.content(top) instanceof FinderTopFragment);
        assertTrue(AppSession.waitForText(top, "Bob"));
    }
}
