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
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.NotificationActivity;
import me.papa.home.activity.HomeActivity;
import me.papa.model.GiftInfo;
import me.papa.model.Meta;
import me.papa.profile.AppSession;
import me.papa.server.ApiServer;
import me.papa.utils.SendGiftUtil;

/**
 * Job: the notification box. A gift Bob sends me is what the self tab's message button shows me.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class MessageBoxFragmentTest {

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
    public void aGiftSentToMeShowsInMyNotifications() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String aliceId = AppSession.signUp(server, activity, "13800000521", "Alice");
        AppSession.signUp(server, activity, "13800000522", "Bob");
        AppSession.logIn(activity, "13800000522");
        GiftInfo flower = new GiftInfo();
        flower.setId("1");
        final Boolean[] sent = new Boolean[1];
        new SendGiftUtil(new SendGiftUtil.SendGiftCallBack() {
            @Override
            public void onSuccess() {
                sent[0] = true;
            }

            @Override
            public void onFailure(Meta meta) {
                sent[0] = false;
            }
        }).sendGift(false, aliceId, flower, 1);
        AppSession.idleUntil(() -> sent[0] != null);
        assertTrue(sent[0]);
        AppSession.logIn(activity, "13800000521");

        Intent self = new Intent().setClassName("me.papa", HomeActivity.class.getName())
                .putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_self);
        HomeActivity home = AppSession.open(self);
        home.findViewById(R.id.actionbar_custom_left_container).findViewById(R.id.actionbar_compose).performClick();
        FragmentActivity box = AppSession.openNext(home);
        assertTrue(box instanceof NotificationActivity);
        assertTrue(AppSession.waitForText(box, "Bob"));
    }
}
