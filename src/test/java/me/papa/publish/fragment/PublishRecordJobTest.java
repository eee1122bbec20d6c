package me.papa.publish.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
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
import org.robolectric.shadows.ShadowEnvironment;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;
import me.papa.home.activity.HomeActivity;

/**
 * Job: record and publish an audio post through the publish screens (home publish tab, bridge,
 * record, photo from the gallery, commit); the post ends up on the server with its title.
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
    }

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordedPostEndsUpOnTheServer() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String userId = signUp(home, "13800000461", "Ned");
        logIn(home, "13800000461");

        home.findViewById(R.id.home_publish).performClick();
        FragmentActivity bridge = next(home);
        bridge.findViewById(R.id.record_button).performClick();
        FragmentActivity record = next(bridge);

        // the microphone hears 2.5 s; the button is tapped to record and tapped again to pause
        AtomicInteger delivered = speak(2.5);
        View button = record.findViewById(R.id.record_button_layout);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        idleUntil(() -> delivered.get() >= 40000);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        idleUntil(() -> record.findViewById(R.id.record_finish_btn).isEnabled());
        record.findViewById(R.id.record_finish_btn).performClick();
        idleUntil(() -> shadowOf(record).peekNextStartedActivity() != null);
        FragmentActivity image = next(record);

        // The photo comes from the gallery (an outside app) and goes through the cropper; the
        // phone's storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = jpeg(new File(image.getCacheDir(), "pick.jpg"));
        image.findViewById(R.id.capture_photo).performClick();
        tap(dialog(), AppContext.getString(R.string.pick));
        Intent gallery = shadowOf(image).getNextStartedActivity();
        shadowOf(image).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(image).getNextStartedActivity();
        shadowOf(image).receiveResult(crop, Activity.RESULT_OK, new Intent(photo.getPath()));
        image.findViewById(R.id.do_next).performClick();
        FragmentActivity commit = next(image);

        view(commit.getWindow().getDecorView(), R.id.title, EditText.class).setText("first song");
        View compose = commit.findViewById(R.id.actionbar_compose);
        compose.performClick();
        if (!commit.isFinishing()) {
            // the first publishes show the tag guide once; publishing again goes on without tags
            compose.performClick();
        }
        assertTrue(screenNote(), commit.isFinishing());
        String postId = runPendingPost();
        String posts = get("timeline/profile/post?user=" + userId);
        assertTrue(posts, hasId(posts, postId) && posts.contains("\"title\":\"first song\""));
    }
}
