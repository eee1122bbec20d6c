package me.papa.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.home.activity.HomeActivity;
import me.papa.service.PendingPostService;

/**
 * Job: drafts. A post left on the commit screen is saved as a draft; the bridge's drafts list
 * shows it, and publishing it from there puts it on the server and takes it off the list.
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
    }

    @Test
    public void savedDraftIsListedAndPublishedLater() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String userId = signUp(home, "13800000511", "Tia");
        logIn(home, "13800000511");
        FragmentActivity commit = openCommit(home);
        view(commit.getWindow().getDecorView(), R.id.title, EditText.class).setText("half a song");
        // the screen's own back (the window's action bar has one too)
        view(commit.findViewById(R.id.layout_container_main), R.id.actionbar_transparent_back, View.class).performClick();
        tap(dialog(), AppContext.getString(R.string.save_draft));
        assertFalse(PendingPostService.getDraftPendingPostList().isEmpty());

        home.findViewById(R.id.home_publish).performClick();
        FragmentActivity bridge = next(home);
        bridge.findViewById(R.id.drafts).performClick();
        FragmentActivity drafts = next(bridge);
        View page = drafts.getWindow().getDecorView();
        idleUntil(() -> find(page, "half a song") != null);
        tap(page, "half a song");
        FragmentActivity again = next(drafts);
        again.findViewById(R.id.actionbar_compose).performClick();
        if (!again.isFinishing()) {
            again.findViewById(R.id.actionbar_compose).performClick();
        }
        String postId = runPendingPost();
        assertTrue(hasId(get("timeline/profile/post?user=" + userId), postId));
        assertTrue(PendingPostService.getDraftPendingPostList().isEmpty());
        assertNotNull(postId);
    }
}
