package me.papa.widget.dialog;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/**
 * Job: the "more" actions of a post's detail screen: another user reports it; its author pins it
 * to his profile (which closes the detail screen), then deletes it.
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
    public void reportPinAndDeleteAPost() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String authorId = signUp(home, "13800000431", "Hal");
        signUp(home, "13800000432", "Ida");
        logIn(home, "13800000431");
        String postId = publishPost(home, "old piano");

        logIn(home, "13800000432");
        View other = openDetail(home, postId, "old piano").getWindow().getDecorView();
        other.findViewById(R.id.more_icon).performClick();
        clickInDialog(R.id.report);
        clickInDialog(R.id.button1);
        idleUntil(() -> AppContext.getString(R.string.report_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AppContext.getString(R.string.report_ok), ShadowToast.getTextOfLatestToast());

        logIn(home, "13800000431");
        View own = openDetail(home, postId, "old piano").getWindow().getDecorView();
        own.findViewById(R.id.more_icon).performClick();
        clickInDialog(R.id.profile_top);
        idleUntil(() -> hasId(get("timeline/profile/post/top?user=" + authorId), postId));
        assertTrue(hasId(get("timeline/profile/post/top?user=" + authorId), postId));

        // a post update closes the detail screen (FeedDetailFragment.onPostUpdate)
        View again = openDetail(home, postId, "old piano").getWindow().getDecorView();
        again.findViewById(R.id.more_icon).performClick();
        clickInDialog(R.id.delete);
        clickInDialog(R.id.button1);
        idleUntil(() -> get("post?id=" + postId).contains("no such post"));
        assertTrue(get("post?id=" + postId).contains("no such post"));
    }
}
