/*
 * Walks the channel screens end to end in Robolectric against a server started once for the class:
 * opening a channel from Discover's featured list or its Channels tab, the Hot, Latest, online and
 * Ranking pages, following and unfollowing, daily sign-in points, editor applications, publishing,
 * playing posts and an offline download. Two helpers bring a freshly signed-in user to a starting
 * screen, and readable waits for a text and checks that it has width before it is tapped. Each
 * test uses its own phone numbers, so data left by other tests only adds rows.
 */
package me.papa.channel.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.home.fragment.HomeChannelFragment;
import me.papa.home.fragment.HomeDiscoveryFragment;

/** A channel's page and its pages, following channels, signing in to one and applying to edit it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class ChannelDetailFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    /** A new user signed in from the launcher, on the channel's page opened from the Discover tab's featured list. */
    private static FragmentActivity openChannel(String mobile, String tag) throws Exception {
        // The user is always named Ann, so each call needs a number no other test uses.
        user(mobile, "Ann");
        FragmentActivity home = launch();
        signIn(home, mobile);
        tap(home.getWindow().getDecorView(), "Discover");
        View featured = page(home, HomeDiscoveryFragment.class);
        ListView list = view(featured, android.R.id.list, ListView.class);
        // scrolled down to the channel's entry
        for (int row = 0; row < 20 && find(featured, tag) == null; row++) {
            list.setSelection(row);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        tap(featured, tag);
        FragmentActivity page = next(home);
        // The channel page counts as loaded once papa_count holds any text.
        idleUntil(() -> view(page.getWindow().getDecorView(), R.id.papa_count, TextView.class).length() > 0);
        return page;
    }

    /** The user of the number signed in from the launcher, on Discover's Channels tab. */
    private static FragmentActivity channelsTab(String mobile) throws Exception {
        // Unlike openChannel this makes no user, so callers create one with this number first.
        FragmentActivity home = launch();
        signIn(home, mobile);
        tap(home.getWindow().getDecorView(), "Discover");
        tap(home.getWindow().getDecorView(), "Channels");
        return home;
    }

    @Test
    public void channelPageShowsItsCoverPostsListenersAndRanking() throws Exception {
        String[] bob = user("13800000711", "Bob");
        post(bob[0], "Tune of Bob", "Stories");
        // Both users beat and track the channel, so its listener page reads 2 people online and
        // both names appear there and in the ranking.
        for (String[] listener : new String[][]{bob, user("13800000712", "Cid")}) {
            api(listener[0], "channelol/beat", "tag", "Stories");
            api(listener[0], "track", "tag", "Stories");
        }
        FragmentActivity page = openChannel("13800000713", "Stories");
        View root = page.getWindow().getDecorView();
        ImageView cover = view(root, R.id.header_image, ImageView.class);
        // the placeholder has no picture of its own
        idleUntil(() -> cover.getDrawable() != null && cover.getDrawable().getIntrinsicWidth() > 0);
        assertTrue("the cover is shown", cover.getDrawable().getIntrinsicWidth() > 0);

        // the hot page's rows start their titles with room for an icon
        String[][] pages = {{"Hot", "  Tune of Bob", "  An old tale, told slowly"}, {"Latest", "Tune of Bob"},
                {"2 people online", "Bob", "Cid"}, {"Ranking", "Bob", "Cid"}};
        // Each entry is the button to tap followed by the texts its page must show; every text is
        // checked for width within its row.
        for (String[] shown : pages) {
            tap(root, shown[0]);
            // The page opened from the channel is not closed, so the next button is tapped on the
            // channel page under it.
            View opened = next(page).getWindow().getDecorView();
            for (int i = 1; i < shown.length; i++) {
                String text = shown[i];
                idleUntil(() -> find(opened, text) != null);
                // the row's texts have room on the screen
                assertEquals(shown[0] + ": texts of no width in the row of " + text, "", unreadable(row(opened, text)));
            }
        }
    }

    @Test
    public void twoFollowedChannelsAreListedAndOneIsUnfollowed() throws Exception {
        user("13800000721", "Ann");
        FragmentActivity home = channelsTab("13800000721");
        View root = home.getWindow().getDecorView();
        // Each channel is followed from its own page, and the server's followed list must then
        // quote that tag.
        for (String tag : new String[]{"Stories", "Music"}) {
            tap(page(home, HomeChannelFragment.class), tag);
            View page = next(home).getWindow().getDecorView();
            idleUntil(() -> find(page, "Follow") != null);
            tap(page, "Follow");
            idleUntil(() -> find(page, "Settings") != null);
            assertTrue(screenNote(), get("tag/subscribe/new").contains("\"tag\":\"" + tag + "\""));
        }

        tap(root, "Me");
        tap(root, "Channels");
        FragmentActivity mine = next(home);
        idleUntil(() -> find(mine.getWindow().getDecorView(), "Music") != null);
        assertNotNull(find(mine.getWindow().getDecorView(), "Stories"));
        tap(mine.getWindow().getDecorView(), "Stories");
        View page = next(mine).getWindow().getDecorView();
        idleUntil(() -> find(page, "Settings") != null);
        // Settings opens a dialog whose Unfollow sets the page back to Follow; afterwards only
        // Music may stay on the server.
        tap(page, "Settings");
        tap(dialog(), "Unfollow");
        idleUntil(() -> find(page, "Follow") != null);
        String followed = get("tag/subscribe/new");
        assertTrue(followed, followed.contains("\"tag\":\"Music\"") && !followed.contains("\"tag\":\"Stories\""));
    }

    @Test
    public void signInGivesPointsAndAPosterMayApplyToEdit() throws Exception {
        FragmentActivity page = openChannel("13800000731", "Music");
        View root = page.getWindow().getDecorView();
        // Sign in shows a dialog with +1 points, closed by its close button; the button then reads
        // Signed in and opens the score page.
        tap(root, "Sign in");
        idleUntil(() -> dialogShows("+1 points"));
        clickInDialog(R.id.close);
        tap(root, "Signed in");
        View score = next(page).getWindow().getDecorView();
        idleUntil(() -> find(score, "1 points") != null);
        assertNotNull(find(score, "Signed in 1 days in a row"));
        // The server's score for the Music channel must be 1 after this first sign-in.
        assertTrue(get("track/score?tag=Music").contains("\"score\":1"));

        // As in the Channels-tab test, posting to the channel makes the user a poster, who may
        // apply to edit it.
        post(token, "Ann's song", "Music");
        tap(root, "Follow");
        idleUntil(() -> find(root, "Settings") != null);
        tap(root, "Settings");
        tap(dialog(), "Apply to be an editor");
        // Waits for the toast, then checks that the server lists the channel in the editor info.
        idleUntil(() -> "Application sent".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(screenNote(), get("editor/info_v2").contains("\"name\":\"Music\""));
    }

    @Test
    public void publishFromTheChannelOpensTheCamera() throws Exception {
        FragmentActivity page = openChannel("13800000741", "Music");
        // On the channel page actionbar_compose opens the publishing screen.
        view(page.getWindow().getDecorView(), R.id.actionbar_compose, View.class).performClick();
        FragmentActivity publish = next(page);
        // Looks for a camera fragment among the publish screen's fragments; none gives null and
        // fails the assertion.
        assertNotNull(publish.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof me.papa.publish.fragment.PublishCameraFragment).findFirst().orElse(null));
        // the user leaves the camera (PublishActivity marks the app as publishing while it shows)
        finished(publish);
    }

    /** Waits for the text under root and checks that it has room on screen; answers its view. */
    private static TextView readable(View root, String text) throws Exception {
        // find may answer before layout, so the width check makes sure the text got room; the
        // failure message carries screenNote().
        idleUntil(() -> find(root, text) != null);
        TextView shown = find(root, text);
        assertTrue(text + " is on screen: " + screenNote(), shown != null && shown.getWidth() > 0);
        return shown;
    }

    /** The channel page as the Channels tab opens it, for two channels. */
    @Test
    public void fromTheChannelsTabTwoChannelsTakeSignInsShowOnlineAndRankingAndTakeEditorApplications() throws Exception {
        String[] dora = user("13900400231", "Dora");
        FragmentActivity home = channelsTab("13900400231");
        for (String tag : new String[]{"Stories", "Music"}) {
            // a poster of the channel may apply to edit it
            post(dora[0], "Dora's " + tag, tag);
            tap(page(home, HomeChannelFragment.class), tag);
            FragmentActivity page = next(home);
            View p = page.getWindow().getDecorView();
            readable(p, "Sign in");
            tap(p, "Sign in");
            idleUntil(() -> dialogShows("+1 points"));
            clickInDialog(R.id.close);
            readable(p, "Signed in");
            tap(p, "Signed in");
            FragmentActivity score = next(page);
            // back closes the score screen and expects the channel page under it.
            readable(score.getWindow().getDecorView(), "1 points");
            back(score, page);
            // the online button reads "Online now" or the number online (other tests' listeners)
            TextView online = view(p, R.id.channel_online_now, TextView.class);
            assertTrue(online.isShown() && online.getWidth() > 0);
            online.performClick();
            FragmentActivity listeners = next(page);
            readable(listeners.getWindow().getDecorView(), "Online now");
            back(listeners, page);
            readable(p, "Ranking");
            tap(p, "Ranking");
            FragmentActivity ranking = next(page);
            readable(ranking.getWindow().getDecorView(), "Dora");
            back(ranking, page);
            tap(p, "Follow");
            readable(p, "Settings");
            tap(p, "Settings");
            readable(dialog(), "Apply to be an editor");
            tap(dialog(), "Apply to be an editor");
            // Waits until the server's editor info names this tag before the assertion repeats the
            // check.
            idleUntil(() -> get("editor/info_v2").contains("\"name\":\"" + tag + "\""));
            assertTrue(screenNote(), get("editor/info_v2").contains("\"name\":\"" + tag + "\""));
            // Returns to home so the next tag starts again from the Channels tab.
            back(page, home);
        }
    }

    /** Two posts played on the Latest page of a channel from the Channels tab, the player opened and left each time. */
    @Test
    public void latestPostsPlayedKeepTheirBarsAfterThePlayer() throws Exception {
        String[] fay = user("13901300001", "Fay");
        post(fay[0], "Fay's low hum", "Music");
        post(fay[0], "Fay's high hum", "Music");
        // ShadowMediaPlayer's info provider then gives every source a duration of 60000 ms and no
        // preparation delay.
        devicePlayer();
        // voices long enough to play on while the player opens and closes
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        FragmentActivity home = channelsTab("13901300001");
        // the tab's page is made as frames come
        listen(() -> {
            try {
                return find(page(home, HomeChannelFragment.class), "Music") != null;
            } catch (AssertionError notYetMade) {
                return false;
            }
        });
        tap(page(home, HomeChannelFragment.class), "Music");
        FragmentActivity page = next(home);
        readable(page.getWindow().getDecorView(), "Latest");
        tap(page.getWindow().getDecorView(), "Latest");
        FragmentActivity latest = next(page);
        View root = latest.getWindow().getDecorView();
        for (String title : new String[]{"Fay's low hum", "Fay's high hum"}) {
            listen(() -> find(root, title) != null);
            // Plays the row, waits for the notification to read the title and pause, then opens
            // the full player and backs out of it.
            view(row(root, title), R.id.post_audio_play_button, View.class).performClick();
            listen(() -> (title + ", pause").equals(playingNotification()));
            latest.findViewById(R.id.player_layout).performClick();
            back(next(latest), latest);
            // Once the player has closed, the row's bar must still be shown, have width and have
            // progress above 0.
            android.widget.ProgressBar bar = view(row(root, title), R.id.play_seekbar, android.widget.ProgressBar.class);
            listen(() -> bar.isShown() && bar.getProgress() > 0);
            assertTrue(title, bar.isShown() && bar.getWidth() > 0 && bar.getProgress() > 0);
        }
    }

    /** Pages opened from the Channels tab unfollow without taking a row of My channels with them. */
    @Test
    public void channelsUnfollowedFromTheChannelsTabLeaveTheRestInMyChannels() throws Exception {
        String[] eve = user("13900400311", "Eve");
        // All three channels are followed through the api before signing in; two of them are then
        // unfollowed from their pages.
        for (String tag : new String[]{"Stories", "Music", "Poetry"}) {
            api(eve[0], "tag/subscribe", "tag", tag);
        }
        FragmentActivity home = channelsTab("13900400311");
        View root = home.getWindow().getDecorView();
        for (String tag : new String[]{"Stories", "Music"}) {
            tap(page(home, HomeChannelFragment.class), tag);
            FragmentActivity page = next(home);
            View p = page.getWindow().getDecorView();
            idleUntil(() -> find(p, "Settings") != null);
            tap(p, "Settings");
            tap(dialog(), "Unfollow");
            idleUntil(() -> find(p, "Follow") != null);
            back(page, home);
        }
        tap(root, "Me");
        tap(root, "Channels");
        // My channels must keep Poetry and drop both unfollowed channels.
        View mine = next(home).getWindow().getDecorView();
        readable(mine, "Poetry");
        assertNull(find(mine, "Stories"));
        assertNull(find(mine, "Music"));
    }

    /** Offline, Download from the Hot page's more-dialog, confirmed, tells the user the network is down. */
    @Test
    public void offlineDownloadFromTheHotPageSaysTheNetworkFailed() throws Exception {
        String[] gus = user("13902000011", "Gus");
        post(gus[0], "Gus's quiet hum", "Music");
        FragmentActivity home = channelsTab("13902000011");
        tap(page(home, HomeChannelFragment.class), "Music");
        FragmentActivity page = next(home);
        readable(page.getWindow().getDecorView(), "Hot");
        tap(page.getWindow().getDecorView(), "Hot");
        View hot = next(page).getWindow().getDecorView();
        // the post is listed (other tests' posts of the channel may come first)
        scrollTo(hot, "  Gus's quiet hum");
        readable(hot, "  Gus's quiet hum");
        // the device loses its connection
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The more button must be shown with width before it is clicked.
        View more = view(hot, R.id.actionbar_compose, View.class);
        assertTrue("the more button is on screen", more.isShown() && more.getWidth() > 0);
        more.performClick();
        // the dialogs are laid out a frame after they show
        idleUntil(() -> find(dialog(), "Download") != null && find(dialog(), "Download").getWidth() > 0);
        readable(dialog(), "Download");
        tap(dialog(), "Download");
        // After the first Download, a second dialog asks about mobile data; its own Download is
        // the confirmation.
        String offMobileData = "You are not on Wi-Fi. Continue downloading over mobile data?";
        idleUntil(() -> find(dialog(), offMobileData) != null && find(dialog(), offMobileData).getWidth() > 0);
        readable(dialog(), offMobileData);
        readable(dialog(), "Download");
        // Reset so that a toast shown earlier in the run cannot satisfy the wait below.
        ShadowToast.reset();
        tap(dialog(), "Download");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("toast after the confirmed download while offline", "Network error, please try again",
                ShadowToast.getTextOfLatestToast());
    }
}
