package me.papa.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.home.activity.HomeActivity;
import me.papa.profile.AppSession;
import me.papa.server.ApiServer;
import me.papa.setting.fragment.SettingFragment;
import me.papa.service.AuthHelper;

/**
 * Job 27: the service terms row of the settings opens the embedded web page, which loads the
 * terms address with the screen width and the user's token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PapaApplication.class)
public class CommonWebViewFragmentTest {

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
    public void serviceTermsOpenInTheEmbeddedWebPage() throws Exception {
        FragmentActivity start = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppSession.signUp(server, start, "13800000271", "Webb");
        AppSession.logIn(start, "13800000271");

        Intent selfTab = new Intent().setClassName("me.papa", HomeActivity.class.getName())
                .putExtra(HomeActivity.ARGUMENTS_KEY_EXTRA_MENU_ID, R.id.home_self);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, selfTab).setup().get();
        AppSession.idleUntil(() -> home.findViewById(R.id.actionbar_custom_right_container) != null);
        home.findViewById(R.id.actionbar_custom_right_container).findViewById(R.id.actionbar_compose).performClick();
        FragmentActivity settings = AppSession.openNext(home);
        assertTrue(AppSession.content(settings) instanceof SettingFragment);

        settings.findViewById(R.id.webview_recommend_app).performClick();
        FragmentActivity page = AppSession.openNext(settings);
        assertTrue(AppSession.content(page) instanceof CommonWebViewFragment);
        WebView webView = (WebView) page.findViewById(R.id.webview_recommend_app);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        assertNotNull(loaded);
        assertTrue(loaded, loaded.startsWith(SettingFragment.PAPA_SERVICE_RULES + "?width="));
        assertTrue(loaded, loaded.endsWith("&p=" + AuthHelper.getInstance().getAccessToken()));
    }
}
