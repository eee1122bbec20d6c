package me.papa.widget.dialog;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.home.activity.HomeActivity;
import me.papa.utils.Utils;

/**
 * Job: send a gift to a post from its "more" menu. A flower is paid from the coins a new user gets;
 * a star costs more than is left, so the app offers the coin shop, where Alipay (stand-in: not
 * installed) charges nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class SendGiftDialogTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void flowerIsSentAndStarLeadsToTheUnpaidShop() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String authorId = signUp(home, "13800000441", "Jon");
        signUp(home, "13800000442", "Kim");
        logIn(home, "13800000441");
        String postId = publishPost(home, "bird song");
        logIn(home, "13800000442");
        FragmentActivity detail = openDetail(home, postId, "bird song");

        detail.findViewById(R.id.more_icon).performClick();
        clickInDialog(R.id.send_gift);
        FragmentActivity gifts = Robolectric.buildActivity(activityOf(detail), shadowOf(detail).getNextStartedActivity())
                .setup().get();
        View page = gifts.getWindow().getDecorView();
        idleUntil(() -> find(page, "Flower") != null);
        tap(page, "Flower");
        clickInDialog(R.id.send_gift);
        idleUntil(() -> get("gift/post/userprice?post=" + postId).contains("\"Kim\""));
        assertTrue(get("gift/user/userprice?user=" + authorId).contains("\"Kim\""));

        tap(page, "Star");
        clickInDialog(R.id.send_gift);
        idleUntil(() -> find(dialog(), AppContext.getString(R.string.pay_now)) != null);
        clickInDialog(R.id.button1);
        FragmentActivity shop = Robolectric.buildActivity(activityOf(gifts), shadowOf(gifts).getNextStartedActivity())
                .setup().get();
        String tenCoins = AppContext.getString(R.string.n_pabi, Utils.convertToPabiStr(10));
        idleUntil(() -> find(shop.getWindow().getDecorView(), tenCoins) != null);
        tap(shop.getWindow().getDecorView(), tenCoins);
        tap(dialog(), AppContext.getResources().getStringArray(R.array.pay_way)[0]);
        assertEquals(AppContext.getString(R.string.choice_pay_way), ShadowToast.getTextOfLatestToast());
        assertFalse(shop.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends FragmentActivity> activityOf(FragmentActivity a) throws Exception {
        return (Class<? extends FragmentActivity>) Class.forName(shadowOf(a).peekNextStartedActivity().getComponent().getClassName());
    }
}
