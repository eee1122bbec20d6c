/*
 * Drives the commit screen's mention and channel pickers against the rig's server and checks what
 * comes back. The picks must appear on the commit screen and, in the first test, in the post
 * fetched after publishing. Friends are set up on the server through api relation calls before the
 * app launches. Each picker is worked inside answer while the commit screen waits for its result.
 * The second test checks that a pick survives a trip to the search screen and back.
 */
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;

/**
 * Job: on the commit screen, mention two friends and add two channels; the commit screen shows
 * them and the published post carries both.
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
        // pending posts live in the process, and the next test is a new one
        me.papa.service.PendingPostService.clearPendingPostMap();
    }

    @Test
    public void twoFriendsAndTwoChannelsGoWithThePost() throws Exception {
        // Index 1 of user's result is the id used in relations and checked in the post; index 0 is
        // what api takes as the acting user.
        String rex = user("13800000491", "Rex")[1];
        String quin = user("13800000492", "Quin")[1];
        String me = user("13800000493", "Uma")[0];
        // Uma's relations to both friends are created before launch, so the mention list has both
        // of them to show.
        api(me, "relation", "user", rex);
        api(me, "relation", "user", quin);
        FragmentActivity home = launch();
        signIn(home, "13800000493");
        FragmentActivity commit = recordPost(home, 2);
        View page = commit.getWindow().getDecorView();

        tap(page, "Mention someone");
        answer(commit, select -> {
            View list = select.getWindow().getDecorView();
            try {
                idleUntil(() -> find(list, "Quin") != null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Each row has its own Select, so the tap is scoped to the row holding the name; a
            // Select tapped on the whole list would not say whose.
            tap((View) find(list, "Rex").getParent(), "Select");
            tap((View) find(list, "Quin").getParent(), "Select");
            // Because the count is part of the label, this tap only succeeds when both picks are
            // counted.
            tap(list, "Done(2)");
        });
        String text = view(page, R.id.publish_submit_edit_text, EditText.class).getText().toString();
        assertTrue(text, text.contains("@Rex") && text.contains("@Quin"));

        tap(page, "Add channel");
        answer(commit, addTag -> {
            View tags = addTag.getWindow().getDecorView();
            try {
                // the first channel typed and picked from the matches, the second from the suggestions
                view(tags, R.id.text, EditText.class).setText("Mus");
                // Scoped to the add-tag fragment's list, so the typed match is picked rather than
                // a same-named entry elsewhere on the screen.
                View matches = view(fragmentView(addTag, PublishAddTagFragment.class), R.id.list, View.class);
                idleUntil(() -> find(matches, "Music") != null);
                tap(matches, "Music");
                idleUntil(() -> find(tags, "Stories") != null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            tap(tags, "Stories");
            tap(tags, "Done");
        });
        assertTrue(find(page, "Music") != null && find(page, "Stories") != null);

        view(page, R.id.title, EditText.class).setText("duet");
        publish(home, commit);
        String post = get("post?id=" + runPendingPost());
        // hasId is checked for each friend's id, and each channel must appear as its own tag
        // entry.
        assertTrue(post, hasId(post, rex) && hasId(post, quin) && post.contains("\"tag\":\"Music\"") && post.contains("\"tag\":\"Stories\""));
    }

    @Test
    public void friendPickedBeforeTheSearchScreenStaysPicked() throws Exception {
        String vera = user("13901700001", "Vera")[1];
        String me = user("13901700002", "Otto")[0];
        api(me, "relation", "user", vera);
        FragmentActivity home = launch();
        signIn(home, "13901700002");
        FragmentActivity commit = recordPost(home, 2);
        View page = commit.getWindow().getDecorView();

        tap(page, "Mention someone");
        answer(commit, select -> {
            View list = select.getWindow().getDecorView();
            try {
                idleUntil(() -> find(list, "Vera") != null);
                tap((View) find(list, "Vera").getParent(), "Select");
                // the search screen opens over the list and Back closes it
                tap(list, "Search friends");
                // next(select) is the search screen; back returns to select, where the earlier
                // pick must still hold.
                back(next(select), select);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Vera is still picked: Done counts her, and the commit screen gets her
            tap(list, "Done(1)");
        });
        String text = view(page, R.id.publish_submit_edit_text, EditText.class).getText().toString();
        assertTrue(text, text.contains("@Vera"));
    }
}
