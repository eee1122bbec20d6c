package me.papa.setting.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.profile.AppSession;
import me.papa.server.ApiServer;
import me.papa.utils.FragmentUtils;

/**
 * Job: settings. Feedback typed in settings reaches the server; clearing the cache empties the
 * app's cache directory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class SettingFragmentTest {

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
    public void feedbackReachesTheServerAndClearCacheEmptiesTheCache() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSession.signUp(server, activity, "13800000551", "Alice");
        AppSession.logIn(activity, "13800000551");
        FragmentUtils.navigateToInNewActivity(activity, new SettingFragment(), null);
        FragmentActivity settings = AppSession.openNext(activity);

        settings.findViewById(R.id.setting_feedback).performClick();
        FragmentActivity feedback = AppSession.openNext(settings);
        assertTrue(AppSession.content(feedback) instanceof FeedBackFragment);
        ((EditText) feedback.findViewById(R.id.shareEditText)).setText("the player stops");
        feedback.findViewById(R.id.actionbar_compose).performClick();
        AppSession.idleUntil(() -> !server.received("feedback").isEmpty());
        List<Map<String, Object>> received = server.received("feedback");
        assertEquals(1, received.size());
        assertTrue(received.get(0).get("content").toString().contains("the player stops"));

        File cached = new File(settings.getCacheDir(), "cached.png");
        assertTrue(cached.createNewFile());
        settings.findViewById(R.id.setting_clear_cache).performClick();
        String done = settings.getString(R.string.clean_cache_done);
        // the feedback's own thanks may come after it: any toast shown counts
        AppSession.idleUntil(() -> ShadowToast.showedToast(done));
        assertTrue(ShadowToast.showedToast(done));
        assertFalse(cached.exists());
    }
}
