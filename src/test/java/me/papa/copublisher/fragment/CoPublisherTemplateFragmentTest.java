package me.papa.copublisher.fragment;

import static me.papa.JobRig.*;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.JobRig;

/**
 * Job: co-publish photo templates. Me, Settings, Co-publish opens my templates, which list the
 * two I made under their invite codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class CoPublisherTemplateFragmentTest {

    @BeforeClass
    public static void start() {
        JobRig.startServer();
    }

    @AfterClass
    public static void stop() {
        JobRig.stopServer();
    }

    @Test
    public void myTemplatesAreListedWithTheirCodes() throws Exception {
        String me = user("13800000531", "Vic")[0];
        String[] codes = new String[2];
        for (int i = 0; i < codes.length; i++) {
            String image = field(api(me, "upload/image", "image"), "response");
            codes[i] = field(api(me, "photo/template", "image", image, "publish", "true"), "inviteCode");
        }
        FragmentActivity home = launch();
        signIn(home, "13800000531");
        view(home.findViewById(R.id.actionbar_custom_right_container), R.id.actionbar_compose, View.class).performClick();
        FragmentActivity settings = next(home);
        tap(settings.getWindow().getDecorView(), "Co-publish");
        View mine = next(settings).getWindow().getDecorView();
        for (String code : codes) {
            String title = AppContext.getString(R.string.co_invite_code_format, code);
            idleUntil(() -> find(mine, title) != null);
            assertNotNull(title, find(mine, title));
        }
    }
}
