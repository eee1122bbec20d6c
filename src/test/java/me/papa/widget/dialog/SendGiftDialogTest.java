/*
 * Runs one gift job end to end against a server started once for the class: Kim is credited 20
 * units, checks her balance in settings and opens the coin shop, then sends Jon's post a flower
 * from its "more" menu and tries a star. Coin amounts are rendered with Utils.convertToPabiStr,
 * the same formatter the screens use, so expected texts match whatever hundredths rule it applies.
 * The server's "balance" field and the cached self user stay in raw units, which is why they are
 * compared as 20 and "20". The steps run in order because each screen is reached by forward from
 * the one before it.
 */
package me.papa.widget.dialog;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.home.fragment.TimelineFragment;
import me.papa.service.AuthHelper;
import me.papa.utils.Utils;

/**
 * Settings, Balance opens the coin shop, whose Alipay web page charges nothing; a flower is
 * sent to a post from its "more" menu with the coins the test credits, a star costs more than is
 * left, and the shop it offers charges nothing through the Alipay app (stand-in: not installed).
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
    public void flowerIsSentAndTheShopChargesNothing() throws Exception {
        String[] jon = user("13800000441", "Jon");
        String postId = post(jon[0], "bird song", "Music");
        String[] kim = user("13800000442", "Kim");
        // Credited in raw units before sign-in, so the signed-in self already carries the balance
        // of 20 that the settings screen and the later checks expect.
        server.credit(kim[1], 20);
        api(kim[0], "relation", "user", jon[1]);
        FragmentActivity home = signedIn("13800000442");
        // The label of the 10-unit price option; both the shop reached from settings and the one
        // offered after the star look up that option by this text.
        String tenCoins = AppContext.getString(R.string.n_pabi, Utils.convertToPabiStr(10));

        home.findViewById(R.id.home_self).performClick();
        home.findViewById(R.id.actionbar_custom_right_container).findViewById(R.id.actionbar_compose).performClick();
        FragmentActivity settings = forward(home);
        String balance = AppContext.getString(R.string.have_n_pabi, Utils.convertToPabiStr(20));
        assertNotNull(find(settings.getWindow().getDecorView(), balance));
        settings.findViewById(R.id.hold_pabi).performClick();
        FragmentActivity shop = forward(settings);
        idleUntil(() -> find(shop.getWindow().getDecorView(), tenCoins) != null);
        tap(shop.getWindow().getDecorView(), tenCoins);
        // Entry 1 of pay_way is the web page way; entry 0, used near the end, is the other choice.
        tap(dialog(), AppContext.getResources().getStringArray(R.array.pay_way)[1]);
        FragmentActivity web = forward(shop);
        String url = shadowOf((WebView) web.findViewById(R.id.webview_recommend_app)).getLastLoadedUrl();
        // Passing the URL as the message shows the page actually loaded when the prefix does not
        // match.
        assertTrue(url, url.startsWith("http://shop.example/alipay/charge/1?"));
        web.onBackPressed();
        closed(web, shop);
        // Backing out of the web page returns to the shop without closing it.
        assertFalse(shop.isFinishing());
        // Opening the charge page moved no money: both the server and the cached self still hold
        // 20.
        assertEquals("20", field(get("user"), "balance"));
        assertEquals(20, AuthHelper.getInstance().getSelf().getBalance());
        shop.onBackPressed();
        closed(shop, settings);
        settings.onBackPressed();
        closed(settings, home);

        home.findViewById(R.id.home_discovery).performClick();
        tap(home.getWindow().getDecorView(), "Posts");
        ListView timeline = list(page(home, TimelineFragment.class));
        idleUntil(() -> row(timeline, "bird song") != null);
        tap(row(timeline, "bird song"), "bird song");
        FragmentActivity detail = forward(home);
        // The more icon only appears once the detail has loaded, so clicking before this wait
        // would find null.
        idleUntil(() -> detail.findViewById(R.id.more_icon) != null);
        detail.findViewById(R.id.more_icon).performClick();
        clickInDialog(R.id.send_gift);
        FragmentActivity gifts = forward(detail);
        View giftPage = gifts.getWindow().getDecorView();
        idleUntil(() -> find(giftPage, "Flower") != null);
        for (String gift : new String[]{"Flower", "Microphone", "Star"}) {
            // unreadable gives the empty string when a row has no text laid out with zero width,
            // so any other answer names the squeezed texts.
            assertEquals("texts of no width in the row of " + gift, "", unreadable(row(giftPage, gift)));
        }
        tap(giftPage, "Flower");
        clickInDialog(R.id.send_gift);
        // Waits on the post's giver list, then checks that Jon's own giver list names Kim too.
        idleUntil(() -> get("gift/post/userprice?post=" + postId).contains("\"Kim\""));
        assertTrue(get("gift/user/userprice?user=" + jon[1]).contains("\"Kim\""));

        tap(giftPage, "Star");
        clickInDialog(R.id.send_gift);
        // The star costs more than the 19 units left after the flower, so instead of sending, a
        // dialog offers to pay now.
        idleUntil(() -> dialogShows(AppContext.getString(R.string.pay_now)));
        clickInDialog(R.id.button1);
        FragmentActivity offered = forward(gifts);
        idleUntil(() -> find(offered.getWindow().getDecorView(), tenCoins) != null);
        tap(offered.getWindow().getDecorView(), tenCoins);
        tap(dialog(), AppContext.getResources().getStringArray(R.array.pay_way)[0]);
        // Choosing entry 0 shows the choose-a-pay-way toast and leaves the offered shop open.
        assertEquals(AppContext.getString(R.string.choice_pay_way), ShadowToast.getTextOfLatestToast());
        assertFalse(offered.isFinishing());
        // 20 minus the flower's 1 unit; the refused star cost nothing.
        assertEquals("19", field(get("user"), "balance"));
    }
}
