/*
 * Drives the real app under Robolectric against a server that JobRig starts once for the class and
 * stops after it. Each test seeds users and posts through JobRig calls and opens the Discover
 * tab's Posts list. It then follows a tap into the detail activity, reached with next(home), and
 * uses idleUntil to wait for its content before asserting. The tests cover the detail page's
 * author and first-run guide, a caption that names a mentioned user, and a tap on a row while the
 * pulled list is still refreshing.
 */
package me.papa.detail.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * Job: open a post's detail page from the Discover tab's posts; it shows the post with its author's
 * name and avatar, and the first-run guide covers the photo only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class FeedDetailFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void detailShowsThePostAndItsAuthor() throws Exception {
        // Each post gets its own author; post takes the first element of the array that user
        // returns.
        post(user("13800000281", "Una")[0], "harbour bells", "Music");
        post(user("13800000282", "Vic")[0], "night train", "Stories");
        FragmentActivity home = launch();
        tap(home.getWindow().getDecorView(), AppContext.getString(R.string.feed));
        // Each pair is a post title and the author name its detail page must show; the loop goes
        // back to home each time, so both posts are opened from the same list.
        for (String[] post : new String[][]{{"harbour bells", "Una"}, {"night train", "Vic"}}) {
            scrollTo(home.getWindow().getDecorView(), post[0]);
            tap(home.getWindow().getDecorView(), post[0]);
            FragmentActivity detail = next(home);
            View root = detail.getWindow().getDecorView();
            // The author's name appears only after the page loads, so the test waits before
            // measuring; a zero width would mean the name exists but was laid out with no room.
            idleUntil(() -> find(root, post[1]) != null);
            assertTrue(post[1] + " has no room", find(root, post[1]).getWidth() > 0);
            assertNotNull(view(root, R.id.user_avatar, ImageView.class).getDrawable());

            if (post[1].equals("Una")) {
                // the first detail page shows its guide, over the photo only
                View guide = (View) find(root, AppContext.getString(R.string.ok)).getParent();
                View photo = view(root, R.id.photo_layout, View.class);
                int[] guideAt = new int[2];
                int[] photoAt = new int[2];
                guide.getLocationInWindow(guideAt);
                photo.getLocationInWindow(photoAt);
                // Compares bottom edges in window coordinates: a guide at y 200 with height 300
                // ends at 500 and passes over a photo at y 100 with height 450, which ends at 550;
                // a guide ending at 551 fails.
                assertTrue(guideAt[1] + guide.getHeight() <= photoAt[1] + photo.getHeight());
            }
            // Returns to home so the next title is scrolled to and tapped on the home list.
            back(detail, home);
        }
    }

    @Test
    public void captionShowsTheMentionedUsersNameWithItsDollarSign() throws Exception {
        // Here the second element, the user's id, is kept for the mention markup, while the
        // mentioning author keeps the first element for API calls.
        String bob = user("13800000283", "Bob $5")[1];
        String wes = user("13800000284", "Wes")[0];
        String audio = field(api(wes, "upload/audio", "audio"), "response");
        // The caption carries the mention as {@_h:id}, and the at field gives that id its display
        // name; the page must render it as @ plus the name, with the dollar sign kept as written.
        api(wes, "post", "audio", audio, "title", "lunch money", "caption", "lunch with {@_h:" + bob + "}", "tag", "Music",
                "at", "[{\"id\":\"" + bob + "\",\"type\":\"Helios\",\"name\":\"Bob $5\"}]");
        FragmentActivity home = launch();
        tap(home.getWindow().getDecorView(), AppContext.getString(R.string.feed));
        scrollTo(home.getWindow().getDecorView(), "lunch money");
        tap(home.getWindow().getDecorView(), "lunch money");
        FragmentActivity detail = next(home);
        TextView caption = view(detail.getWindow().getDecorView(), R.id.feed_caption_content, TextView.class);
        // The caption fills in after the post loads, so an empty text means it is not shown yet.
        idleUntil(() -> caption.length() > 0);
        // Non-breaking spaces become plain spaces and the ends are trimmed, so only the visible
        // wording is compared.
        assertEquals("the caption does not read as the author wrote it, naming Bob $5",
                "lunch with @Bob $5", caption.getText().toString().replace('\u00a0', ' ').trim());
    }

    @Test
    public void aRowTappedWhileThePulledListRefreshesOpensItsPost() throws Exception {
        String[] dan = user("13902000002", "Dan");
        post(dan[0], "river song", "Music");
        // The second user follows the first through the relation call, and the test then signs in
        // as that follower.
        api(user("13902000001", "Eve")[0], "relation", "user", dan[1]);
        FragmentActivity home = signedIn("13902000001");
        home.findViewById(R.id.home_discovery).performClick();
        tap(home.getWindow().getDecorView(), AppContext.getString(R.string.feed));
        // The Posts page is the TimelineFragment's view, and the row is found before the list
        // starts to refresh.
        View page = page(home, me.papa.home.fragment.TimelineFragment.class);
        View row = row(page, "river song");
        // a finger pulls the Posts list down past its header and lets go: it refreshes, its request in flight
        PullToRefreshListView pull = view(page, R.id.list, PullToRefreshListView.class);
        int[] at = new int[2];
        pull.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Seven events 20 ms apart: DOWN at step 0, MOVE at steps 1 to 5, UP at step 6. The y
        // offset grows by 3·header/5 per step and stops at step 5, so with a 100 px header the
        // finger moves 60, 120 … 300 px below its start, three header heights, and lifts there.
        for (int step = 0; step <= 6; step++) {
            MotionEvent event = MotionEvent.obtain(now, now + 20 * step, step == 0 ? MotionEvent.ACTION_DOWN
                    : step == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, at[0] + pull.getWidth() / 2f,
                    at[1] + 20 + 3 * pull.getHeaderHeight() * Math.min(step, 5) / 5f, 0);
            home.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        // The refresh must still be running here, or the tap below would not test the refreshing
        // case.
        assertTrue("the pull did not start a refresh", pull.isRefreshing());

        // then taps the row (on its time, which opens nothing of its own) as a finger does
        press(view(row, R.id.create_time, View.class));
        // Peeking leaves the started intent queued, so next(home) can still take it.
        assertNotNull("a tap on the row while the list refreshes opened nothing", shadowOf(home).peekNextStartedActivity());
        FragmentActivity detail = next(home);
        View shown = detail.getWindow().getDecorView();
        idleUntil(() -> find(shown, "Dan") != null);
        assertTrue("the detail page does not show the post's author", find(shown, "Dan") != null && find(shown, "Dan").getWidth() > 0);
    }
}
