package me.papa.profile.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import me.papa.AppContext;
import me.papa.JobRig;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.cropper.CropperView;

/**
 * Job: change my profile's background. A tap on it offers the camera and the gallery; a photo
 * picked there and cropped in the app's cropper is uploaded, saved to my account on the server
 * and shown on my profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class ProfileSettingFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void aPickedPhotoBecomesMyBackground() throws Exception {
        user("13800000461", "Alice");
        FragmentActivity home = launch();
        signIn(home, "13800000461");
        tap(home.getWindow().getDecorView(), "Discover");
        tap(home.getWindow().getDecorView(), "Me");
        idleUntil(() -> find(home.getWindow().getDecorView(), "Alice") != null);
        tap(home.getWindow().getDecorView(), "Alice");
        FragmentActivity profile = next(home);
        View root = profile.getWindow().getDecorView();
        idleUntil(() -> find(root, "Alice") != null);

        // the gallery is an outside app that hands back a photo of the phone's storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = jpeg(new File(profile.getCacheDir(), "beach.jpg"));
        view(root, R.id.user_background, View.class).performClick();
        tap(dialog(), AppContext.getString(R.string.from_gallery));
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        answer(profile, cropper -> {
            try {
                // the photo shows in the cropper before its button is tapped
                idleUntil(() -> ((CropperView) cropper.findViewById(R.id.cropper)).getCroppedImage() != null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            cropper.findViewById(R.id.ok).performClick();
        });

        idleUntil(() -> get("user").contains("\"background\":{"));
        assertTrue(get("user").contains("\"background\":{"));
        ImageView background = view(root, R.id.user_background, ImageView.class);
        idleUntil(() -> background.getDrawable() != null);
        assertNotNull(background.getDrawable());
    }
}
