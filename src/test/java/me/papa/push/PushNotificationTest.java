package me.papa.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.List;

import me.papa.AppContext;
import me.papa.activity.GotoPageFragmentActivity;
import me.papa.activity.PostFragmentActivity;
import me.papa.model.PushInfo;
import me.papa.service.PushService;

/**
 * A Getui payload through the receiver and PushService to the notification that opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        // the services PapaApplication registers that a push goes through
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("me.papa.service.pushService", new PushService(app));
        context.setSystemService("me.papa.service.PushCache", new PushIdCache());
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void receive(String payload) {
        Intent intent = new Intent();
        intent.putExtra("action", 10001);
        intent.putExtra("payload", payload.getBytes());
        new PapaPushMsgReceiverGetui().onReceive(app, intent);
    }

    @Test
    public void gotoPagePushShowsNotificationOpeningItsPage() {
        receive("{\"type\":\"GotoPage\",\"id\":\"p1\",\"aps\":{\"alert\":\"New channel\"},\"param\":{\"apptitle\":\"29\"}}");

        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("New channel", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GotoPageFragmentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("action_receive_push", opened.getAction());
        PushInfo pushInfo = (PushInfo) opened.getSerializableExtra("push_info");
        assertEquals("29", pushInfo.getParam().getApptitle());
        assertEquals(2, pushInfo.getCustomData("push_channel"));
    }

    @Test
    public void likeOnPostOpensThePostOnceAndNotWhenSwitchedOff() {
        String like = "{\"type\":\"Like\",\"id\":\"p2\",\"aps\":{\"alert\":\"Bob likes it\"},\"param\":{\"appmsg\":\"post42\"}}";
        receive(like);
        receive(like);

        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Intent opened = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(PostFragmentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, PushService.getInstance().getUnreadCount("Like"));

        notificationManager.cancelAll();
        PushService.getInstance().savePushSwitcher(3, false);
        receive(like.replace("p2", "p3"));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }
}
