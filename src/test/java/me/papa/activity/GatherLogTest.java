package me.papa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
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
import me.papa.model.PushInfo;
import me.papa.profile.AppSession;
import me.papa.server.ApiServer;
import me.papa.service.PushService;

/**
 * Job: background telemetry. A push opened from the notification is counted, and the log goes to
 * the server's gather path once the app leaves the foreground, and only then.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class GatherLogTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void anOpenedPushIsReportedWhenTheAppGoesToTheBackground() throws Exception {
        String raw = "{\"type\":\"GotoPage\",\"id\":\"p9\",\"aps\":{\"alert\":\"People\"},\"param\":{\"apptitle\":\"6\"}}";
        PushInfo push = PushService.getInstance().json2PushInfo(raw);
        push.putCustomData("Raw", raw);
        push.putCustomData("push_channel", 2);
        Intent opened = new Intent(RuntimeEnvironment.getApplication(), GotoPageFragmentActivity.class)
                .setAction("action_receive_push").putExtra("push_info", push);
        ActivityController<GotoPageFragmentActivity> page = Robolectric.buildActivity(GotoPageFragmentActivity.class, opened)
                .setup();

        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
        app.processName = RuntimeEnvironment.getApplication().getPackageName();
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(manager).setProcesses(Collections.singletonList(app));
        page.pause().stop();
        long waited = System.currentTimeMillis() + 1500;
        AppSession.idleUntil(() -> System.currentTimeMillis() > waited);
        assertTrue("sent while in the foreground", server.received("extra/gather").isEmpty());

        page.restart().resume();
        shadowOf(manager).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        page.pause().stop();
        AppSession.idleUntil(() -> !server.received("extra/gather").isEmpty());
        List<Map<String, Object>> received = server.received("extra/gather");
        assertEquals(1, received.size());
        String gather = received.get(0).get("gather").toString();
        assertTrue(gather, gather.contains("p9"));
    }
}
