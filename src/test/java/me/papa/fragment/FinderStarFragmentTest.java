/*
 * Fakes a push by broadcasting a payload to the app's Getui receiver. It lets the main looper run
 * so a notification is posted, sends that notification's content intent, and builds the activity
 * that intent started. The test does this for two pages: it checks that people to follow load and
 * one can be followed, then that the top list loads.
 */
package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.JobRig;
import me.papa.push.PapaPushMsgReceiverGetui;

/**
 * A push (the Getui SDK hands its message to the app's receiver) jumps to the people to
 * follow (UserRecommend, page 6) or the top players (UserRank, page 7); a tap follows one of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class FinderStarFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    /** The Getui SDK's part: its message for the app, handed to the app's receiver; answers the page its notification opens. */
    @SuppressWarnings("unchecked")
    private static FragmentActivity push(String id, String page) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The payload is JSON holding the GotoPage type, the push id, an alert and the page number
        // in param.apptitle.
        String payload = "{\"type\":\"GotoPage\",\"id\":\"" + id + "\",\"aps\":{\"alert\":\"Meet people\"},"
                + "\"param\":{\"apptitle\":\"" + page + "\"}}";
        app.sendBroadcast(new Intent().setClassName(app, PapaPushMsgReceiverGetui.class.getName())
                .putExtra("action", 10001).putExtra("payload", payload.getBytes()));
        // Running the main looper delivers the broadcast; before that no notification exists.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The newest notification is the one just posted; with none, get(-1) throws.
        shown.get(shown.size() - 1).contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent names its class only as a string, hence Class.forName and the
        // unchecked cast; setup takes the activity through create, start and resume.
        return Robolectric.buildActivity((Class<? extends FragmentActivity>) Class.forName(opened.getComponent().getClassName()),
                opened).setup().get();
    }

    @Test
    public void pushJumpsToPeopleToFollowAndTopPlayers() throws Exception {
        String alice = user("13800000502", "Alice")[1];
        signIn(launch(), "13800000502");

        ListView people = list(fragmentView(push("p6", "6"), FinderStarFragment.class));
        idleUntil(() -> row(people, "Lin") != null);
        assertNotNull(row(people, "Mei"));
        assertTrue(find(row(people, "Lin"), "Follow").getWidth() > 0);
        tap(row(people, "Lin"), "Follow");
        // The follow is confirmed on the server before the button's new label is checked.
        idleUntil(() -> get("relation/following?user=" + alice).contains("\"Lin\""));
        assertTrue(get("relation/following?user=" + alice).contains("\"Lin\""));
        idleUntil(() -> find(row(people, "Lin"), "Following") != null);
        assertTrue(find(row(people, "Lin"), "Following").getWidth() > 0);

        ListView top = list(fragmentView(push("p7", "7"), FinderTopFragment.class));
        idleUntil(() -> row(top, "42 plays") != null);
        assertNotNull(row(top, "Tao"));
    }
}
