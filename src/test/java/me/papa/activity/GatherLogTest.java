/*
 * Sends a push through the push receiver and opens its notification's content intent in
 * GotoPageFragmentActivity. It then stops that activity twice. The first time, the activity
 * manager lists the app's process as foreground, and after 1.5 s nothing may have reached
 * extra/gather. The second time, the process list is empty, and exactly one gather post must
 * arrive, carrying the push id p9. The local server runs once for the whole class, and each check
 * reads what it has received.
 */
package me.papa.activity;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.push.PapaPushMsgReceiverGetui;

/**
 * Background telemetry. A push opened from its notification is counted, and the log goes
 * to the server's gather path once the app leaves the foreground, and only then.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class GatherLogTest {

    /**
     * The server from JobRig is shared by the class and queried through server.received.
     */
    @BeforeClass
    public static void start() {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void anOpenedPushIsReportedWhenTheAppGoesToTheBackground() throws Exception {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        // the push service hands the app a message, and the user taps its notification
        Intent message = new Intent().putExtra("action", 10001).putExtra("payload",
                "{\"type\":\"GotoPage\",\"id\":\"p9\",\"aps\":{\"alert\":\"People\"},\"param\":{\"apptitle\":\"6\"}}".getBytes());
        // The payload travels as bytes of JSON, and its id p9 is what the gather text is later
        // expected to contain.
        new PapaPushMsgReceiverGetui().onReceive(app, message);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved intent is the one inside the first notification's PendingIntent, so the page
        // starts as a tap on the notification would start it.
        Intent opened = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ActivityController<GotoPageFragmentActivity> page = Robolectric.buildActivity(GotoPageFragmentActivity.class, opened).setup();

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A foreground process with this package name is what the app reads as still being in the
        // foreground when the page stops.
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        page.pause().stop();
        // Idles for 1.5 s of wall-clock time so that a send started by the first stop would have
        // had time to arrive.
        long waited = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > waited);
        assertTrue("sent while in the foreground", server.received("extra/gather").isEmpty());

        page.restart().resume();
        // With no processes listed, the package is no longer found in the foreground, so this stop
        // should send the log.
        shadowOf(manager).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        page.pause().stop();
        idleUntil(() -> !server.received("extra/gather").isEmpty());
        List<Map<String, Object>> received = server.received("extra/gather");
        // Exactly one post also shows that the first stop queued nothing that arrived late.
        assertEquals(1, received.size());
        String gather = received.get(0).get("gather").toString();
        assertTrue(gather, gather.contains("p9"));
    }
}
