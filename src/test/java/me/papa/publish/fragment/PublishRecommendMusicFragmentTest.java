package me.papa.publish.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.home.activity.HomeActivity;
import me.papa.pendingpost.PendingPost;

/**
 * Job: publish over background music: the bridge's recommended music lists the server's picks;
 * the chosen one becomes the music of a new post that goes on to the photo step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PublishRecommendMusicFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void chosenMusicGoesWithTheNewPost() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        signUp(home, "13800000481", "Pia");
        logIn(home, "13800000481");
        home.findViewById(R.id.home_publish).performClick();
        FragmentActivity bridge = next(home);
        bridge.findViewById(R.id.music_recommend).performClick();
        FragmentActivity music = next(bridge);
        View page = music.getWindow().getDecorView();
        idleUntil(() -> find(page, "Rain") != null);
        tap(page, "Rain");
        music.findViewById(R.id.done).performClick();
        idleUntil(() -> org.robolectric.Shadows.shadowOf(music).peekNextStartedActivity() != null);

        FragmentActivity image = next(music);
        PendingPost post = (PendingPost) image.getIntent().getSerializableExtra("PublishCommitFragment.INTENT_EXTRA_PENDING_POST");
        assertNotNull(post);
        assertEquals("Rain", post.getMusic().getName());
        assertNotNull(image.findViewById(R.id.capture_photo));
    }
}
