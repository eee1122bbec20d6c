package me.papa.profile.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.profile.AppSession;
import me.papa.server.ApiServer;
import me.papa.utils.FragmentUtils;

/**
 * Job: edit my profile. My profile's settings button opens the editor with my QR code; a new name
 * saved there is what my profile shows when opened again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class ProfileSettingFragmentTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aNameSavedInTheEditorIsWhatMyProfileShows() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSession.signUp(server, activity, "13800000461", "Alice");
        AppSession.logIn(activity, "13800000461");

        FragmentUtils.navigateToInNewActivity(activity, new ProfileFragment(), null);
        FragmentActivity profile = AppSession.openNext(activity);
        assertTrue(AppSession.waitForText(profile, "Alice"));
        profile.findViewById(R.id.actionbar_compose).performClick();
        FragmentActivity editor = AppSession.openNext(profile);
        ProfileSettingFragment setting = (ProfileSettingFragment) AppSession.content(editor);
        ImageView qr = (ImageView) editor.findViewById(R.id.profile_qr);
        AppSession.idleUntil(() -> qr.getDrawable() != null);
        assertNotNull(qr.getDrawable());

        ((EditText) editor.findViewById(R.id.username)).setText("Alicia");
        editor.findViewById(R.id.actionbar_compose).performClick();
        AppSession.idleUntil(() -> editor.isFinishing());
        assertTrue(editor.isFinishing());

        FragmentUtils.navigateToInNewActivity(activity, new ProfileFragment(), null);
        assertTrue(AppSession.waitForText(AppSession.openNext(activity), "Alicia"));
    }
}
