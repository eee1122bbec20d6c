/*
 * Fakes the push SDK's broadcast to deliver two payloads, then taps the notifications that result.
 * A like opens the post screen and a page push opens a profile, and Back from each must lead to
 * HomeActivity. push posts the broadcast and idles the main looper, open finds a notification by
 * its text and waits for the opened screen's content, and backHome checks where Back lands.
 */
package me.papa.push;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.activity.GotoPageFragmentActivity;
import me.papa.activity.PostFragmentActivity;
import me.papa.home.activity.HomeActivity;

/**
 * The push SDK's broadcasts reach the app: a like on Alice's post (sent twice by the SDK,
 * shown once) opens the post, and a page push opens Bob's profile; back from each leads home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PushNotificationTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    /** The push SDK hands a message over: its broadcast to the app's push app id, as the SDK sends it. */
    private static void push(String payload) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast action is built from the PUSH_APPID meta-data in the app's manifest, read
        // at run time rather than fixed in the test.
        String appId = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("PUSH_APPID");
        app.sendBroadcast(new Intent("com.igexin.sdk.action." + appId).putExtra("action", 10001)
                .putExtra("payload", payload.getBytes("UTF-8")));
        // Idling the main looper lets the receiver run, so any notification exists before push
        // returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the notification showing the text and answers the screen it opens, once it shows what it should. */
    private static FragmentActivity open(FragmentActivity home, String text, Class<?> screen, String shows) throws Exception {
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        Notification tapped = null;
        for (Notification n : shown) {
            // Keeps the last notification whose text matches; String.valueOf turns a missing text
            // into "null", so such a notification matches nothing here.
            tapped = text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))) ? n : tapped;
        }
        assertNotNull("no notification " + text + " among " + shown.size(), tapped);
        // Sending the PendingIntent starts whatever screen the notification targets; next then
        // returns it.
        tapped.contentIntent.send();
        FragmentActivity page = next(home);
        assertEquals(screen, page.getClass());
        idleUntil(() -> find(page.getWindow().getDecorView(), shows) != null);
        assertNotNull(find(page.getWindow().getDecorView(), shows));
        return page;
    }

    private static void backHome(FragmentActivity page) throws Exception {
        page.onBackPressed();
        // Back from the opened screen must lead to a HomeActivity, fetched with next from page.
        assertEquals(HomeActivity.class, next(page).getClass());
    }

    @Test
    public void pushesOpenThePostAndTheProfile() throws Exception {
        String[] alice = user("13800000511", "Alice");
        String bob = user("13800000512", "Bob")[1];
        String postId = post(alice[0], "Morning song", "Music");
        FragmentActivity home = signedIn("13800000511");
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);

        String like = "{\"type\":\"Like\",\"id\":\"p1\",\"aps\":{\"alert\":\"Bob likes Morning song\"},\"param\":{\"appmsg\":\"" + postId + "\"}}";
        // The same payload, id p1 included, arrives twice; only one notification may be showing
        // afterwards.
        push(like);
        push(like);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        backHome(open(home, "Bob likes Morning song", PostFragmentActivity.class, "Morning song"));

        // appmsg carries Bob's user id, and the page that opens must show his name.
        push("{\"type\":\"GotoPage\",\"id\":\"p2\",\"aps\":{\"alert\":\"Meet Bob\"},\"param\":{\"apptitle\":\"10\",\"appmsg\":\"" + bob + "\"}}");
        backHome(open(home, "Meet Bob", GotoPageFragmentActivity.class, "Bob"));
    }
}
