/*
 * Two push-driven tests of the weekly gift send ranking. Each sets up givers through the API,
 * signs in a visitor, hands a push broadcast straight to the receiver, takes the first
 * notification's content intent and builds the activity it names, so the ranking opens as a tap on
 * the notification would open it. The first test checks the order of two givers by their height on
 * screen. The second scrolls to the end of the first page, drags once more to load the next page,
 * and counts matching rows over the whole adapter.
 */
package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.function.ToIntFunction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.push.PapaPushMsgReceiverGetui;

/**
 * Job: gift rankings. A push (the push SDK's broadcast) names the weekly send ranking; its
 * notification, tapped, opens the ranking of the two users who sent gifts, the larger giver first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class GiftRankHolderFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void aPushOpensTheSendRankingOfTheGivers() throws Exception {
        String bob = user("13800000351", "Bob")[1];
        String[] giver = user("13800000352", "Alice");
        String[] other = user("13800000353", "Carl");
        server.credit(giver[1], 20);
        server.credit(other[1], 20);
        api(giver[0], "gift/send", "gift", "2", "user", bob, "count", "1");
        api(other[0], "gift/send", "gift", "1", "user", bob, "count", "3");
        user("13800000354", "Dora");
        // Dora sent nothing, so in the first test the ranking holds only Alice and Carl.
        FragmentActivity home = launch();
        signIn(home, "13800000354");

        Intent push = new Intent().putExtra("action", 10001).putExtra("payload",
                "{\"type\":\"GotoPage\",\"id\":\"g1\",\"aps\":{\"alert\":\"Top givers\"},\"param\":{\"apptitle\":\"35\",\"appmsg\":\"weekly\"}}"
                        .getBytes());
        new PapaPushMsgReceiverGetui().onReceive(RuntimeEnvironment.getApplication(), push);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 relies on this push's notification being the first one posted in the run.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> type = (Class<? extends FragmentActivity>) Class.forName(tapped.getComponent().getClassName());
        View ranking = Robolectric.buildActivity(type, tapped).setup().get().getWindow().getDecorView();
        idleUntil(() -> find(ranking, "Alice") != null && find(ranking, "Carl") != null);
        assertNotNull(find(ranking, "Carl"));
        int[] alice = new int[2];
        int[] carl = new int[2];
        find(ranking, "Alice").getLocationInWindow(alice);
        find(ranking, "Carl").getLocationInWindow(carl);
        // A smaller y means higher on screen. Carl sent more items, 3 against Alice's 1, so Alice
        // above Carl shows the order does not follow item count alone.
        assertTrue("Alice gave more", alice[1] < carl[1]);
    }

    @Test
    public void aSecondPageOfTheRankingLeavesTheVisitorsOwnRowOnce() throws Exception {
        String bob = user("13901900001", "Bob")[1];
        String[] dora = user("13901900002", "Dora");
        server.credit(dora[1], 50);
        api(dora[0], "gift/send", "gift", "2", "user", bob, "count", "5");
        for (int i = 1; i <= 20; i++) {
            // Phone numbers run from 13901900111 for Giver 1 to 13901900130 for Giver 20; each
            // gets a credit of 1 and sends one of gift 1, while Dora's five of gift 2 put her
            // first.
            String[] giver = user("139019001" + (10 + i), "Giver " + i);
            server.credit(giver[1], 1);
            api(giver[0], "gift/send", "gift", "1", "user", bob, "count", "1");
        }
        FragmentActivity home = launch();
        signIn(home, "13901900002");

        new PapaPushMsgReceiverGetui().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("action", 10001)
                .putExtra("payload", "{\"type\":\"GotoPage\",\"id\":\"g2\",\"aps\":{\"alert\":\"Top givers\"},\"param\":{\"apptitle\":\"35\",\"appmsg\":\"weekly\"}}".getBytes()));
        Intent tapped = shadowOf(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent).getSavedIntent();
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> type = (Class<? extends FragmentActivity>) Class.forName(tapped.getComponent().getClassName());
        View ranking = Robolectric.buildActivity(type, tapped).setup().get().getWindow().getDecorView();
        // The row's parent is cast to ListView, so ranking rows must be the list's direct
        // children.
        ListView list = (ListView) row(ranking, "Giver 1").getParent();
        // Builds the view of every adapter position, not just the visible ones, so a row repeated
        // off screen is still counted.
        ToIntFunction<String> rows = text -> {
            int n = 0;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                n += find(list.getAdapter().getView(i, null, list), text) != null ? 1 : 0;
            }
            return n;
        };
        // to the end of the first page, and a finger's last short push there loads the next
        while (list.canScrollList(1)) {
            // Half a height per step stays within the list, and the loop stops once
            // canScrollList(1) reports the end.
            list.scrollListBy(list.getHeight() / 2);
        }
        int[] at = new int[2];
        list.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: DOWN at k 0, MOVE for k 1 to 9 rising 8 px each to 72 px
        // above the list's centre, then UP at k 10 at the k 9 point, so the finger stops before
        // lifting.
        for (int k = 0; k <= 10; k++) {
            MotionEvent e = MotionEvent.obtain(t, t + 20 * k, k == 0 ? MotionEvent.ACTION_DOWN : k == 10 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, at[0] + list.getWidth() / 2f, at[1] + list.getHeight() / 2f - 8 * Math.min(k, 9), 0);
            // Dispatching from the root view sends the events through normal touch routing; each
            // obtained event is recycled after use.
            list.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        // Giver 20 gave least and last: the second page brings him
        idleUntil(() -> rows.applyAsInt("Giver 20") > 0);
        assertEquals("rows of Giver 20, on the second page", 1, rows.applyAsInt("Giver 20"));
        // Dora's own No. 1 row must show once after the second page is added, not once per page.
        assertEquals("rows of Dora's own rank, No. 1", 1, rows.applyAsInt("No. 1"));
    }
}
