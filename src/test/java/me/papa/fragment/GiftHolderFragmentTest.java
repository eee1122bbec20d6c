/*
 * Runs the gift-list job end to end against the test server started once for the class. Four API
 * sends fix who gave what, and taps then lead from Me to Len's received gifts and givers, and from
 * Ned's profile to Ned's lists. The Givers tab is always tapped before the givers helper runs; the
 * helper waits for its last expected name, then checks the own-rank row before the numbered rows.
 * Every checked row must also hold no text of zero width.
 */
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
 * Job: gift lists. Me → My gifts shows the two gifts I received with their counts and, on the
 * givers page, my own row first and then who gave them, numbered from 1; a giver's row opens their
 * profile, whose gift button opens the same lists for them, where I rank first.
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
    public void receivedGiftsAndGiversFromMeAndFromAGiversProfile() throws Exception {
        String[] len = user("13800000341", "Len");
        String[] mia = user("13800000342", "Mia");
        String[] ned = user("13800000343", "Ned");
        server.credit(len[1], 60);
        server.credit(mia[1], 20);
        server.credit(ned[1], 20);
        // Len receives from Mia (2 of gift 1) and Ned (1 of gift 2), and Ned receives from Len and
        // Mia, so each givers page has exactly two numbered rows.
        api(mia[0], "gift/send", "gift", "1", "user", len[1], "count", "2");
        api(ned[0], "gift/send", "gift", "2", "user", len[1], "count", "1");
        api(len[0], "gift/send", "gift", "3", "user", ned[1], "count", "1");
        api(mia[0], "gift/send", "gift", "1", "user", ned[1], "count", "1");
        FragmentActivity home = launch();
        signIn(home, "13800000341");
        tap(home.getWindow().getDecorView(), "Discover");
        tap(home.getWindow().getDecorView(), "Me");
        tap(home.getWindow().getDecorView(), AppContext.getString(R.string.my_gift_received));
        FragmentActivity gifts = next(home);
        View page = gifts.getWindow().getDecorView();
        String twice = AppContext.getString(R.string.single_gift_count, "2");
        // The rows appear only after idling, so the wait covers both gift names and Mia's count of
        // 2 before anything is asserted.
        idleUntil(() -> find(page, "Flower") != null && find(page, twice) != null && find(page, "Microphone") != null);
        assertNotNull(find(page, twice));
        for (String gift : new String[]{"Flower", "Microphone"}) {
            assertEquals("texts of no width in the row of " + gift, "", unreadable(row(page, gift)));
        }
        tap(page, "Givers");
        // Len gave himself nothing, so his own row reads the out-of-range rank; Ned then ranks No.
        // 1 above Mia, although Mia sent two items to his one.
        givers(gifts, AppContext.getString(R.string.user_rank_out_of_range), "Ned", "Mia");

        tap(page, "Ned");
        FragmentActivity profile = next(gifts);
        idleUntil(() -> find(profile.getWindow().getDecorView(), "Ned") != null);
        tap(profile.getWindow().getDecorView(), AppContext.getString(R.string.gift_received));
        FragmentActivity nedsGifts = next(profile);
        View again = nedsGifts.getWindow().getDecorView();
        idleUntil(() -> find(again, "Star") != null);
        assertEquals("texts of no width in the row of Star", "", unreadable(row(again, "Star")));
        tap(again, "Givers");
        // On Ned's page Len is both the own row, at rank 1, and the first numbered giver, with Mia
        // second.
        givers(nedsGifts, AppContext.getString(R.string.post_gift_price_rank, 1), "Len", "Mia");
    }

    /** The givers page shows Len's own row, reading its rank, then the givers numbered from 1, each with room. */
    private static void givers(FragmentActivity gifts, String ownRank, String... names) throws Exception {
        View givers = JobRig.page(gifts, GiftGiverFragment.class);
        // Only the last name is awaited; the loop below then expects every earlier name to be on
        // screen already.
        idleUntil(() -> find(givers, names[names.length - 1]) != null);
        assertNotNull("Len's own row", find(row(givers, ownRank), "Len"));
        assertEquals("texts of no width in Len's own row", "", unreadable(row(givers, ownRank)));
        for (int i = 0; i < names.length; i++) {
            // Rows are found by their rank text, i + 1, so names[0] must sit in the row reading 1.
            View row = row(givers, String.valueOf(i + 1));
            assertNotNull(names[i] + " is No. " + (i + 1), find(row, names[i]));
            assertEquals("texts of no width in the row of " + names[i], "", unreadable(row));
        }
    }
}
