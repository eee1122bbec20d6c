package me.papa.publish.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.PublishActivity;
import me.papa.JobRig;
import me.papa.enumeration.PublishType;
import me.papa.home.activity.HomeActivity;
import me.papa.pendingpost.PendingPost;
import me.papa.service.PendingPostService;

/**
 * Job: add a photo with the in-app camera. The photo screen of a recorded post opens the camera;
 * the camera (Robolectric's device stand-in) takes a picture that goes back to the photo screen,
 * which then goes on to the commit screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class PublishCameraFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void cameraPhotoBecomesTheCover() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        signUp(home, "13800000471", "Ola");
        logIn(home, "13800000471");
        // the record screen hands its post on to the photo screen like this (openPublishActivity)
        File voice = wav(new File(home.getCacheDir(), "cam.wav"));
        PendingPost post = PendingPost.create("cam" + System.nanoTime(), voice.getPath(), voice.getPath());
        PendingPostService.putPendingPost(post);
        Intent intent = new Intent().putExtra("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", post)
                .putExtra(PublishActivity.INTENT_EXTRA_PUBLISH_TYPE, PublishType.PrepareImage.getValue());
        PublishActivity.show(home, intent, 0);
        FragmentActivity image = next(home);

        image.findViewById(R.id.do_next).performClick();
        assertEquals(AppContext.getString(R.string.publish_miss_image), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        image.findViewById(R.id.capture_photo).performClick();
        tap(dialog(), AppContext.getString(R.string.capture));
        Intent cameraIntent = shadowOf(image).peekNextStartedActivityForResult().intent;
        FragmentActivity camera = next(image);
        SurfaceView preview = (SurfaceView) camera.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        camera.findViewById(R.id.capture_photo).performClick();
        idleUntil(camera::isFinishing);
        shadowOf(image).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        image.findViewById(R.id.do_next).performClick();
        FragmentActivity commit = next(image);
        assertNotNull(commit.findViewById(R.id.actionbar_compose));
    }
}
