/*
 * Sets up a post, a comment and a follow through the server API, then works the post's detail
 * screen through the UI. Quin posts, Rex comments on it, and Dora follows Quin before signing in.
 * As Dora the test opens the post from the Posts timeline, sends and deletes a text comment, and
 * reports Rex's comment. It then records a voice comment with a held button. Each step is checked
 * both on screen and on the server: by the comment listing or by the requests the server received.
 */
package me.papa.detail.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.home.fragment.TimelineFragment;

/**
 * On a followed user's post, opened from the timeline: a text comment, deleted again by a
 * long press on it; another user's comment reported by a long press; a voice comment (held record
 * button).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class FeedDetailCommentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    /**
     * Clears ShadowAudioRecord's static source after each test, so audio fed for the voice step
     * does not carry over into a later test.
     */
    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void commentIsDeletedAnotherReportedAndAVoiceOneSent() throws Exception {
        String[] quin = user("13800000401", "Quin");
        String postId = post(quin[0], "evening rain", "Music");
        // Rex's comment id is kept to match the report request later.
        String rex = field(api(user("13800000402", "Rex")[0], "comments", "post", postId, "text", "too loud"), "id");
        // quin[1] identifies Quin in the follow call, while each [0] is what api is called as.
        api(user("13800000403", "Dora")[0], "relation", "user", quin[1]);
        FragmentActivity home = signedIn("13800000403");
        home.findViewById(R.id.home_discovery).performClick();
        tap(home.getWindow().getDecorView(), "Posts");
        ListView timeline = list(page(home, TimelineFragment.class));
        idleUntil(() -> row(timeline, "evening rain") != null);
        tap(row(timeline, "evening rain"), "evening rain");
        FragmentActivity detail = forward(home);
        View root = detail.getWindow().getDecorView();
        ListView comments = list(fragmentView(detail, FeedDetailFragment.class));
        // Rows read "name：text" with a full-width colon; waiting for Rex's row ensures the
        // comments have loaded.
        idleUntil(() -> row(comments, "Rex\uff1atoo loud") != null);

        root.findViewById(R.id.text_comment).performClick();
        EditText edit = (EditText) root.findViewById(R.id.publish_edit);
        // The text is padded with spaces; the row and the server hold it trimmed as "lovely
        // sound".
        edit.setText("  lovely sound ");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idleUntil(() -> row(comments, "Dora\uff1alovely sound") != null);
        assertTrue(get("comments?post=" + postId).contains("\"lovely sound\""));
        row(comments, "Dora\uff1alovely sound").performLongClick();
        // A long press opens a menu: Delete, then OK to confirm.
        tap(dialog(), AppContext.getString(R.string.delete));
        tap(dialog(), AppContext.getString(R.string.ok));
        idleUntil(() -> row(comments, "Dora\uff1alovely sound") == null);
        assertNull(row(comments, "Dora\uff1alovely sound"));
        // The comment is gone on the server too, not just from the list.
        assertFalse(get("comments?post=" + postId).contains("lovely sound"));

        row(comments, "Rex\uff1atoo loud").performLongClick();
        tap(dialog(), AppContext.getString(R.string.more_report));
        tap(dialog(), AppContext.getString(R.string.ok));
        idleUntil(() -> !server.received("report/comment").isEmpty());
        // The first report request carries exactly Rex's comment id as commentId.
        assertEquals(screenNote(), List.of(rex), server.received("report/comment").get(0).get("commentId"));

        root.findViewById(R.id.audio_comment).performClick();
        View button = root.findViewById(R.id.comment_publish_record);
        AtomicInteger heard = speak(2);
        touch(button, MotionEvent.ACTION_DOWN);
        // The button is held until the counter from speak reaches 2 × 16000 = 32000, then released
        // to send.
        idleUntil(() -> heard.get() >= 2 * 16000);
        touch(button, MotionEvent.ACTION_UP);
        idleUntil(() -> get("comments?post=" + postId).contains("\"AUDIO\""));
        assertTrue(screenNote(), get("comments?post=" + postId).contains("\"AUDIO\""));
    }
}
