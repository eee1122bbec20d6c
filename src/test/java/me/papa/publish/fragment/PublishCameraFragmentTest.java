/*
 * Walks the photo step of a recorded take against the rig's server. Next without a photo must
 * raise the missing-image toast, and the capture dialog then opens the camera screen. The camera's
 * result is carried back to the photo screen by hand, and the post published from the commit
 * screen is fetched and checked for its title and an uploaded image. The server runs once per
 * class, and the pending-post map is cleared after it because it is held by the process.
 */
package me.papa.publish.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;

/**
 * Job: add a photo with the in-app camera. The photo screen of a recorded take asks for a photo
 * first, then opens the camera (Robolectric's device stand-in), whose picture goes back to the
 * photo screen and is published with the post.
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
        // pending posts live in the process, and the next test is a new one
        me.papa.service.PendingPostService.clearPendingPostMap();
    }

    @Test
    public void cameraPhotoIsPublishedWithThePost() throws Exception {
        user("13800000471", "Ola");
        FragmentActivity home = launch();
        signIn(home, "13800000471");
        FragmentActivity image = record(home, 2);

        image.findViewById(R.id.do_next).performClick();
        // Next without a photo must show exactly the app's publish_miss_image text as the latest
        // toast.
        assertEquals(AppContext.getString(R.string.publish_miss_image), ShadowToast.getTextOfLatestToast());

        image.findViewById(R.id.capture_photo).performClick();
        tap(dialog(), AppContext.getString(R.string.capture));
        // Peeked, not taken: the intent stays queued for next(image), and this copy is what the
        // camera's result is matched against once the capture is done.
        Intent cameraIntent = shadowOf(image).peekNextStartedActivityForResult().intent;
        FragmentActivity camera = next(image);
        SurfaceView preview = (SurfaceView) camera.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder();
        // The shadow surface never reports itself created, so every callback the camera screen
        // registered on the fake holder is called here before the shutter is tapped.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        camera.findViewById(R.id.capture_photo).performClick();
        idleUntil(camera::isFinishing);
        // Robolectric does not route results between activities, so the camera's result code and
        // intent are handed to the photo screen under the intent it started.
        shadowOf(image).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        image.findViewById(R.id.do_next).performClick();
        FragmentActivity commit = next(image);
        view(commit.getWindow().getDecorView(), R.id.title, EditText.class).setText("snapshot");
        publish(home, commit);
        String post = get("post?id=" + runPendingPost());
        // An image object with an id in the fetched post shows that the captured photo was
        // uploaded with it.
        assertTrue(post, post.contains("\"title\":\"snapshot\"") && post.contains("\"image\":{\"id\""));
    }
}
