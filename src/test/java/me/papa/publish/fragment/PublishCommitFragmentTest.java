package me.papa.publish.fragment;

import static me.papa.JobRig.*;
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

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.api.request.FollowRequest;
import me.papa.JobRig;
import me.papa.home.activity.HomeActivity;

/**
 * Job: @ a friend and add a channel tag on the commit screen; the published post carries both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PublishCommitFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void atFriendAndTagGoWithThePost() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String rexId = signUp(home, "13800000491", "Rex");
        signUp(home, "13800000492", "Quin");
        logIn(home, "13800000492");
        JobRig.<String>call(cb -> new FollowRequest(home, home.getSupportLoaderManager(), cb).perform(rexId));
        FragmentActivity commit = openCommit(home);

        String[] picked = new String[1];
        commit.findViewById(R.id.at_someone).performClick();
        answer(commit, select -> {
            View page = select.getWindow().getDecorView();
            try {
                idleUntil(() -> find(page, "Rex") != null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            tap(page, "Select");
            // Done sits on the right of the action bar (Close, on the left, has the same id)
            view(select.findViewById(R.id.actionbar_custom_right_container), R.id.actionbar_compose, View.class).performClick();
            picked[0] = org.robolectric.Shadows.shadowOf(select).getResultIntent().getStringExtra("PublishCommitFragment.INTENT_EXTRA_AT_JSON");
        });
        assertTrue(picked[0], hasId(picked[0], rexId));
        commit.findViewById(R.id.add_tags).performClick();
        answer(commit, addTag -> {
            View page = addTag.getWindow().getDecorView();
            try {
                idleUntil(() -> find(page, "Music") != null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            tap(page, "Music");
            addTag.findViewById(R.id.actionbar_compose).performClick();
        });

        view(commit.getWindow().getDecorView(), R.id.title, EditText.class).setText("duet");
        commit.findViewById(R.id.actionbar_compose).performClick();
        assertTrue(screenNote(), commit.isFinishing());
        String postId = runPendingPost();
        String post = get("post?id=" + postId);
        assertTrue(post, post.contains("\"tag\":\"Music\"") && hasId(post, rexId));
    }
}
