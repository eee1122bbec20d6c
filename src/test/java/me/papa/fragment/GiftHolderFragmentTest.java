package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;

/**
 * Job: my gift lists. Me → My gifts shows the two gifts I received with their counts and, on the
 * givers page, who gave them; my profile's gift button opens the same lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class GiftHolderFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void receivedGiftsAndGiversFromMeAndFromMyProfile() throws Exception {
        String len = user("13800000341", "Len")[1];
        String[] mia = user("13800000342", "Mia");
        String[] ned = user("13800000343", "Ned");
        server.credit(mia[1], 20);
        server.credit(ned[1], 20);
        api(mia[0], "gift/send", "gift", "1", "user", len, "count", "2");
        api(ned[0], "gift/send", "gift", "2", "user", len, "count", "1");
        FragmentActivity home = launch();
        signIn(home, "13800000341");
        tap(home.getWindow().getDecorView(), "Discover");
        tap(home.getWindow().getDecorView(), "Me");
        tap(home.getWindow().getDecorView(), AppContext.getString(R.string.my_gift_received));
        FragmentActivity gifts = next(home);
        View page = gifts.getWindow().getDecorView();
        String twice = AppContext.getString(R.string.single_gift_count, "2");
        idleUntil(() -> find(page, "Flower") != null && find(page, twice) != null && find(page, "Microphone") != null);
        assertNotNull(find(page, twice));
        for (String gift : new String[]{"Flower", "Microphone"}) {
            assertEquals("texts of no width in the row of " + gift, "", unreadable(row(page, gift)));
        }
        tap(page, "Givers");
        idleUntil(() -> find(page, "Mia") != null && find(page, "Ned") != null);
        assertNotNull(find(page, "Ned"));
        back(gifts, home);

        tap(home.getWindow().getDecorView(), "Len");
        FragmentActivity profile = next(home);
        idleUntil(() -> find(profile.getWindow().getDecorView(), "Len") != null);
        tap(profile.getWindow().getDecorView(), AppContext.getString(R.string.gift_received));
        View again = next(profile).getWindow().getDecorView();
        idleUntil(() -> find(again, "Flower") != null);
        assertEquals("texts of no width in the row of Microphone", "", unreadable(row(again, "Microphone")));
    }
}
