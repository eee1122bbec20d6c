package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.service.PendingPostService;

/**
 * Job: drafts and failed uploads. A post left on the commit screen is saved as a draft; a post
 * published while the server refuses shows on Home as failed, and a tap retries it once the
 * server answers again. The draft is published later from the bridge's drafts list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class DraftFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
        // pending posts live in the process, and the next test is a new one
        me.papa.service.PendingPostService.clearPendingPostMap();
    }

    @Test
    public void draftAndFailedUploadArePublishedLater() throws Exception {
        String userId = user("13800000511", "Tia")[1];
        FragmentActivity home = launch();
        signIn(home, "13800000511");

        FragmentActivity commit = recordPost(home, 2);
        view(commit.getWindow().getDecorView(), R.id.title, EditText.class).setText("half a song");
        // the screen's own back (the window's action bar has one too)
        view(commit.findViewById(R.id.layout_container_main), R.id.actionbar_transparent_back, View.class).performClick();
        tap(dialog(), AppContext.getString(R.string.save_draft));
        destroy(android.app.Activity::isFinishing);

        commit = recordPost(home, 2);
        view(commit.getWindow().getDecorView(), R.id.title, EditText.class).setText("second song");
        JobRig.server.stop();
        publish(home, commit);
        View page = home.getWindow().getDecorView();
        String failed = AppContext.getString(R.string.publish_failed);
        runService(PendingPostService.class, () -> find(page, failed) != null);
        JobRig.server.restart();
        tap(page, "second song");
        String posts = get("post?id=" + runPendingPost());
        assertTrue(posts, posts.contains("second song"));

        FragmentActivity drafts = openDrafts(home);
        View list = drafts.getWindow().getDecorView();
        idleUntil(() -> find(list, "half a song") != null);
        assertNull(find(list, "second song"));
        tap(list, "half a song");
        publish(home, next(drafts));
        String postId = runPendingPost();
        assertTrue(hasId(get("timeline/profile/post?user=" + userId), postId));
        idleUntil(() -> find(page, failed) == null);
        assertNotNull(find(openDrafts(home).getWindow().getDecorView(), AppContext.getString(R.string.no_draft_result)));
    }

    /** Home's publish tab, then the bridge's drafts list. */
    private static FragmentActivity openDrafts(FragmentActivity home) throws Exception {
        home.findViewById(R.id.home_publish).performClick();
        FragmentActivity bridge = next(home);
        tap(bridge.getWindow().getDecorView(), AppContext.getString(R.string.drafts));
        return next(bridge);
    }
}
