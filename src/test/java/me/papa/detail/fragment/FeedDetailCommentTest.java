package me.papa.detail.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.home.activity.HomeActivity;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * Job: comment on a post from its detail screen: with text, then delete it by a long press; with
 * the voice (held record button).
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

    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void textCommentReachesTheServerAndIsDeletedByLongPress() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        signUp(home, "13800000401", "Dora");
        logIn(home, "13800000401");
        String postId = publishPost(home, "evening rain");
        FragmentActivity detail = openDetail(home, postId, "evening rain");
        View root = detail.getWindow().getDecorView();

        root.findViewById(R.id.text_comment).performClick();
        EditText edit = (EditText) root.findViewById(R.id.publish_edit);
        edit.setText("  lovely sound ");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idleUntil(() -> get("comments?post=" + postId).contains("\"lovely sound\""));
        assertTrue(get("comments?post=" + postId).contains("\"lovely sound\""));
        // the first row under the post (below the screen's fold) shows the author, a full-width colon and the text
        ListView list = view(fragmentView(detail, FeedDetailFragment.class), R.id.list, PullToRefreshListView.class)
                .getRefreshableView();
        int header = list.getHeaderViewsCount();
        idleUntil(() -> find(list.getAdapter().getView(header, null, list), "Dora\uff1alovely sound") != null);
        assertNotNull(find(list.getAdapter().getView(header, null, list), "Dora\uff1alovely sound"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, header, 0);
        tap(dialog(), AppContext.getString(R.string.delete));
        clickInDialog(R.id.button1);
        idleUntil(() -> !get("comments?post=" + postId).contains("lovely sound"));
        assertFalse(get("comments?post=" + postId).contains("lovely sound"));
    }

    @Test
    public void voiceCommentReachesTheServer() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        signUp(home, "13800000402", "Eli");
        logIn(home, "13800000402");
        String postId = publishPost(home, "quiet harbour");
        View root = openDetail(home, postId, "quiet harbour").getWindow().getDecorView();

        root.findViewById(R.id.audio_comment).performClick();
        View button = root.findViewById(R.id.comment_publish_record);
        AtomicInteger heard = speak(2);
        touch(button, MotionEvent.ACTION_DOWN);
        idleUntil(() -> heard.get() >= 2 * 16000);
        touch(button, MotionEvent.ACTION_UP);
        idleUntil(() -> get("comments?post=" + postId).contains("\"AUDIO\""));
        assertTrue(screenNote(), get("comments?post=" + postId).contains("\"AUDIO\""));
    }
}
