package me.papa.widget.dialog;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
 * Job: my profile lists my two posts; one is pinned to my profile and the other deleted through the
 * "more" menu of their rows, then the pinned one deleted too, and the server and the profile show each change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class MoreDialogBuilderTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void pinOneOfMyPostsAndDeleteBoth() throws Exception {
        String[] hal = user("13800000321", "Hal");
        String pinned = post(hal[0], "old piano", "Music");
        String deleted = post(hal[0], "broken string", "Music");
        FragmentActivity home = launch();
        signIn(home, "13800000321");
        tap(home.getWindow().getDecorView(), "Discover");
        tap(home.getWindow().getDecorView(), "Me");
        idleUntil(() -> find(home.getWindow().getDecorView(), "Hal") != null);
        tap(home.getWindow().getDecorView(), "Hal");
        FragmentActivity profile = next(home);
        View mine = profile.getWindow().getDecorView();
        // both rows readable on screen
        scrollTo(mine, "broken string");
        assertTrue(find(mine, "broken string").getWidth() > 0);
        scrollTo(mine, "old piano");
        assertTrue(find(mine, "old piano").getWidth() > 0);

        view(row(mine, "old piano"), R.id.more_icon, View.class).performClick();
        tap(dialog(), AppContext.getString(R.string.top));
        idleUntil(() -> hasId(get("timeline/profile/post/top?user=" + hal[1]), pinned));
        assertTrue(hasId(get("timeline/profile/post/top?user=" + hal[1]), pinned));
        idleUntil(() -> find(row(mine, "old piano"), AppContext.getString(R.string.top_success)) != null);
        assertNotNull(find(row(mine, "old piano"), AppContext.getString(R.string.top_success)));

        view(row(mine, "broken string"), R.id.more_icon, View.class).performClick();
        tap(dialog(), AppContext.getString(R.string.delete));
        clickInDialog(R.id.button1);
        idleUntil(() -> get("post?id=" + deleted).contains("no such post"));
        assertTrue(get("post?id=" + deleted).contains("no such post"));
        idleUntil(() -> find(mine, "broken string") == null);
        assertNull(find(mine, "broken string"));

        // the pinned post deleted, its row goes too
        view(row(mine, "old piano"), R.id.more_icon, View.class).performClick();
        tap(dialog(), AppContext.getString(R.string.delete));
        clickInDialog(R.id.button1);
        idleUntil(() -> get("post?id=" + pinned).contains("no such post"));
        assertTrue(get("post?id=" + pinned).contains("no such post"));
        idleUntil(() -> find(mine, "old piano") == null);
        // the row stays gone (a reload of the profile kept the old pinned row)
        listen(() -> find(mine, "old piano") != null, 1000);
        assertNull(find(mine, "old piano"));
    }
}
