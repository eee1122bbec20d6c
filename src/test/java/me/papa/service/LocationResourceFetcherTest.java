/*
 * Signs in with a preset location, then publishes a post from the Publish tab and checks that the
 * stored post on the server carries that latitude and longitude. The location is set before
 * launch. LocationResourceFetcher is run until another user's nearby query lists the signed-in
 * user. The test then records audio with two presses, picks a gallery photo that passes through
 * the cropper, titles the post and publishes it. After each test the static location, audio source
 * and pending posts are reset so they do not reach later tests.
 */
package me.papa.service;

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

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;

/**
 * With the phone's location fix, signing in records the user's place
 * (LocationResourceFetcher) and a post published from the Publish tab carries it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class LocationResourceFetcherTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @After
    public void noFix() {
        // The location and the recorder source are static, so they are cleared here. Otherwise a
        // later test in the same run would start with this test's values.
        LocationManagerProxy.setFix(null);
        ShadowAudioRecord.clearSource();
        // the published post would stay on top of later timelines
        PendingPostService.clearPendingPostMap();
    }

    @Test
    public void signInRecordsMyPlaceAndMyPostCarriesIt() throws Exception {
        String[] other = user("13800000741", "Omar");
        String[] pia = user("13800000742", "Pia");
        // The location is in place before launch so that sign-in already sees it. The final
        // assertion looks for the strings 31.23 and 121.47.
        AMapLocation fix = new AMapLocation("lbs");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        LocationManagerProxy.setFix(fix);
        FragmentActivity home = launch();
        signIn(home, "13800000742");
        // The condition asks for the nearby list as the other user and looks for the signed-in
        // user's id. That id can only appear once the service has sent the place to the server.
        runService(LocationResourceFetcher.class, () -> hasId(api(other[0], "user/nearby"), pia[1]));

        home.findViewById(R.id.home_publish).performClick();
        FragmentActivity bridge = next(home);
        bridge.findViewById(R.id.record_button).performClick();
        FragmentActivity record = next(bridge);
        AtomicInteger heard = speak(2.5);
        View button = record.findViewById(R.id.record_button_layout);
        for (int press = 0; press < 2; press++) {
            touch(button, MotionEvent.ACTION_DOWN);
            touch(button, MotionEvent.ACTION_UP);
            idleUntil(() -> heard.get() >= 40000);
        }
        idleUntil(() -> record.findViewById(R.id.record_finish_btn).isEnabled());
        record.findViewById(R.id.record_finish_btn).performClick();
        // The next screen starts after finish is clicked, so the test waits for a started activity
        // before taking it with next.
        idleUntil(() -> shadowOf(record).peekNextStartedActivity() != null);
        FragmentActivity image = next(record);
        // the photo comes from the gallery through the cropper
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = jpeg(new File(image.getCacheDir(), "pick.jpg"));
        image.findViewById(R.id.capture_photo).performClick();
        tap(dialog(), image.getString(R.string.pick));
        // The first result answers the gallery pick with the photo's file URI. The second answers
        // the cropper with an Intent whose action string is the photo's path.
        shadowOf(image).receiveResult(shadowOf(image).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(image).receiveResult(shadowOf(image).getNextStartedActivity(), Activity.RESULT_OK, new Intent(photo.getPath()));
        image.findViewById(R.id.do_next).performClick();
        FragmentActivity commit = next(image);
        view(commit.getWindow().getDecorView(), R.id.title, EditText.class).setText("song from here");
        View compose = commit.findViewById(R.id.actionbar_compose);
        compose.performClick();
        if (!commit.isFinishing()) {
            // the first publishes show the tag guide once
            compose.performClick();
        }
        // The value runPendingPost returns is used as the post id for fetching the stored post.
        // The whole JSON becomes the failure message.
        String post = get("post?post=" + runPendingPost());
        assertTrue(post, post.contains("\"latitude\":\"31.23\"") && post.contains("\"longitude\":\"121.47\""));
    }
}
