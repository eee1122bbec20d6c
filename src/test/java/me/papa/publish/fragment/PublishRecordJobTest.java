package me.papa.publish.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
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
 * Job: record and publish an audio post from Home's publish tab (bridge, record, photo, commit).
 * Takes of 2.5 s and 3.5 s reach the server with their titles and lengths of 3 s and 4 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PublishRecordJobTest {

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
    public void recordedPostsReachTheServerWithTheirLengths() throws Exception {
        String userId = user("13800000461", "Ned")[1];
        FragmentActivity home = launch();
        signIn(home, "13800000461");
        double[] takes = {2.5, 3.5};
        for (int i = 0; i < takes.length; i++) {
            FragmentActivity commit = recordPost(home, takes[i]);
            view(commit.getWindow().getDecorView(), R.id.title, EditText.class).setText("song " + i);
            publish(home, commit);
            String post = get("post?id=" + runPendingPost());
            assertTrue(post, post.contains("\"title\":\"song " + i + "\"") && post.contains("\"length\":" + (int) Math.ceil(takes[i])));
        }
        assertTrue(get("timeline/profile/post?user=" + userId).contains("\"title\":\"song 1\""));
    }
}
