/*
 * Drives the signed-in Posts tab of Discover against the local server. Users are made with user(),
 * whose result gives a token at index 0 (used to post or call the API) and an id at index 1 (used
 * as the followed user in "relation"). Each test waits on rows of the TimelineFragment list, then
 * posts again and taps the tab once more to refresh it. The second test also checks that a row
 * reused for a post without a photo shows no picture, and that a tap on that photo opens the post
 * itself.
 */
package me.papa.home.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.JobRig;
import me.papa.R;
import me.papa.home.activity.HomeActivity;
import me.papa.widget.image.ClickableImageView;

/**
 * Signed in, the Posts tab lists the posts of the users followed under their names, and a new one of theirs
 * after a tap on the tab refreshes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class TimelineFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void followedUsersPostsShowAndANewOneAfterRefresh() throws Exception {
        String[] bob = user("13800000201", "Bob");
        String[] cid = user("13800000202", "Cid");
        post(bob[0], "Bob tune", "Music");
        post(cid[0], "Cid tune", "Music");
        // Ann follows both users, so both posts belong in her timeline; she posts nothing here
        // herself.
        api(user("13800000200", "Ann")[0], "relation", "user", bob[1], "user", cid[1]);
        FragmentActivity home = signedIn("13800000200");
        home.findViewById(R.id.home_discovery).performClick();
        tap(home.getWindow().getDecorView(), "Posts");
        ListView timeline = list(page(home, TimelineFragment.class));
        // Waiting on Cid's row alone is enough: once one row is there the list has loaded, and
        // Bob's row is checked straight after.
        idleUntil(() -> row(timeline, "Cid tune") != null);
        assertNotNull(find(row(timeline, "Bob tune"), "Bob"));
        assertNotNull(row(timeline, "Cid tune"));

        // The new post is made after the list has loaded, so it can only appear through the
        // refresh that the tap below triggers.
        post(bob[0], "Bob new tune", "Music");
        tap(home.getWindow().getDecorView(), "Posts");
        idleUntil(() -> row(timeline, "Bob new tune") != null);
        assertNotNull(row(timeline, "Bob new tune"));
    }

    @Test
    public void aRowReusedForAPostWithoutPhotoShowsNoneAndItsTapOpensThatPost() throws Exception {
        String[] bob = user("13800000211", "Bob");
        api(user("13800000210", "Ann")[0], "relation", "user", bob[1]);
        FragmentActivity home = signedIn("13800000210");
        publishPost(home, "Ann photo");
        home.findViewById(R.id.home_discovery).performClick();
        tap(home.getWindow().getDecorView(), "Posts");
        ListView timeline = list(page(home, TimelineFragment.class));
        // Waits until the photo has actually loaded, so that the row recycled below has held a
        // picture before.
        idleUntil(() -> row(timeline, "Ann photo") != null && shows(photo(row(timeline, "Ann photo"))));

        post(bob[0], "Bob voice", "Music");
        tap(home.getWindow().getDecorView(), "Posts");
        idleUntil(() -> row(timeline, "Bob voice") != null);
        ClickableImageView photo = photo(row(timeline, "Bob voice"));
        // Bob's post has no photo, so a picture here could only be one left in the view from its
        // earlier use.
        assertFalse(shows(photo));
        pressCorner(photo);
        // Moves the main looper clock on by a second, so work the tap posted runs before the
        // started activity is taken.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        FragmentActivity detail = forward(home);
        idleUntil(() -> find(detail.getWindow().getDecorView(), "Bob voice") != null);
        assertNotNull(find(detail.getWindow().getDecorView(), "Bob voice"));
        back(detail, home);
        // After coming back, the refreshed list still holds Bob's row.
        assertNotNull(row(timeline, "Bob voice"));
    }

    private static ClickableImageView photo(View row) {
        return view(row, R.id.feed_photo, ClickableImageView.class);
    }

    /** A finger down and up on the photo near its top left corner, off the play button in its middle. */
    private static void pressCorner(View view) {
        // Filled with the view's left and top in window coordinates.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp at a quarter of the width and height in; for a 200
            // by 120 view at (10, 300) the press lands at (60, 330). Sending it to the root lets
            // the hierarchy route it as a real touch.
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 4f, at[1] + view.getHeight() / 4f, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Whether the image view shows a picture (a loaded bitmap, or the fade to one). */
    private static boolean shows(ClickableImageView photo) {
        Drawable d = photo.getDrawable();
        // Only a BitmapDrawable with no bitmap counts as empty; any other drawable, such as a fade
        // between images, counts as a picture.
        return d != null && !(d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null);
    }
}
